// Stand-in for Forge's ModList: only the members this mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The loaded mods. Which mods are loaded comes from the system property fml.mods, a comma-separated
 * list of mod ids, each optionally followed by @version (for example "aylelrpgleveling@1.0,curios");
 * minecraft and forge are always loaded. The property is read on the first get().
 */
public class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> files = new LinkedHashMap<>();

    private ModList(String setting) {
        add("minecraft", "1.20.1");
        add("forge", "47.0.0");
        if (setting != null) {
            for (String entry : setting.split(",")) {
                String trimmed = entry.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                int at = trimmed.indexOf('@');
                add(at < 0 ? trimmed : trimmed.substring(0, at), at < 0 ? "0" : trimmed.substring(at + 1));
            }
        }
    }

    private void add(String modId, String version) {
        mods.put(modId, new ModContainer(() -> version));
        IModFile file = ModList::findOnClasspath;
        files.put(modId, () -> file);
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList(System.getProperty("fml.mods"));
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Mod files are on the class path here, so a resource of a mod is looked up there. */
    private static Path findOnClasspath(String... pathName) {
        URL url = ModList.class.getClassLoader().getResource(String.join("/", pathName));
        if (url == null) {
            return null;
        }
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            return Paths.get(uri);
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}

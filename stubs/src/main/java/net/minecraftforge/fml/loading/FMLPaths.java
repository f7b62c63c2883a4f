// Stand-in for Forge's FMLPaths: only the members this mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    /** The config folder: the system property forge.configDir, else run/config under the working directory. */
    CONFIGDIR;

    public Path get() {
        return Paths.get(System.getProperty("forge.configDir", "run/config")).toAbsolutePath();
    }
}

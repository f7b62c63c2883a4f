// Stand-in for Forge's ModLoadingContext: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    /** Extensions the mod offers to the host, by extension type (a config screen factory, for one). */
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensions.put(point, extension);
    }
}

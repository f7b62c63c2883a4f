// Stand-in for Minecraft's RegistryAccess: only the members this mod calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

/**
 * The registries of a server's world (structures, ...). A registry asked for the first time is created
 * empty: nothing generates world content here, so nothing fills it unless the host does.
 */
public class RegistryAccess {
    private final Map<ResourceKey<?>, MappedRegistry<?>> registries = new HashMap<>();

    public RegistryAccess() {
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public synchronized <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey) k));
    }
}

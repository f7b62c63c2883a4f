// Stand-in for Minecraft's MappedRegistry: the registry that keeps what was registered, by name and by value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Host-only (Minecraft's Registry.register, which the mod does not call): registers the value under
     * the name, the way the game and Forge's registry events fill a registry.
     */
    public synchronized T register(ResourceLocation name, T value) {
        if (byName.containsKey(name)) throw new IllegalStateException("Duplicate registration of " + name + " in " + key);
        byName.put(name, value);
        byValue.put(value, name);
        return value;
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation name) {
        return name == null ? null : byName.get(name);
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}

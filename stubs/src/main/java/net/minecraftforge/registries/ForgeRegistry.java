// Stand-in for Forge's ForgeRegistry: a registry that keeps its entries by name, in registration order.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    /** Every registry by name, in creation order (the order the host fires RegisterEvent in). */
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    private final ResourceLocation name;
    /** Defaulted registries answer unknown names and values with this entry, as items do with air. */
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    ForgeRegistry(ResourceLocation name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
        synchronized (REGISTRIES) {
            REGISTRIES.put(name, this);
        }
    }

    /** The registry of that name; one is made on first use for a name no registry has yet. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> named(ResourceLocation name) {
        ForgeRegistries.ITEMS.getClass(); // the built-in registries exist before any lookup by name
        synchronized (REGISTRIES) {
            ForgeRegistry<?> found = REGISTRIES.get(name);
            return found != null ? (ForgeRegistry<V>) found : new ForgeRegistry<>(name, null);
        }
    }

    /** All registries, for the host to fire one RegisterEvent each. */
    public static List<ForgeRegistry<?>> all() {
        ForgeRegistries.ITEMS.getClass();
        synchronized (REGISTRIES) {
            return new ArrayList<>(REGISTRIES.values());
        }
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byKey.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration " + key + " in registry " + name);
        }
        byKey.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        V value = byKey.get(key);
        return value == null && defaultKey != null ? byKey.get(defaultKey) : value;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation key = byValue.get(value);
        return key == null ? defaultKey : key;
    }

    @Override
    public synchronized Collection<V> getValues() {
        return Collections.unmodifiableList(new ArrayList<>(byKey.values()));
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}

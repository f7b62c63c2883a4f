// Stand-in for Forge's RegistryObject: only the members this mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.function.Supplier;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private volatile T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    ResourceLocation name() {
        return name;
    }

    void bind(T registered) {
        this.value = registered;
    }

    /** Whether the object has been registered yet. */
    public boolean isPresent() {
        return value != null;
    }

    /** The registered object; it exists once its registry has been filled. */
    @Override
    public T get() {
        T v = value;
        if (v == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return v;
    }
}

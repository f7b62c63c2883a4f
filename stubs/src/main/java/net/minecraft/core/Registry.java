// Stand-in for Minecraft's Registry: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** getKey: the name the value is registered under, or null */
    ResourceLocation m_7981_(T value);

    /** get: the value registered under the name, or null */
    T m_7745_(ResourceLocation name);
}

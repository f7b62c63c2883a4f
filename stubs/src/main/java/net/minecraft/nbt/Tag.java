// Stand-in for Minecraft's Tag: only the members this mod calls.
package net.minecraft.nbt;

public interface Tag {
    /** TAG_COMPOUND: type id of a CompoundTag. */
    int f_178203_ = 10;

    /** copy */
    Tag m_6426_();
}

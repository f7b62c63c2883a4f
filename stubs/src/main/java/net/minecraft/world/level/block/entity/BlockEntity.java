// Stand-in for Minecraft's BlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntity {
    /** What this block entity saves (for a container: its items and pending loot table). */
    protected final CompoundTag data = new CompoundTag();

    /** saveWithoutMetadata */
    public CompoundTag m_187482_() {
        return data.m_6426_();
    }
}

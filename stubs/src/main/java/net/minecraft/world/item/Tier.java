// Stand-in for Minecraft's Tier: only the members this mod calls.
package net.minecraft.world.item;

/** A tool material. */
public interface Tier {
    /** getUses: the durability of tools of this tier */
    int m_6609_();
}

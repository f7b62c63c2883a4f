// Stand-in for Minecraft's NeutralMob: only the members this mod calls.
package net.minecraft.world.entity;

public interface NeutralMob {
    // isAngry
    boolean m_21660_();
}

// Stand-in for Minecraft's TooltipFlag: only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** isAdvanced: whether advanced tooltips (F3+H) are on */
    boolean m_7050_();
}

// Stand-in for Minecraft's Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

public class Blocks {
    /** SNOW_BLOCK */
    public static final Block f_50127_ = new Block(true);
    /** HAY_BLOCK */
    public static final Block f_50335_ = new Block(true);
    /** PACKED_ICE */
    public static final Block f_50354_ = new Block(true);
}

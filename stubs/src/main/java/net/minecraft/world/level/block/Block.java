// Stand-in for Minecraft's Block: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    /** A block; a solid one offers sturdy faces to stand on. */
    public Block(boolean solid) {
        this.defaultState = new BlockState(this, solid);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }
}

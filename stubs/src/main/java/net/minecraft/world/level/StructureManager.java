// Stand-in for Minecraft's StructureManager: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Finds the structures of a level. This host generates none, so no position lies in one. */
public class StructureManager {
    private static final StructureStart NO_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    /** getStructureWithPieceAt: the start of the given structure with a piece at pos, else an invalid start */
    public StructureStart m_220524_(BlockPos pos, Structure structure) {
        return NO_START;
    }
}

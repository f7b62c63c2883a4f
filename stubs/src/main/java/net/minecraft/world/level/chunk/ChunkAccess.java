// Stand-in for Minecraft's ChunkAccess: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16x16 column of a level. */
public abstract class ChunkAccess {
    private final ChunkPos pos;
    /** Structures started in this chunk; none, as this host generates no world. */
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    /** getAllStarts */
    public Map<Structure, StructureStart> m_6633_() {
        return structureStarts;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }
}

// Stand-in for Minecraft's StructureStart: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    /** getChunkPos */
    public ChunkPos m_163625_() {
        return chunkPos;
    }

    /** getBoundingBox: the box around all pieces */
    public BoundingBox m_73601_() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            box = box == null ? piece.m_73547_() : box.encapsulate(piece.m_73547_());
        }
        if (box == null) throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        return box;
    }

    /** getPieces */
    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    /** isValid: a start with pieces */
    public boolean m_73603_() {
        return !pieces.isEmpty();
    }
}

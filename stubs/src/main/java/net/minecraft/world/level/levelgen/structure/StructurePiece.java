// Stand-in for Minecraft's StructurePiece: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** getBoundingBox */
    public BoundingBox m_73547_() {
        return boundingBox;
    }
}

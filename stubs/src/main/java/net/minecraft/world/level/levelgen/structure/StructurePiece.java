// Stand-in for Minecraft's StructurePiece: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}

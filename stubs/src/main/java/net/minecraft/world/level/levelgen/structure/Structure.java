// Stand-in for Minecraft's Structure: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (village, fortress...), as a registry entry. */
public abstract class Structure {
}

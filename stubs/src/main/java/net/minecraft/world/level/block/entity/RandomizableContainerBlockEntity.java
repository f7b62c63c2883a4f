// Stand-in for Minecraft's RandomizableContainerBlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

/** A container (chest, barrel...) that may still hold an unrolled loot table. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity {
}

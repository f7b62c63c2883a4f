// Stand-in for Minecraft's RandomizableContainerBlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
}

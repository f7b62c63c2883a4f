// Stand-in for Minecraft's AbstractMinecart: only the members this mod calls.
package net.minecraft.world.entity.vehicle;

public abstract class AbstractMinecart extends net.minecraft.world.entity.Entity {
}

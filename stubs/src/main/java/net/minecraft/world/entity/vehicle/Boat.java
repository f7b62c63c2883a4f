// Stand-in for Minecraft's Boat: only the members this mod calls.
package net.minecraft.world.entity.vehicle;

public class Boat extends net.minecraft.world.entity.Entity {
}

// Stand-in for Minecraft's SmallFireball: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class SmallFireball extends Projectile {
}

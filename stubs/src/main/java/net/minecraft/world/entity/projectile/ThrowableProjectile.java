// Stand-in for Minecraft's ThrowableProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableProjectile extends Projectile {
}

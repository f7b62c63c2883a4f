// Stand-in for Minecraft's AbstractArrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        ;
    }
}

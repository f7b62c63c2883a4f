// Stand-in for Minecraft's ThrownTrident: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrownTrident extends AbstractArrow {
}

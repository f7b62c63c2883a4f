// Stand-in for Minecraft's EnderDragonPhase: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase {
}

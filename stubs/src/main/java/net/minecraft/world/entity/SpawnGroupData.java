// Stand-in for Minecraft's SpawnGroupData (what Mob.finalizeSpawn passes on): only the members this mod calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}

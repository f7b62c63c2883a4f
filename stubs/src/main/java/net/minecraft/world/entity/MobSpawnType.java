// Stand-in for Minecraft's MobSpawnType: only the members this mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    SPAWNER,
    MOB_SUMMONED,
    EVENT
}

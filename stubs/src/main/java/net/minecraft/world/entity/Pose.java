// Stand-in for Minecraft's Pose: only the members this mod calls.
package net.minecraft.world.entity;

public enum Pose {
    // what an entity has when it is not crouching
    STANDING,
    CROUCHING
}

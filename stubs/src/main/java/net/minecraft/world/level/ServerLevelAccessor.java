// Stand-in for Minecraft's ServerLevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

/** A server-side level, as a mob's finalizeSpawn receives it. */
public interface ServerLevelAccessor {
}

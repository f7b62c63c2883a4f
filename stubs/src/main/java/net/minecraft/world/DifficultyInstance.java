// Stand-in for Minecraft's DifficultyInstance: only the members this mod calls.
package net.minecraft.world;

/** The local difficulty handed to a mob's finalizeSpawn; the mod only passes it along. */
public class DifficultyInstance {
}

// Stand-in for Minecraft's Stat: only the members this mod calls.
package net.minecraft.stats;

public class Stat<T> {
}

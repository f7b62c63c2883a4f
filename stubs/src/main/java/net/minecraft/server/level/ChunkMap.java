// Stand-in for Minecraft's ChunkMap: only the members this mod calls.
package net.minecraft.server.level;

public class ChunkMap {
}

// Stand-in for Minecraft's ServerChunkCache: only the members this mod calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunks. The whole level is loaded; its chunks hold no blocks or structures. */
public class ServerChunkCache {
    /** chunkMap */
    public final ChunkMap f_8325_ = new ChunkMap();

    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    /** getChunkNow */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), LevelChunk::new);
    }

    /** move: refreshes which entities a player is sent, by its view */
    public void m_8385_(ServerPlayer player) {
        f_8325_.refreshViewOf(player);
    }
}

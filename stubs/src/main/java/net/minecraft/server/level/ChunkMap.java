// Stand-in for Minecraft's ChunkMap: only the members this mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    // entityMap: the tracked entities by id (the mod reads it by reflection); the level puts each entity here
    public final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();

    public ChunkMap() {
    }

    /** An entity and the players that are sent it. */
    public class TrackedEntity {
        private final Entity entity;
        private final Set<ServerPlayer> seenBy = new HashSet<>();

        public TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        // removePlayer: the player stops being sent the entity
        public void m_140485_(ServerPlayer player) {
            // Hook: the host sends the player the entity's removal here.
            seenBy.remove(player);
        }

        // updatePlayer: the player is sent the entity again if it is in view (every entity is, on this host)
        public void m_140497_(ServerPlayer player) {
            if (player == entity || entity.m_213877_() || player.m_9236_() != entity.m_9236_()) return;
            // Hook: the host sends the player the entity's spawn here when it was not seen yet.
            seenBy.add(player);
        }
    }
}

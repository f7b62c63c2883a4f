// Stand-in for Minecraft's ChunkMap: only the members this mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    // How far (horizontally) a player is sent the entities around it: the server's view distance, 10 chunks.
    private static final double VIEW_RANGE = 10 * 16;

    // entityMap: the tracked entities by id (the mod reads it by reflection); the level puts each entity here
    public final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();

    public ChunkMap() {
    }

    /**
     * Host side (what the level does when an entity joins it): tracks the entity, shows it to the
     * players in view and, for a player, shows it the tracked entities in its view.
     */
    public void track(Entity entity, List<ServerPlayer> players) {
        TrackedEntity tracked = new TrackedEntity(entity);
        f_140150_.put(entity.m_19879_(), tracked);
        for (ServerPlayer player : players) {
            tracked.m_140497_(player);
        }
        if (entity instanceof ServerPlayer player) {
            refreshViewOf(player);
        }
    }

    /** Host side (ServerChunkCache.move): each tracked entity is shown to or hidden from the player by its view. */
    public void refreshViewOf(ServerPlayer player) {
        for (TrackedEntity tracked : List.copyOf(f_140150_.values())) {
            tracked.m_140497_(player);
        }
    }

    /**
     * Host side (the tick of the chunk map): removed entities stop being tracked, and each player
     * starts or stops seeing the others as they come into or go out of its view.
     */
    public void tick(List<ServerPlayer> players) {
        f_140150_.values().removeIf(tracked -> tracked.entity.m_213877_());
        for (TrackedEntity tracked : List.copyOf(f_140150_.values())) {
            tracked.seenBy.removeIf(Entity::m_213877_);
            for (ServerPlayer player : players) {
                tracked.m_140497_(player);
            }
        }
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

        // updatePlayer: the player starts being sent the entity when it comes into its view (Forge's
        // StartTracking), and stops when it leaves it
        public void m_140497_(ServerPlayer player) {
            if (player == entity) return;
            double dx = player.m_20185_() - entity.m_20185_();
            double dz = player.m_20189_() - entity.m_20189_();
            boolean inView = !entity.m_213877_() && !player.m_213877_() && player.m_9236_() == entity.m_9236_()
                    && dx * dx + dz * dz <= VIEW_RANGE * VIEW_RANGE;
            if (!inView) {
                m_140485_(player);
            } else if (seenBy.add(player)) {
                // Hook: the host sends the player the entity's spawn here.
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
    }
}

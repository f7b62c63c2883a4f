/*
 * Keeps the list of pending boss respawns in the server's saved data, in the order they were
 * added. add and remove change the list and call m_77762_. hasPendingAt matches entries by entity,
 * dimension and a 2-block radius. isWaiting matches by entity and dimension for entries whose due
 * time is still in the future. load and m_7176_ turn the list into and back from a "pending" list
 * of compound tags.
 */
package com.calnotia.aylelrpgleveling.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

// SavedData des respawns de boss en attente : entite, dimension, position et
// heure de jeu a laquelle le respawn est du.
public class BossRespawnSavedData extends SavedData {

    /**
     * Name under which get finds or creates this data.
     */
    private static final String DATA_NAME = "aylelrpg_boss_respawns";

    /**
     * remove relies on record equality, so an entry is removed only when every component,
     * including both flags, matches.
     */
    public record PendingRespawn(String entityId, String dimension,
                                 double x, double y, double z, long dueGameTime,
                                 // reapparition en boss
                                 boolean asBoss,
                                 // chercher un emplacement sur autour de la position
                                 boolean findSafeSpot) {

        /**
         * The six-argument form sets asBoss and findSafeSpot to false.
         */
        public PendingRespawn(String entityId, String dimension,
                              double x, double y, double z, long dueGameTime) {
            this(entityId, dimension, x, y, z, dueGameTime, false, false);
        }
    }

    /**
     * add does no duplicate check; hasPendingAt is the only proximity test offered.
     */
    private final List<PendingRespawn> pending = new ArrayList<>();

    // Tolerance (en blocs) pour considerer deux respawns au meme endroit.
    private static final double SAME_PLACE_DISTANCE = 2.0;

    public static BossRespawnSavedData get(MinecraftServer server) {
        // Looks up data stored as DATA_NAME, with load as the reader and the no-argument
        // constructor as the factory.
        return server.m_129783_().m_8895_().m_164861_(
                BossRespawnSavedData::load,
                BossRespawnSavedData::new,
                DATA_NAME);
    }

    public List<PendingRespawn> getPending() {
        // A read-only view that tracks the live list; changes go through add and remove.
        return Collections.unmodifiableList(pending);
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    public void add(PendingRespawn respawn) {
        pending.add(respawn);
        m_77762_();
    }

    /** Un respawn programme pour ce boss dans cette dimension, a
     *  SAME_PLACE_DISTANCE blocs pres ? */
    public boolean hasPendingAt(String entityId, String dimension,
                                double x, double y, double z) {
        // Squared distances avoid a square root; 2 blocks gives 4. An offset of (1,1,1) gives 3,
        // which matches; an offset of (2,1,0) gives 5, which does not.
        double maxDistSq = SAME_PLACE_DISTANCE * SAME_PLACE_DISTANCE;
        for (PendingRespawn p : pending) {
            if (!p.entityId().equals(entityId) || !p.dimension().equals(dimension)) continue;
            double dx = p.x() - x, dy = p.y() - y, dz = p.z() - z;
            if (dx * dx + dy * dy + dz * dz <= maxDistSq) return true;
        }
        return false;
    }

    /** Un respawn en attente pour ce boss dans cette dimension ?
     *  Seuls ceux a VENIR comptent. */
    public boolean isWaiting(String entityId, String dimension, long nowGameTime) {
        for (PendingRespawn p : pending) {
            // The comparison is strict, so an entry due exactly at nowGameTime no longer counts;
            // position is ignored here.
            if (p.dueGameTime() > nowGameTime
                    && p.entityId().equals(entityId) && p.dimension().equals(dimension)) return true;
        }
        return false;
    }

    public void remove(PendingRespawn respawn) {
        // m_77762_ is called only when an entry was actually removed.
        if (pending.remove(respawn)) m_77762_();
    }

    public static BossRespawnSavedData load(CompoundTag tag) {
        BossRespawnSavedData data = new BossRespawnSavedData();
        // 10 = tag compound
        ListTag list = tag.m_128437_("pending", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            data.pending.add(new PendingRespawn(
                    t.m_128461_("entity"),
                    t.m_128461_("dimension"),
                    t.m_128459_("x"),
                    t.m_128459_("y"),
                    t.m_128459_("z"),
                    t.m_128454_("due"),
                    t.m_128471_("boss"),
                    t.m_128471_("find_spot")
            ));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PendingRespawn p : this.pending) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("entity", p.entityId());
            t.m_128359_("dimension", p.dimension());
            t.m_128347_("x", p.x());
            t.m_128347_("y", p.y());
            t.m_128347_("z", p.z());
            t.m_128356_("due", p.dueGameTime());
            // Both flags are written only when true, while load reads both keys for every entry.
            if (p.asBoss()) t.m_128379_("boss", true);
            if (p.findSafeSpot()) t.m_128379_("find_spot", true);
            list.add(t);
        }
        // The whole list is rewritten on each save.
        tag.m_128365_("pending", list);
        return tag;
    }
}

package com.calnotia.aylelrpgleveling.client.mob;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client cache for mob data.
 * <p>
 * Stores the {@link MobRarity}, level and rank of each entity
 * synchronized from the server.
 * <p>
 * Allows {@link MobTargetHealthHudRenderer} to access the rarity on the client.
 * <p>
 * Automatic cleanup: event {@link EntityLeaveLevelEvent} removes
 * entities that leave the level to prevent memory leaks.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobRPGClientCache {
    /**
     * Keyed by entity id. Entries and the two boss id sets are kept in step by update, the
     * leave-level handler and clear.
     */
    private static final Map<Integer, MobClientData> CACHE = new HashMap<>();

    // =========================================================================
    // ENTRY UPDATE
    // =========================================================================

    public static final int RANK_NORMAL = 0, RANK_ELITE = 1, RANK_PRIMAL = 2, RANK_BOSS = 3;
    /**
     * Wire bit marking a boss that does not respawn. The rank itself is in the low four bits
     * of the wire value; the flag is only kept for boss-rank mobs.
     */
    private static final int NON_RETURNING_BOSS_FLAG = 0x10;

    /** Compat: {@code true} means PRIMAL rank. */
    public static void update(int entityId, int level, MobRarity rarity, boolean isPrimal) {
        // A boolean can only express normal or primal; elite and boss ranks need the int overload.
        update(entityId, level, rarity, isPrimal ? RANK_PRIMAL : RANK_NORMAL);
    }

    /**
     * Updates or adds mob data for the given entity.
     *
     * @param entityId ID du LivingEntity
     * @param level    effective level
     * @param rarity   MobRarity rarity
     * @param wireRank rank in the low four bits, plus the non-returning boss flag
     */
    public static void update(int entityId, int level, MobRarity rarity, int wireRank) {
        // The flag and any other high bits are dropped from the stored rank. 0x13 gives rank 3
        // (boss) with the flag set; 0x11 gives elite, and the flag is ignored.
        int rank = wireRank & 0x0F;
        CACHE.put(entityId, new MobClientData(level, rarity, rank));
        // Each update rewrites both sets, so a mob re-sent with a lower rank or without the flag
        // leaves them.
        if (rank == RANK_BOSS) BOSS_IDS.add(entityId);
        else BOSS_IDS.remove(entityId);
        if (rank == RANK_BOSS && (wireRank & NON_RETURNING_BOSS_FLAG) != 0)
            NON_RETURNING_BOSS_IDS.add(entityId);
        else NON_RETURNING_BOSS_IDS.remove(entityId);
    }

    /** Ids of bosses flagged as not respawning. */
    private static final Set<Integer> NON_RETURNING_BOSS_IDS = new HashSet<>();

    public static boolean isNonReturningBoss(int entityId) {
        return NON_RETURNING_BOSS_IDS.contains(entityId);
    }

    /** Ids of tracked mobs at BOSS rank. */
    private static final Set<Integer> BOSS_IDS = new HashSet<>();

    /** Read-only view of the boss entity ids currently known on the client. */
    public static java.util.Set<Integer> bossIds() { return java.util.Collections.unmodifiableSet(BOSS_IDS); }

    /** INTÉGRATION MOTEUR RPG : récupère les données en cache (valeurs par défaut à 1/Basique). */
    public static MobClientData get(int entityId) {
        // Unknown ids get the shared DEFAULT (level 1, BASIQUE, normal rank) rather than null. Use
        // isTracked to tell the two apart.
        return CACHE.getOrDefault(entityId, MobClientData.DEFAULT);
    }

    /** True if the server has sent us data for this entity. */
    public static boolean isTracked(int entityId) {
        return CACHE.containsKey(entityId);
    }

    /** INTÉGRATION MOTEUR RPG : clears the entire cache (ex: déconnexion serveur). */
    public static void clear() {
        CACHE.clear();
        // Both id sets are cleared with the cache so no id can outlive its entry.
        BOSS_IDS.clear();
        NON_RETURNING_BOSS_IDS.clear();
    }

    // =========================================================================
    // NETTOYAGE AUTOMATIQUE
    // =========================================================================

    /** Removes the entity's data from the cache when it leaves the client level (death or unload). */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel)) return;
        CACHE.remove(event.getEntity().m_19879_());
        BOSS_IDS.remove(event.getEntity().m_19879_());
        NON_RETURNING_BOSS_IDS.remove(event.getEntity().m_19879_());
    }

    /** INTÉGRATION MOTEUR RPG : clears the cache on client disconnection from a server. */
    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    // =========================================================================
    // DATA RECORD
    // =========================================================================

    /**
     * Simple immutable container for data synchronized from a mob.
     * Exposed by {@link #get(int)} without the HUD renderer needing
     * to depend on packet data directly.
     * <p>
     * INTÉGRATION MOTEUR RPG : {@link #DEFAULT} (niveau 1 / {@link MobRarity#BASIQUE})
     * sert de valeur de secours pour les mobs encore non synchronisés afin d'éviter
     * {@code NullPointerException} lors de la lecture du rang.
     */
    public static class MobClientData {
        public static final MobClientData DEFAULT =
                new MobClientData(1, MobRarity.BASIQUE, false);

        public final int level;
        public final MobRarity rarity;
        public final boolean isPrimal;
        /** Compact up-rank (normal/elite/primal/boss). */
        public final int rank;

        /** Compat ctor (level, rarity, up-rank==primal). */
        public MobClientData(int level, MobRarity rarity, boolean isPrimal) {
            this(level, rarity, isPrimal ? RANK_PRIMAL : RANK_NORMAL);
        }

        public MobClientData(int level, MobRarity rarity, int rank) {
            this.level = level;
            this.rarity = rarity;
            this.rank = rank;
            // isPrimal is derived from rank, so both constructors agree. The boolean constructor
            // with false yields RANK_NORMAL.
            this.isPrimal = rank == RANK_PRIMAL;
        }

        public boolean isElite() { return rank == RANK_ELITE; }

        public boolean isBoss() { return rank == RANK_BOSS; }
    }
}

package com.calnotia.aylelrpgleveling.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Notoriedad de los jugadores ante los NPC, por tipo de NPC y jugador: puntos,
 * nivel ya recompensado y base de la recompensa por intereses.
 */
public class NpcNotorietySavedData extends SavedData {
    /**
     * Storage key for this data; changing it leaves earlier saves unread.
     */
    private static final String NAME = "aylelrpgleveling_npc_notoriety";

    /** npc_type -> (player uuid -> total de puntos ganados con ESE tipo de NPC). */
    private final Map<String, Map<UUID, Long>> pointsByNpc = new HashMap<>();

    /** npc_type -> (player uuid -> nivel más alto por el que ya se recompensó al jugador). */
    private final Map<String, Map<UUID, Integer>> rewardedLevelByNpc = new HashMap<>();

    /** npc_type -> (player uuid -> base de la recompensa por intereses con ESE tipo de NPC). */
    private final Map<String, Map<UUID, Long>> interestBaseByNpc = new HashMap<>();

    /**
     * Versión de la curva de puntos con la que se acumularon estos datos.
     * Los datos guardados sin este campo se cargan como versión 1.
     */
    public static final int COMMON_CURVE_VERSION = 2;
    /**
     * Defaults to 1. Only setCurveVersion or a saved curve_version changes it.
     */
    private int curveVersion = 1;

    public static NpcNotorietySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(NpcNotorietySavedData::load, NpcNotorietySavedData::new, NAME);
    }

    /**
     * A missing type or player reads as 0; a null npcType simply finds no map.
     */
    public long getPoints(String npcType, UUID player) {
        Map<UUID, Long> map = pointsByNpc.get(npcType);
        if (map == null) {
            return 0L;
        }
        Long v = map.get(player);
        return v == null ? 0L : v;
    }

    public long addPoints(String npcType, UUID player, long delta) {
        // Invalid ids or a zero delta change nothing and are not marked. The current total is
        // returned either way.
        if (npcType == null || npcType.isEmpty() || player == null || delta == 0L) {
            return getPoints(npcType, player);
        }
        Map<UUID, Long> map = pointsByNpc.computeIfAbsent(npcType, k -> new HashMap<>());
        // Totals never go below 0, e.g. 30 with delta -50 stores 0.
        long total = Math.max(0L, map.getOrDefault(player, 0L) + delta);
        map.put(player, total);
        m_77762_();
        return total;
    }

    public void setPoints(String npcType, UUID player, long points) {
        if (npcType == null || npcType.isEmpty() || player == null) {
            return;
        }
        // Always marks, even when the value is unchanged.
        pointsByNpc.computeIfAbsent(npcType, k -> new HashMap<>()).put(player, Math.max(0L, points));
        m_77762_();
    }

    /** Multiplica los puntos de todos los jugadores con un tipo de NPC (redondeados, nunca negativos). */
    public void multiplyPoints(String npcType, double multiplier) {
        Map<UUID, Long> map = pointsByNpc.get(npcType);
        // An unknown type or a factor of exactly 1.0 leaves everything untouched and unmarked.
        if (map == null || multiplier == 1.0) {
            return;
        }
        // Rounds half up and floors at 0, e.g. 15 × 0.5 = 7.5 becomes 8. A negative factor turns
        // every non-negative total into 0.
        map.replaceAll((uuid, points) -> Math.max(0L, Math.round(points * multiplier)));
        m_77762_();
    }

    /** Versión de la curva que acumuló estos datos. */
    public int getCurveVersion() {
        return curveVersion;
    }

    /** Marca la versión de la curva de estos datos. */
    public void setCurveVersion(int version) {
        this.curveVersion = version;
        // Marks even when the version is unchanged.
        m_77762_();
    }

    /** Base de la recompensa por intereses: 0 si aún no hay referencia. */
    public long getInterestBase(String npcType, UUID player) {
        Map<UUID, Long> map = interestBaseByNpc.get(npcType);
        if (map == null) {
            return 0L;
        }
        Long v = map.get(player);
        return v == null ? 0L : v;
    }

    /** Fija la referencia de la recompensa por intereses (nunca negativa). */
    public void setInterestBase(String npcType, UUID player, long valens) {
        if (npcType == null || npcType.isEmpty() || player == null) {
            return;
        }
        // Negative bases are stored as 0, the same value getInterestBase returns when there is no
        // reference at all.
        interestBaseByNpc.computeIfAbsent(npcType, k -> new HashMap<>()).put(player, Math.max(0L, valens));
        m_77762_();
    }

    /** Nivel más alto por el que se recompensó (0 si nunca). */
    public int getRewardedLevel(String npcType, UUID player) {
        Map<UUID, Integer> map = rewardedLevelByNpc.get(npcType);
        if (map == null) {
            return 0;
        }
        Integer v = map.get(player);
        return v == null ? 0 : v;
    }

    /** Fija el nivel recompensado (nunca negativo). */
    public void setRewardedLevel(String npcType, UUID player, int level) {
        if (npcType == null || npcType.isEmpty() || player == null) {
            return;
        }
        Map<UUID, Integer> map = rewardedLevelByNpc.computeIfAbsent(npcType, k -> new HashMap<>());
        // put returns the old value, so marking happens only when the clamped level differs. For
        // example, -3 stored over 0 marks nothing.
        Integer previous = map.put(player, Math.max(0, level));
        if (previous == null || previous != Math.max(0, level)) {
            m_77762_();
        }
    }

    /** Tipos de NPC con puntos registrados. */
    public Set<String> npcTypes() {
        // Returns a copy that callers may change. Types with only rewards or interest bases are
        // not included.
        return new HashSet<>(pointsByNpc.keySet());
    }

    // ── Ranking ──────────────────────────────────────────────────────────

    /**
     * Top del ránking de un tipo de NPC, ordenado por puntos descendente. Solo
     * entran los jugadores con puntos > 0.
     */
    public List<java.util.Map.Entry<UUID, Long>> getTop(String npcType, int limit) {
        Map<UUID, Long> map = pointsByNpc.get(npcType);
        // An unknown type, no players or limit <= 0 give an empty immutable list.
        if (map == null || map.isEmpty() || limit <= 0) {
            return List.of();
        }
        List<java.util.Map.Entry<UUID, Long>> markers = new ArrayList<>();
        for (java.util.Map.Entry<UUID, Long> e : map.entrySet()) {
            if (e.getValue() > 0L) {
                // Entries are copied out so the result does not follow later changes to the live
                // map.
                markers.add(java.util.Map.entry(e.getKey(), e.getValue()));
            }
        }
        // Highest points come first. Equal totals keep no defined order among themselves.
        markers.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        // The result is always immutable and holds at most limit entries.
        return markers.size() > limit ? List.copyOf(markers.subList(0, limit)) : List.copyOf(markers);
    }

    /** Posición (1-based) del jugador en ESE ránking; 0 si no figura con puntos. */
    public int getRank(String npcType, UUID player) {
        long mine = getPoints(npcType, player);
        // Players at 0 are unranked, matching getTop and getRankedPlayerCount.
        if (mine <= 0L) {
            return 0;
        }
        int above = 0;
        // The map exists here because a positive total was read from it. Counting only strictly
        // higher totals makes ties share a rank, e.g. 50, 40, 40, 10 rank 1, 2, 2, 4.
        for (long v : pointsByNpc.get(npcType).values()) {
            if (v > mine) {
                above++;
            }
        }
        return above + 1;
    }

    /** Jugadores con puntos > 0 en el ránking de un tipo de NPC. */
    public int getRankedPlayerCount(String npcType) {
        Map<UUID, Long> map = pointsByNpc.get(npcType);
        if (map == null) {
            return 0;
        }
        int n = 0;
        for (long v : map.values()) {
            if (v > 0L) {
                n++;
            }
        }
        return n;
    }

    // ── Persistencia ─────────────────────────────────────────────────────

    public static NpcNotorietySavedData load(CompoundTag tag) {
        NpcNotorietySavedData data = new NpcNotorietySavedData();
        CompoundTag npcs = tag.m_128469_("npcs");
        for (String npcType : npcs.m_128431_()) {
            CompoundTag players = npcs.m_128469_(npcType);
            Map<UUID, Long> map = new HashMap<>();
            for (String key : players.m_128431_()) {
                try {
                    // Keys were written from UUID.toString. A key that does not parse is skipped,
                    // and the rest of that type still loads.
                    map.put(UUID.fromString(key), players.m_128454_(key));
                } catch (IllegalArgumentException ignored) {
                    // Clave corrupta: se omite.
                }
            }
            data.pointsByNpc.put(npcType, map);
        }
        CompoundTag rewarded = tag.m_128469_("rewarded");
        for (String npcType : rewarded.m_128431_()) {
            CompoundTag players = rewarded.m_128469_(npcType);
            Map<UUID, Integer> map = new HashMap<>();
            for (String key : players.m_128431_()) {
                try {
                    map.put(UUID.fromString(key), players.m_128451_(key));
                } catch (IllegalArgumentException ignored) {
                    // Clave corrupta: se omite.
                }
            }
            data.rewardedLevelByNpc.put(npcType, map);
        }
        CompoundTag bases = tag.m_128469_("interest_base");
        for (String npcType : bases.m_128431_()) {
            CompoundTag players = bases.m_128469_(npcType);
            Map<UUID, Long> map = new HashMap<>();
            for (String key : players.m_128431_()) {
                try {
                    map.put(UUID.fromString(key), players.m_128454_(key));
                } catch (IllegalArgumentException ignored) {
                    // Clave corrupta: se omite.
                }
            }
            data.interestBaseByNpc.put(npcType, map);
        }
        // Sin versión = datos v1.
        data.curveVersion = tag.m_128441_("curve_version") ? tag.m_128451_("curve_version") : 1;
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag npcs = new CompoundTag();
        for (Map.Entry<String, Map<UUID, Long>> npc : pointsByNpc.entrySet()) {
            CompoundTag players = new CompoundTag();
            for (Map.Entry<UUID, Long> e : npc.getValue().entrySet()) {
                // Player keys are UUID strings, which load parses back.
                players.m_128356_(e.getKey().toString(), e.getValue());
            }
            npcs.m_128365_(npc.getKey(), players);
        }
        tag.m_128365_("npcs", npcs);
        CompoundTag rewarded = new CompoundTag();
        for (Map.Entry<String, Map<UUID, Integer>> npc : rewardedLevelByNpc.entrySet()) {
            CompoundTag players = new CompoundTag();
            for (Map.Entry<UUID, Integer> e : npc.getValue().entrySet()) {
                players.m_128405_(e.getKey().toString(), e.getValue());
            }
            rewarded.m_128365_(npc.getKey(), players);
        }
        tag.m_128365_("rewarded", rewarded);
        CompoundTag bases = new CompoundTag();
        for (Map.Entry<String, Map<UUID, Long>> npc : interestBaseByNpc.entrySet()) {
            CompoundTag players = new CompoundTag();
            for (Map.Entry<UUID, Long> e : npc.getValue().entrySet()) {
                players.m_128356_(e.getKey().toString(), e.getValue());
            }
            bases.m_128365_(npc.getKey(), players);
        }
        tag.m_128365_("interest_base", bases);
        // Always written, so data saved here never falls back to version 1 on load.
        tag.m_128405_("curve_version", curveVersion);
        return tag;
    }
}

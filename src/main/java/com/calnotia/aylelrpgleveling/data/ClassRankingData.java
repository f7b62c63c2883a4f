package com.calnotia.aylelrpgleveling.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Clasificación de jugadores por su nivel dentro de cada clase, guardada como
 * datos del servidor en el overworld.
 */
public class ClassRankingData extends SavedData {
    /**
     * Storage key shared by every caller of get; changing it leaves rankings saved under the old
     * key unread.
     */
    private static final String DATA_NAME = "aylelrpg_class_ranking";

    /** Clave especial de la variante "General": rango único de todas las clases. */
    public static final String KEY_GENERAL = "general";

    /** NIVEL de cada jugador por clase: uuid -> { class_id -> nivel }. */
    private final Map<UUID, Map<String, Integer>> classLevelsByPlayer = new HashMap<>();
    /** Momento (game time) de la última subida de nivel de cada jugador en cada clase. */
    private final Map<UUID, Map<String, Long>> classLevelReachedAt = new HashMap<>();
    /** Últimos nombres conocidos: uuid -> nombre. */
    private final Map<UUID, String> playerNames = new HashMap<>();
    /** XP ACUMULADA dentro de cada clase: uuid -> { class_id -> xp }. Solo la usa getFullRanking. */
    private final Map<UUID, Map<String, Long>> classXpByPlayer = new HashMap<>();

    public ClassRankingData() {
        super();
    }

    /**
     * Registra el nivel actual de un jugador en una clase.
     * El nivel cambia en ambos sentidos: al ganar nivel se actualiza el momento del
     * alcance; al perder nivel se REDUCE en el ranking sin tocar ese momento.
     * nivel <= 0 se ignora. También actualiza el último nombre conocido.
     */
    public void recordClassLevel(UUID playerUuid, String playerName, String classId, int level, long gameTime) {
        // Null or empty ids are dropped before anything is stored, and nothing is marked changed.
        if (playerUuid == null || classId == null || classId.isEmpty()) {
            return;
        }
        // A level of 0 or less is never stored, so every level written here is positive.
        if (level <= 0) {
            return;
        }
        Map<String, Integer> levels = classLevelsByPlayer.computeIfAbsent(playerUuid, key -> new HashMap<>());
        // A class not yet ranked counts as 0, so any first positive level is a rise and records
        // its time.
        int previous = levels.getOrDefault(classId, 0);
        boolean changed = false;
        // Only a rise stamps gameTime. An equal level changes nothing, so re-reporting the same
        // level keeps the reach time that breaks ties.
        if (level > previous) {
            levels.put(classId, level);
            classLevelReachedAt.computeIfAbsent(playerUuid, key -> new HashMap<>()).put(classId, gameTime);
            changed = true;
        } else if (level < previous) {
            // Bajada: se refleja sin actualizar el momento del alcance.
            levels.put(classId, level);
            changed = true;
        }
        // A null name keeps the last known one. A new name alone is enough to mark a change.
        String knownName = playerNames.get(playerUuid);
        if (playerName != null && !playerName.equals(knownName)) {
            playerNames.put(playerUuid, playerName);
            changed = true;
        }
        // m_77762_ runs only when a level or the name actually changed; identical reports leave
        // the data untouched.
        if (changed) {
            m_77762_();
        }
    }

    /** Actualiza la XP ACUMULADA de un jugador dentro de una clase (nunca negativa). */
    public void recordClassXp(UUID playerUuid, String classId, long xp) {
        if (playerUuid == null || classId == null || classId.isEmpty()) {
            return;
        }
        // Solo se rastrean los jugadores con nivel en esta clase.
        Map<String, Integer> levels = classLevelsByPlayer.get(playerUuid);
        // XP is kept only for classes where the player already has a positive level, so
        // recordClassLevel must come first. XP sent earlier is dropped.
        if (levels == null || levels.getOrDefault(classId, 0) <= 0) {
            return;
        }
        // Negative XP is stored as 0, e.g. -40 becomes 0.
        long safeXp = Math.max(0L, xp);
        Map<String, Long> xpByClass = classXpByPlayer.computeIfAbsent(playerUuid, key -> new HashMap<>());
        Long previous = xpByClass.get(classId);
        // previous is unboxed for the comparison, and m_77762_ runs only when the stored value
        // differs.
        if (previous == null || previous != safeXp) {
            xpByClass.put(classId, safeXp);
            m_77762_();
        }
    }

    /**
     * Returns a fresh list that callers may change. An unknown player gets an empty list, never
     * null.
     */
    public List<String> getRankedClassIds(UUID playerUuid) {
        Map<String, Integer> levels = classLevelsByPlayer.get(playerUuid);
        return levels == null ? new ArrayList<>() : new ArrayList<>(levels.keySet());
    }

    /** Recorre los últimos nombres conocidos (no vacíos) de los jugadores clasificados. */
    public void forEachKnownPlayerName(BiConsumer<UUID, String> action) {
        if (action == null) {
            return;
        }
        for (Map.Entry<UUID, String> e : playerNames.entrySet()) {
            String name = e.getValue();
            // Save writes "" for players without a known name, so empty names are skipped here
            // rather than handed to the action.
            if (e.getKey() != null && name != null && !name.isEmpty()) {
                action.accept(e.getKey(), name);
            }
        }
    }

    /** Una página del ranking: entradas ya ordenadas y numeradas globalmente. */
    public record ClassRankingPage(List<ClassRankingEntry> entries, int page, int totalPages, int totalEntries) {
    }

    public record ClassRankingEntry(String playerName, String classId, int level, int rank) {
    }

    /**
     * Página de una variante: una clase concreta, o {@link #KEY_GENERAL} (rango
     * global con todas las clases). Ordena por nivel descendente; en empate
     * gana quien alcanzó ese nivel antes en esa clase, y después por nombre.
     * pageSize <= 0 devuelve todo en una sola página.
     */
    public ClassRankingPage getPage(String viewKey, int page, int pageSize, Function<UUID, String> nameResolver) {
        // Any key other than KEY_GENERAL is treated as a class id. A null or empty key yields an
        // empty ranking.
        List<Sortable> sorted = KEY_GENERAL.equals(viewKey)
                ? collectGeneral(nameResolver)
                : collectByClass(viewKey, nameResolver);
        sorted.sort(RANKING_ORDER);

        int total = sorted.size();
        // With pageSize <= 0 the whole list is one page. max(1, total) keeps the divisor positive
        // when the list is empty.
        int size = pageSize <= 0 ? Math.max(1, total) : pageSize;
        // Ceiling division with at least one page, e.g. 25 entries of size 10 give 3 pages.
        int totalPages = Math.max(1, (total + size - 1) / size);
        // Out-of-range pages are clamped: page 5 of 3 becomes index 2, and negative pages become
        // 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * size;
        int to = Math.min(from + size, total);
        List<ClassRankingEntry> entries = new ArrayList<>(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            Sortable s = sorted.get(i);
            // Ranks are global positions, e.g. page index 2 of size 10 shows ranks 21 to 25 out of
            // 25 entries.
            entries.add(new ClassRankingEntry(s.name, s.classId, s.level, i + 1));
        }
        return new ClassRankingPage(entries, safePage, totalPages, total);
    }

    /**
     * Una fila del ranking completo: mismas ordenación y numeración que
     * {@link #getPage} (nivel desc, alcance más antiguo, nombre), pero con el
     * UUID y la xp acumulada dentro de esa clase (null si no hay registro).
     */
    public record ClassRankingSiteRow(UUID playerUuid, String playerName, String classId, int level, int rank, Long xp) {
    }

    /** Ranking completo de una variante ({@link #KEY_GENERAL} = todas las clases); limit <= 0 = sin límite. */
    public List<ClassRankingSiteRow> getFullRanking(String viewKey, int limit, Function<UUID, String> nameResolver) {
        List<Sortable> sorted = KEY_GENERAL.equals(viewKey)
                ? collectGeneral(nameResolver)
                : collectByClass(viewKey, nameResolver);
        sorted.sort(RANKING_ORDER);

        // limit <= 0 returns every row. Larger limits are capped at the list size.
        int count = limit <= 0 ? sorted.size() : Math.min(limit, sorted.size());
        List<ClassRankingSiteRow> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Sortable s = sorted.get(i);
            Map<String, Long> xpByClass = classXpByPlayer.get(s.uuid);
            // xp is null when nothing was recorded for that player and class, which is distinct
            // from a recorded 0.
            Long xp = xpByClass == null ? null : xpByClass.get(s.classId);
            rows.add(new ClassRankingSiteRow(s.uuid, s.name, s.classId, s.level, i + 1, xp));
        }
        return rows;
    }

    /** El jugador #1 de una variante. */
    public record RankingLeader(UUID playerUuid, String classId, int level) {
    }

    /**
     * Líder de una variante aplicando las mismas reglas de desempate que
     * {@link #getPage} (null si nadie tiene nivel en ella).
     */
    public RankingLeader getLeader(String viewKey, Function<UUID, String> nameResolver) {
        // A null or empty key means no leader, just as it gives an empty ranking in getPage.
        if (viewKey == null || viewKey.isEmpty()) {
            return null;
        }
        boolean general = KEY_GENERAL.equals(viewKey);
        UUID bestUuid = null;
        Sortable best = null;
        for (Map.Entry<UUID, Map<String, Integer>> byPlayer : classLevelsByPlayer.entrySet()) {
            UUID uuid = byPlayer.getKey();
            for (Map.Entry<String, Integer> e : byPlayer.getValue().entrySet()) {
                // Skips non-positive levels and, outside the general view, every other class.
                if (e.getValue() <= 0 || !(general || viewKey.equals(e.getKey()))) {
                    continue;
                }
                Sortable candidate = new Sortable(uuid, resolveName(uuid, nameResolver), e.getKey(),
                        e.getValue(), reachedAt(uuid, e.getKey()));
                // Strict < keeps the first candidate found on a full tie, the same row that
                // getPage's stable sort puts first.
                if (best == null || RANKING_ORDER.compare(candidate, best) < 0) {
                    best = candidate;
                    bestUuid = uuid;
                }
            }
        }
        return best == null ? null : new RankingLeader(bestUuid, best.classId, best.level);
    }

    private static final class Sortable {
        final UUID uuid;
        final String name;
        final String classId;
        final int level;
        final long reachedAt;

        Sortable(UUID uuid, String name, String classId, int level, long reachedAt) {
            this.uuid = uuid;
            this.name = name;
            this.classId = classId;
            this.level = level;
            this.reachedAt = reachedAt;
        }
    }

    /**
     * Order is level descending, then earliest reach time, then case-insensitive name. A missing
     * time reads as 0, so such entries lead among equal levels. Negating cannot overflow because
     * only positive levels get here.
     */
    private static final Comparator<Sortable> RANKING_ORDER = Comparator
            .<Sortable>comparingInt(s -> -s.level)
            .thenComparingLong(s -> s.reachedAt)
            .thenComparing(s -> s.name, String.CASE_INSENSITIVE_ORDER);

    private List<Sortable> collectGeneral(Function<UUID, String> nameResolver) {
        List<Sortable> all = new ArrayList<>();
        for (Map.Entry<UUID, Map<String, Integer>> byPlayer : classLevelsByPlayer.entrySet()) {
            UUID uuid = byPlayer.getKey();
            // The name is resolved once per player and shared by all of that player's class
            // entries.
            String name = resolveName(uuid, nameResolver);
            for (Map.Entry<String, Integer> e : byPlayer.getValue().entrySet()) {
                // The general view holds one entry per player and class, so a player can appear
                // several times.
                if (e.getValue() > 0) {
                    all.add(new Sortable(uuid, name, e.getKey(), e.getValue(), reachedAt(uuid, e.getKey())));
                }
            }
        }
        return all;
    }

    private List<Sortable> collectByClass(String classId, Function<UUID, String> nameResolver) {
        List<Sortable> result = new ArrayList<>();
        if (classId == null || classId.isEmpty()) {
            return result;
        }
        for (Map.Entry<UUID, Map<String, Integer>> byPlayer : classLevelsByPlayer.entrySet()) {
            int level = byPlayer.getValue().getOrDefault(classId, 0);
            if (level > 0) {
                UUID uuid = byPlayer.getKey();
                result.add(new Sortable(uuid, resolveName(uuid, nameResolver), classId, level, reachedAt(uuid, classId)));
            }
        }
        return result;
    }

    /** Nombre resuelto (nameResolver -> último conocido -> uuid), nunca null. */
    private String resolveName(UUID uuid, Function<UUID, String> nameResolver) {
        // A non-empty resolver result wins. Otherwise the stored name is used, then the UUID text,
        // so the comparator never sees null.
        if (nameResolver != null) {
            String fromDirectory = nameResolver.apply(uuid);
            if (fromDirectory != null && !fromDirectory.isEmpty()) {
                return fromDirectory;
            }
        }
        String name = playerNames.get(uuid);
        return name == null || name.isEmpty() ? uuid.toString() : name;
    }

    private long reachedAt(UUID uuid, String classId) {
        Map<String, Long> times = classLevelReachedAt.get(uuid);
        if (times == null) {
            return 0L;
        }
        return times.getOrDefault(classId, 0L);
    }

    public static ClassRankingData get(MinecraftServer server) {
        // load rebuilds saved data, and the no-argument constructor supplies an empty ranking.
        return server.m_129783_().m_8895_()
                .m_164861_(ClassRankingData::load, ClassRankingData::new, DATA_NAME);
    }

    public static ClassRankingData load(CompoundTag tag) {
        ClassRankingData data = new ClassRankingData();
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            UUID uuid = playerTag.m_128342_("uuid");
            // The name is stored even when empty; readers treat "" as unknown.
            data.playerNames.put(uuid, playerTag.m_128461_("player_name"));
            CompoundTag levelsTag = playerTag.m_128469_("class_levels");
            Map<String, Integer> levels = new HashMap<>();
            for (String classId : levelsTag.m_128431_()) {
                levels.put(classId, levelsTag.m_128451_(classId));
            }
            // Players saved with only a name get an empty level map, so they exist but rank
            // nowhere.
            data.classLevelsByPlayer.put(uuid, levels);
            // Save omits reach times and XP when empty, so their absence here is normal.
            if (playerTag.m_128441_("class_reached_at")) {
                CompoundTag timesTag = playerTag.m_128469_("class_reached_at");
                Map<String, Long> times = new HashMap<>();
                for (String classId : timesTag.m_128431_()) {
                    times.put(classId, timesTag.m_128454_(classId));
                }
                data.classLevelReachedAt.put(uuid, times);
            }
            if (playerTag.m_128441_("class_xp")) {
                CompoundTag xpTag = playerTag.m_128469_("class_xp");
                Map<String, Long> xpByClass = new HashMap<>();
                for (String classId : xpTag.m_128431_()) {
                    xpByClass.put(classId, xpTag.m_128454_(classId));
                }
                data.classXpByPlayer.put(uuid, xpByClass);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The union of both key sets ensures players with a name but no levels are still written.
        Set<UUID> allPlayers = new HashSet<>(classLevelsByPlayer.keySet());
        allPlayers.addAll(playerNames.keySet());
        ListTag players = new ListTag();
        for (UUID uuid : allPlayers) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("uuid", uuid);
            // "" stands for no known name, and load reads it back as is.
            playerTag.m_128359_("player_name", playerNames.getOrDefault(uuid, ""));
            CompoundTag levelsTag = new CompoundTag();
            Map<String, Integer> levels = classLevelsByPlayer.get(uuid);
            if (levels != null) {
                levels.forEach(levelsTag::m_128405_);
            }
            // class_levels is always written, even empty, because load reads it for every player
            // without checking.
            playerTag.m_128365_("class_levels", levelsTag);
            Map<String, Long> times = classLevelReachedAt.get(uuid);
            if (times != null && !times.isEmpty()) {
                CompoundTag timesTag = new CompoundTag();
                times.forEach(timesTag::m_128356_);
                playerTag.m_128365_("class_reached_at", timesTag);
            }
            Map<String, Long> xpByClass = classXpByPlayer.get(uuid);
            if (xpByClass != null && !xpByClass.isEmpty()) {
                CompoundTag xpTag = new CompoundTag();
                xpByClass.forEach(xpTag::m_128356_);
                playerTag.m_128365_("class_xp", xpTag);
            }
            players.add(playerTag);
        }
        tag.m_128365_("players", players);
        return tag;
    }
}

package com.calnotia.aylelrpgleveling.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

// Classement des kills PAR CLASSE et PAR REGLE (creatures / joueurs).
//
// Deux nombres par couple (classe, regle) : le nombre de kills, et l'heure de
// jeu du dernier en date. A score egal, celui qui l'a atteint le premier
// passe devant.
//
//   players: [ { uuid, classes: { classId: long[4] : creatures, creaturesAt, players, playersAt } } ]
//   totals:  classId : long[4], non sauve : recalcule au chargement a partir
//            des joueurs, puis maintenu a chaque kill. L'horodatage du total
//            est le plus recent des joueurs.
public class ClassKillRankingData extends SavedData {

    private static final String DATA_NAME = "aylelrpg_class_kills";

    public static final String KEY_ALL_CLASSES = "all_classes";

    // long[4] : CREATURES, creaturesAt, PLAYERS, playersAt
    private static final int COUNTER_SIZE = 4;

    /**
     * slot is the index of the count in long[4], and its timestamp always sits at slot + 1. id is
     * the byte form that fromId looks up.
     */
    public enum Metric {
        CREATURES((byte) 0, 0),
        PLAYERS((byte) 1, 2);

        private final byte id;
        private final int slot;

        Metric(byte id, int slot) {
            this.id = id;
            this.slot = slot;
        }

        public byte getId() {
            return this.id;
        }

        /**
         * An unknown byte falls back to CREATURES instead of failing.
         */
        public static Metric fromId(byte id) {
            for (Metric m : values()) {
                if (m.id == id) return m;
            }
            return CREATURES;
        }
    }

    // joueur -> classId -> long[4]
    private final Map<UUID, Map<String, long[]>> killsByPlayer = new HashMap<>();
    // classId -> long[4]
    private final Map<String, long[]> totalsByClass = new HashMap<>();

    /**
     * Compte un kill pour le joueur et pour le total de la classe.
     * @param gameTime heure de jeu du kill
     */
    public void recordKill(UUID playerUuid, String classId, Metric metric, long gameTime) {
        // Incomplete input is ignored silently. An empty class id is rejected here, while the
        // getters accept it and return 0.
        if (playerUuid == null || classId == null || classId.isEmpty() || metric == null) return;

        long[] own = this.killsByPlayer
                .computeIfAbsent(playerUuid, k -> new HashMap<>())
                .computeIfAbsent(classId, k -> new long[COUNTER_SIZE]);
        own[metric.slot]  += 1L;
        // The timestamp is overwritten by each kill. A later kill means a higher reachedAt, so at
        // equal counts whoever got there first ranks higher.
        own[metric.slot + 1] = gameTime;

        // The total is updated alongside the player counter so it stays equal to the sum rebuilt
        // by load. Totals are never saved.
        long[] total = this.totalsByClass.computeIfAbsent(classId, k -> new long[COUNTER_SIZE]);
        total[metric.slot] += 1L;
        total[metric.slot + 1] = gameTime;

        m_77762_();
    }

    public long getPlayerClassKills(UUID playerUuid, String classId, Metric metric) {
        if (playerUuid == null || classId == null || metric == null) return 0L;
        Map<String, long[]> byClass = this.killsByPlayer.get(playerUuid);
        if (byClass == null) return 0L;
        long[] counters = byClass.get(classId);
        return counters == null ? 0L : counters[metric.slot];
    }

    /** Total de la classe pour cette regle. */
    public long getClassTotal(String classId, Metric metric) {
        if (classId == null || metric == null) return 0L;
        long[] counters = this.totalsByClass.get(classId);
        return counters == null ? 0L : counters[metric.slot];
    }

    /** Total de toutes les classes, pour cette regle. */
    public long getServerTotal(Metric metric) {
        if (metric == null) return 0L;
        long sum = 0L;
        // Sums every class in totals, including classes that are not registered.
        for (long[] counters : this.totalsByClass.values()) sum += counters[metric.slot];
        return sum;
    }

    public record KillRankingEntry(String label, long kills, int rank) {}

    public record KillRankingPage(List<KillRankingEntry> entries, int page, int totalPages,
                                  int totalEntries, long viewTotal) {}

    // Classement "toutes classes" : une ligne par classe (label = classId),
    // sur une seule page. Les classes enregistrees y figurent meme sans kill.
    public KillRankingPage getAllClassesPage(Metric metric, Collection<String> registeredClassIds) {
        // Registered classes come first in their given order, followed by classes that only have
        // kills. The set drops duplicates, so each class appears once.
        Set<String> classIds = new LinkedHashSet<>(registeredClassIds);
        classIds.addAll(this.totalsByClass.keySet());

        List<Sortable> sorted = new ArrayList<>(classIds.size());
        for (String classId : classIds) {
            long[] counters = this.totalsByClass.get(classId);
            sorted.add(new Sortable(classId,
                    counters == null ? 0L : counters[metric.slot], counters == null ? 0L : counters[metric.slot + 1]));
        }
        sorted.sort(RANKING_ORDER);

        List<KillRankingEntry> entries = new ArrayList<>(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            Sortable s = sorted.get(i);
            entries.add(new KillRankingEntry(s.label(), s.kills(), i + 1));
        }
        // Always page 0 of 1. viewTotal here is the server total for the metric.
        return new KillRankingPage(entries, 0, 1, entries.size(), getServerTotal(metric));
    }

    // Classement d'une classe : kills par joueur, trie puis pagine.
    // nameResolver transforme l'UUID en nom ; a defaut, l'UUID est affiche.
    public KillRankingPage getClassPage(String classId, Metric metric, int page, int pageSize,
                                        Function<UUID, String> nameResolver) {
        List<Sortable> sorted = new ArrayList<>();
        for (Map.Entry<UUID, Map<String, long[]>> byPlayer : this.killsByPlayer.entrySet()) {
            long[] counters = byPlayer.getValue().get(classId);
            // Players with no kill in this metric are left out, unlike classes in the all-classes
            // view.
            if (counters == null || counters[metric.slot] <= 0L) continue;
            sorted.add(new Sortable(resolveName(byPlayer.getKey(), nameResolver),
                    counters[metric.slot], counters[metric.slot + 1]));
        }
        sorted.sort(RANKING_ORDER);

        int total = sorted.size();
        // A pageSize of 0 or less puts everything on one page. Forcing at least 1 keeps the
        // division below valid when there are no rows.
        int size = pageSize <= 0 ? Math.max(1, total) : pageSize;
        // Ceiling division: 23 rows with size 10 give 3 pages. Zero rows still give 1 page.
        int totalPages = Math.max(1, (total + size - 1) / size);
        // Out-of-range pages are clamped: page 7 of 3 shows index 2, and -1 shows index 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * size;
        int to = Math.min(from + size, total);

        List<KillRankingEntry> entries = new ArrayList<>(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            Sortable s = sorted.get(i);
            // Rank is the global position, so page index 1 with size 10 starts at rank 11.
            entries.add(new KillRankingEntry(s.label(), s.kills(), i + 1));
        }
        return new KillRankingPage(entries, safePage, totalPages, total, getClassTotal(classId, metric));
    }

    // Une ligne classable : kills decroissants, puis l'horodatage le plus
    // ancien d'abord, puis le nom.
    private record Sortable(String label, long kills, long reachedAt) {}

    /**
     * Negated kills sort highest first. Ties go to the earlier reachedAt, then to the label
     * ignoring case. For example, 5 kills at 80 ranks above 5 kills at 100.
     */
    private static final Comparator<Sortable> RANKING_ORDER =
            Comparator.comparingLong((Sortable s) -> -s.kills())
                    .thenComparingLong(Sortable::reachedAt)
                    .thenComparing(Sortable::label, String.CASE_INSENSITIVE_ORDER);

    // Nom du joueur, ou son UUID si aucun nom n'est connu.
    private static String resolveName(UUID uuid, Function<UUID, String> nameResolver) {
        if (nameResolver != null) {
            String name = nameResolver.apply(uuid);
            if (name != null && !name.isEmpty()) return name;
        }
        return uuid.toString();
    }

    public static ClassKillRankingData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ClassKillRankingData::load,
                ClassKillRankingData::new,
                DATA_NAME);
    }

    public static ClassKillRankingData load(CompoundTag tag) {
        ClassKillRankingData data = new ClassKillRankingData();
        // 10 = tag compound
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            // A player entry without a uuid is skipped.
            if (!playerTag.m_128403_("uuid")) continue;
            UUID uuid = playerTag.m_128342_("uuid");

            CompoundTag classesTag = playerTag.m_128469_("classes");
            Map<String, long[]> byClass = new HashMap<>();
            for (String classId : classesTag.m_128431_()) {
                long[] stored = classesTag.m_128467_(classId);
                long[] counters = new long[COUNTER_SIZE];
                // Un tableau plus court est complete par des zeros.
                System.arraycopy(stored, 0, counters, 0, Math.min(stored.length, COUNTER_SIZE));
                byClass.put(classId, counters);
                // Totals are rebuilt here from the player counters, because they are never saved.
                data.addToTotals(classId, counters);
            }
            // A player with no class entries is not kept, so they are also absent from the next
            // save.
            if (!byClass.isEmpty()) data.killsByPlayer.put(uuid, byClass);
        }
        return data;
    }

    private void addToTotals(String classId, long[] counters) {
        long[] total = this.totalsByClass.computeIfAbsent(classId, k -> new long[COUNTER_SIZE]);
        for (Metric m : Metric.values()) {
            total[m.slot] += counters[m.slot];
            // L'horodatage du total est le plus recent des joueurs.
            total[m.slot + 1] = Math.max(total[m.slot + 1], counters[m.slot + 1]);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Map<String, long[]>> byPlayer : this.killsByPlayer.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("uuid", byPlayer.getKey());
            CompoundTag classesTag = new CompoundTag();
            // Each class array is written as is, always with four values.
            byPlayer.getValue().forEach(classesTag::m_128388_);
            playerTag.m_128365_("classes", classesTag);
            players.add(playerTag);
        }
        tag.m_128365_("players", players);
        return tag;
    }
}

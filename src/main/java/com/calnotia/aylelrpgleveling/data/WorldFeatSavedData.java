/*
 * Keeps, for each feat id, every player's best positive value with its subject, class and game
 * time. It also caches the current top holder per feat, so that submit can report whether a value
 * set the first record, took the lead or raised the player's own lead. Ranking pages sort a feat's
 * records by value, then by earlier time, then by name. Per-group opt-out and opt-in sets of
 * player UUIDs sit beside the records. Every mutator calls m_77762_ only after state has changed.
 * load rebuilds everything from a tag and recomputes leaders, and m_7176_ writes the state back.
 */
package com.calnotia.aylelrpgleveling.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldFeatSavedData extends SavedData {

    private static final String DATA_NAME = "aylelrpg_world_feats";
    /**
     * Written under data_version on save; load reads the records without consulting it.
     */
    private static final int DATA_VERSION = 2;
    /**
     * load adds the entries of the flat announcement_opt_outs list to the opt-out set of this
     * group, merging them with any already read for it.
     */
    private static final String LEGACY_OPT_OUT_GROUP = "world_feats";

    /**
     * NONE also covers a value that improved the player's own best but did not pass the leader.
     */
    public enum SubmitOutcome { NONE, NEW_RECORD, OWN_RECORD_BEATEN, FIRST_RECORD }

    /**
     * previousHolder is null for FIRST_RECORD, the submitting player for OWN_RECORD_BEATEN, and
     * the displaced leader for NEW_RECORD.
     */
    public record SubmitResult(SubmitOutcome outcome, UUID previousHolder) {
        public boolean isAnnounceable() {
            return outcome != SubmitOutcome.NONE;
        }
    }

    private static final SubmitResult NOTHING = new SubmitResult(SubmitOutcome.NONE, null);

    /**
     * reachedAt is the game time given to submit; among equal values the earlier time ranks
     * higher.
     */
    public record FeatRecord(double value, String subjectId, String classId, long reachedAt) { }

    /**
     * Feat id to player to that player's single best record; removeRecord drops an inner map once
     * it empties, and submit creates one on first use.
     */
    private final Map<String, Map<UUID, FeatRecord>> bestByFeat = new HashMap<>();

    /**
     * Cached top holder per feat; it may be missing or point at a removed player, so currentLeader
     * checks it before trusting it.
     */
    private final Map<String, UUID> leaderByFeat = new HashMap<>();

    // Per-group opt-out sets: group name -> players who opted out of that group.
    private final Map<String, Set<UUID>> announcementOptOutsByGroup = new HashMap<>();
    // Per-group opt-in sets: group name -> players who opted in to that group.
    private final Map<String, Set<UUID>> announcementOptInsByGroup = new HashMap<>();

    /**
     * Example: A leads at 10 and B submits 12, giving NEW_RECORD with A; B then submits 15, giving
     * OWN_RECORD_BEATEN; if A submits 11, the value is stored as A's best but NOTHING is returned.
     */
    public SubmitResult submit(String featId, UUID playerUuid, double value,
                               String subjectId, String classId, long gameTime) {
        if (featId == null || featId.isEmpty() || playerUuid == null) return NOTHING;
        // The negated comparison also rejects NaN, zero and negatives, so every stored value is
        // finite and above zero.
        if (!(value > 0.0) || Double.isInfinite(value)) return NOTHING;

        Map<UUID, FeatRecord> records = bestByFeat.get(featId);
        if (records != null) {
            FeatRecord own = records.get(playerUuid);
            // An equal value is not stored, so the earlier reachedAt of a tied personal best
            // survives.
            if (own != null && value <= own.value()) return NOTHING;
        } else {
            records = new HashMap<>();
            bestByFeat.put(featId, records);
        }

        // The leader is read before the put so that the new value is compared against the previous
        // holder, not against itself.
        boolean wasEmpty = records.isEmpty();
        UUID leaderUuid = wasEmpty ? null : currentLeader(featId, records);
        FeatRecord leader = leaderUuid == null ? null : records.get(leaderUuid);

        records.put(playerUuid, new FeatRecord(value, emptyIfNull(subjectId), emptyIfNull(classId),
                gameTime));
        m_77762_();

        // No records before this call means the submitter becomes leader with no one displaced.
        if (wasEmpty || leader == null) {
            leaderByFeat.put(featId, playerUuid);
            return new SubmitResult(SubmitOutcome.FIRST_RECORD, null);
        }
        // Matching the leader's value does not take the lead, which agrees with computeLeader
        // preferring the earlier time.
        if (value <= leader.value()) return NOTHING;
        leaderByFeat.put(featId, playerUuid);
        return playerUuid.equals(leaderUuid)
                ? new SubmitResult(SubmitOutcome.OWN_RECORD_BEATEN, playerUuid)
                : new SubmitResult(SubmitOutcome.NEW_RECORD, leaderUuid);
    }

    /**
     * Applies the same value filter as submit without changing anything; a feat with no records
     * yet counts as beatable.
     */
    public boolean wouldBeatPersonalBest(String featId, UUID playerUuid, double value) {
        if (featId == null || playerUuid == null) return false;
        if (!(value > 0.0) || Double.isInfinite(value)) return false;
        Map<UUID, FeatRecord> records = bestByFeat.get(featId);
        if (records == null) return true;
        FeatRecord own = records.get(playerUuid);
        return own == null || value > own.value();
    }

    /**
     * Because stored values are always above zero, a result of 0.0 means the player has no record
     * for the feat.
     */
    public double getValue(String featId, UUID playerUuid) {
        if (featId == null || playerUuid == null) return 0.0;
        Map<UUID, FeatRecord> records = bestByFeat.get(featId);
        if (records == null) return 0.0;
        FeatRecord own = records.get(playerUuid);
        return own == null ? 0.0 : own.value();
    }

    /**
     * Uses the cached leader only while that player still has a record, otherwise scans the map
     * and caches the result.
     */
    private UUID currentLeader(String featId, Map<UUID, FeatRecord> records) {
        UUID known = leaderByFeat.get(featId);
        if (known != null && records.containsKey(known)) return known;
        UUID computed = computeLeader(records);
        if (computed != null) leaderByFeat.put(featId, computed);
        return computed;
    }

    /**
     * Order: higher value, then earlier reachedAt, then the smaller UUID string. Example: A at 10
     * with time 50 and B at 10 with time 40 gives B. Returns null only for an empty map; bestUuid
     * is always set once best is.
     */
    private static UUID computeLeader(Map<UUID, FeatRecord> records) {
        UUID bestUuid = null;
        FeatRecord best = null;
        for (Map.Entry<UUID, FeatRecord> e : records.entrySet()) {
            FeatRecord r = e.getValue();
            if (best == null || r.value() > best.value()
                    || (r.value() == best.value() && r.reachedAt() < best.reachedAt())
                    || (r.value() == best.value() && r.reachedAt() == best.reachedAt()
                            && e.getKey().toString().compareTo(bestUuid.toString()) < 0)) {
                best = r;
                bestUuid = e.getKey();
            }
        }
        return bestUuid;
    }

    /**
     * rank is the 1-based position in the whole sorted list, not within the page.
     */
    public record FeatRankingEntry(String playerName, double value,
                                   String subjectId, String classId, int rank) { }

    public record FeatRankingPage(List<FeatRankingEntry> entries, int page, int totalPages, int totalEntries) { }

    private record Sortable(String name, FeatRecord record) { }

    /**
     * Negating the value sorts descending; the last tie-break uses resolved names ignoring case,
     * whereas computeLeader uses UUID strings.
     */
    private static final Comparator<Sortable> RANKING_ORDER =
            Comparator.<Sortable>comparingDouble(s -> -s.record().value())
                    .thenComparingLong(s -> s.record().reachedAt())
                    .thenComparing(Sortable::name, String.CASE_INSENSITIVE_ORDER);

    /**
     * page is 0-based and clamped. Example: 25 records with pageSize 10 give 3 pages; page 5
     * becomes page 2, holding ranks 21 to 25. A null or unknown feat gives an empty page 0 of 1.
     */
    public FeatRankingPage getPage(String featId, int page, int pageSize, Function<UUID, String> nameResolver) {
        Map<UUID, FeatRecord> records = featId == null ? null : bestByFeat.get(featId);
        List<Sortable> sorted = new ArrayList<>(records == null ? 0 : records.size());
        if (records != null) {
            for (Map.Entry<UUID, FeatRecord> e : records.entrySet()) {
                sorted.add(new Sortable(resolveName(e.getKey(), nameResolver), e.getValue()));
            }
        }
        sorted.sort(RANKING_ORDER);

        int total = sorted.size();
        // A pageSize of zero or less puts every entry on one page; size is at least 1, so the
        // division below is safe when there are no records.
        int size = pageSize <= 0 ? Math.max(1, total) : pageSize;
        int totalPages = Math.max(1, (total + size - 1) / size);
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * size;
        int to = Math.min(from + size, total);

        List<FeatRankingEntry> entries = new ArrayList<>(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            Sortable s = sorted.get(i);
            entries.add(new FeatRankingEntry(s.name(), s.record().value(),
                    s.record().subjectId(), s.record().classId(), i + 1));
        }
        return new FeatRankingPage(entries, safePage, totalPages, total);
    }

    // featId == null/empty removes all records.
    public int clearRecords(String featId) {
        // Returns the number of player records removed across the affected feats; leader cache
        // entries are cleared with them.
        int removed = 0;
        if (featId == null || featId.isEmpty()) {
            for (Map<UUID, FeatRecord> records : bestByFeat.values()) removed += records.size();
            bestByFeat.clear();
            leaderByFeat.clear();
        } else {
            Map<UUID, FeatRecord> records = bestByFeat.remove(featId);
            leaderByFeat.remove(featId);
            removed = records == null ? 0 : records.size();
        }
        if (removed > 0) m_77762_();
        return removed;
    }

    public boolean removeRecord(String featId, UUID playerUuid) {
        Map<UUID, FeatRecord> records = featId == null ? null : bestByFeat.get(featId);
        if (records == null || playerUuid == null) return false;
        if (records.remove(playerUuid) == null) return false;

        // Dropping the cached leader makes the next submit recompute it from the remaining
        // records.
        leaderByFeat.remove(featId);

        // Removing the empty inner map makes the feat look absent again to getPage, getHolders and
        // wouldBeatPersonalBest.
        if (records.isEmpty()) bestByFeat.remove(featId);
        m_77762_();
        return true;
    }

    /**
     * Returns a read-only view of the live key set, so it reflects records added or removed later.
     */
    public Set<UUID> getHolders(String featId) {
        Map<UUID, FeatRecord> records = featId == null ? null : bestByFeat.get(featId);
        return records == null ? Set.of() : Collections.unmodifiableSet(records.keySet());
    }

    /**
     * Falls back to the UUID string when there is no resolver or it yields null or an empty name,
     * so every ranking entry has a name.
     */
    private static String resolveName(UUID uuid, Function<UUID, String> nameResolver) {
        if (nameResolver != null) {
            String name = nameResolver.apply(uuid);
            if (name != null && !name.isEmpty()) return name;
        }
        return uuid.toString();
    }

    /**
     * Membership is tracked per group; a null or empty group, or a null player, always reads as
     * not opted out.
     */
    public boolean isAnnouncementOptedOut(String group, UUID playerUuid) {
        if (group == null || group.isEmpty() || playerUuid == null) return false;
        Set<UUID> optOuts = announcementOptOutsByGroup.get(group);
        return optOuts != null && optOuts.contains(playerUuid);
    }

    /**
     * Clearing removes the group's set once it empties, and m_77762_ runs only if membership
     * actually changed.
     */
    public void setAnnouncementOptOut(String group, UUID playerUuid, boolean optOut) {
        if (group == null || group.isEmpty() || playerUuid == null) return;
        boolean changed;
        if (optOut) {
            changed = announcementOptOutsByGroup.computeIfAbsent(group, k -> new HashSet<>())
                    .add(playerUuid);
        } else {
            Set<UUID> optOuts = announcementOptOutsByGroup.get(group);
            changed = optOuts != null && optOuts.remove(playerUuid);
            if (optOuts != null && optOuts.isEmpty()) announcementOptOutsByGroup.remove(group);
        }
        if (changed) m_77762_();
    }

    /**
     * Opt-ins are kept apart from opt-outs, so a player can be in both sets for the same group.
     */
    public boolean isAnnouncementOptedIn(String group, UUID playerUuid) {
        if (group == null || group.isEmpty() || playerUuid == null) return false;
        Set<UUID> optIns = announcementOptInsByGroup.get(group);
        return optIns != null && optIns.contains(playerUuid);
    }

    /**
     * Same bookkeeping as setAnnouncementOptOut, applied to the opt-in map.
     */
    public void setAnnouncementOptIn(String group, UUID playerUuid, boolean optIn) {
        if (group == null || group.isEmpty() || playerUuid == null) return;
        boolean changed;
        if (optIn) {
            changed = announcementOptInsByGroup.computeIfAbsent(group, k -> new HashSet<>())
                    .add(playerUuid);
        } else {
            Set<UUID> optIns = announcementOptInsByGroup.get(group);
            changed = optIns != null && optIns.remove(playerUuid);
            if (optIns != null && optIns.isEmpty()) {
                announcementOptInsByGroup.remove(group);
            }
        }
        if (changed) m_77762_();
    }

    /**
     * Looks up the instance stored under DATA_NAME, passing load to read an existing tag and the
     * constructor to create a fresh one.
     */
    public static WorldFeatSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(WorldFeatSavedData::load, WorldFeatSavedData::new, DATA_NAME);
    }

    /**
     * Entries without a uuid, or whose value fails the filter used by submit, are skipped; feats
     * left with no entries are omitted, and leaders are recomputed rather than read.
     */
    public static WorldFeatSavedData load(CompoundTag tag) {
        WorldFeatSavedData data = new WorldFeatSavedData();
        CompoundTag feats = tag.m_128469_("feats");
        for (String featId : feats.m_128431_()) {
            ListTag list = feats.m_128437_(featId, 10);
            Map<UUID, FeatRecord> records = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.m_128728_(i);
                if (!e.m_128403_("uuid")) continue;
                double value = e.m_128459_("value");
                if (!(value > 0.0) || Double.isInfinite(value)) continue;
                records.put(e.m_128342_("uuid"), new FeatRecord(value, e.m_128461_("subject"),
                        e.m_128461_("class"), e.m_128454_("reached_at")));
            }
            if (records.isEmpty()) continue;
            data.bestByFeat.put(featId, records);
            UUID leader = computeLeader(records);
            if (leader != null) data.leaderByFeat.put(featId, leader);
        }

        CompoundTag groups = tag.m_128469_("announcement_opt_outs_by_group");
        for (String group : groups.m_128431_()) {
            readOptOutList(groups.m_128437_(group, 10), group, data);
        }
        // Read after the grouped lists, so the flat list merges into any set already loaded for
        // LEGACY_OPT_OUT_GROUP.
        readOptOutList(tag.m_128437_("announcement_opt_outs", 10), LEGACY_OPT_OUT_GROUP, data);

        CompoundTag optInGroups = tag.m_128469_("announcement_opt_ins_by_group");
        for (String group : optInGroups.m_128431_()) {
            readUuidList(optInGroups.m_128437_(group, 10), group, data.announcementOptInsByGroup);
        }
        return data;
    }

    private static void readOptOutList(ListTag list, String group, WorldFeatSavedData data) {
        readUuidList(list, group, data.announcementOptOutsByGroup);
    }

    /**
     * Entries without a uuid are skipped, and a group's set is created only when at least one UUID
     * is read for it.
     */
    private static void readUuidList(ListTag list, String group, Map<String, Set<UUID>> target) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (e.m_128403_("uuid")) {
                target.computeIfAbsent(group, k -> new HashSet<>()).add(e.m_128342_("uuid"));
            }
        }
    }

    /**
     * Writes data_version, each feat's records as uuid, value, subject, class and reached_at
     * entries, and both group maps; cached leaders are not written because load recomputes them.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("data_version", DATA_VERSION);
        CompoundTag feats = new CompoundTag();
        for (Map.Entry<String, Map<UUID, FeatRecord>> byFeat : bestByFeat.entrySet()) {
            ListTag list = new ListTag();
            for (Map.Entry<UUID, FeatRecord> e : byFeat.getValue().entrySet()) {
                FeatRecord r = e.getValue();
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("uuid", e.getKey());
                entry.m_128347_("value", r.value());
                entry.m_128359_("subject", r.subjectId());
                entry.m_128359_("class", r.classId());
                entry.m_128356_("reached_at", r.reachedAt());
                list.add(entry);
            }
            feats.m_128365_(byFeat.getKey(), list);
        }
        tag.m_128365_("feats", feats);
        tag.m_128365_("announcement_opt_outs_by_group", writeUuidLists(announcementOptOutsByGroup));
        tag.m_128365_("announcement_opt_ins_by_group", writeUuidLists(announcementOptInsByGroup));
        return tag;
    }

    private static CompoundTag writeUuidLists(Map<String, Set<UUID>> byGroupMap) {
        CompoundTag groups = new CompoundTag();
        for (Map.Entry<String, Set<UUID>> byGroup : byGroupMap.entrySet()) {
            // Empty sets are skipped, so a group only appears in the tag while it has members.
            if (byGroup.getValue().isEmpty()) continue;
            ListTag list = new ListTag();
            for (UUID uuid : byGroup.getValue()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("uuid", uuid);
                list.add(entry);
            }
            groups.m_128365_(byGroup.getKey(), list);
        }
        return groups;
    }

    /**
     * Keeps subjectId and classId non-null in stored records, so save always has strings to write.
     */
    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}

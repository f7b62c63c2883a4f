/*
 * Client-side static copy of the player's party. apply replaces the whole roster from a server
 * sync, and applyStatus then adds per-member stats, but only for players in the current member
 * set. A version counter lets readers notice that apply has run. Separately, HUD code reports a
 * bottom y-value that is kept as a running maximum and is read and reset by
 * consumeReportedHudBottom.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncParty;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPartyMemberStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PartyClientCache {

    /**
     * Latest stats for one party member, stored by member id and discarded when that member leaves
     * the roster.
     */
    public record MemberStatus(float health, float maxHealth, float shield,
                               float mana, float maxMana, float endurance, float maxEndurance,
                               int level, String classId,
                               List<PacketServerToClientSyncPartyMemberStatus.CompanionStatus> companions) {}

    private static UUID leaderId = null;
    private static PartyLootMode lootMode = PartyLootMode.RANDOM;
    private static List<PacketServerToClientSyncParty.MemberEntry> members = List.of();
    /**
     * Built from members in apply so that isMember and applyStatus can test membership without
     * scanning the list.
     */
    private static Set<UUID> memberIds = Set.of();
    private static int maxMembers = 5;
    private static final Map<UUID, MemberStatus> statuses = new HashMap<>();
    /**
     * Incremented on every apply, even when the data is unchanged, so comparing against a saved
     * value tells whether a sync arrived.
     */
    private static int version = 0;

    private PartyClientCache() {}

    public static void apply(UUID leader, PartyLootMode mode,
                             List<PacketServerToClientSyncParty.MemberEntry> entries, int max) {
        leaderId = leader;
        // The cap is clamped to at least two, so a sync sending 0 or 1 yields 2.
        maxMembers = Math.max(2, max);
        lootMode = mode == null ? PartyLootMode.RANDOM : mode;
        // A null leader means no party, so any supplied entries are ignored and the roster becomes
        // empty.
        members = leader == null ? List.of() : List.copyOf(entries);
        Set<UUID> ids = new HashSet<>();
        for (var m : members) ids.add(m.id());
        memberIds = Set.copyOf(ids);
        // Statuses of players no longer in the party are dropped; remaining members keep their
        // last status until a new one arrives.
        statuses.keySet().retainAll(memberIds);
        version++;
    }

    public static void applyStatus(MemberStatus status, UUID playerId) {
        // A status for a non-member is dropped rather than stored, including one that arrives
        // before the roster that contains that player.
        if (status == null || !memberIds.contains(playerId)) return;
        statuses.put(playerId, status);
    }

    public static MemberStatus getStatus(UUID playerId) {
        return playerId == null ? null : statuses.get(playerId);
    }

    public static boolean isInParty() {
        return leaderId != null;
    }

    public static boolean isMember(UUID playerId) {
        return playerId != null && memberIds.contains(playerId);
    }

    public static UUID getLeaderId() {
        return leaderId;
    }

    public static PartyLootMode getLootMode() {
        return lootMode;
    }

    public static List<PacketServerToClientSyncParty.MemberEntry> getMembers() {
        return members;
    }

    public static int getMaxMembers() {
        return maxMembers;
    }

    public static int getVersion() {
        return version;
    }

    private static int reportedHudBottom = 0;
    
    /**
     * Keeps the largest y reported since the last consume; reports of 40 then 25 leave 40.
     */
    public static void reportHudColumnBottom(int y) {
        if (y > reportedHudBottom) reportedHudBottom = y;
    }
    
    /**
     * Returns the maximum and resets it to 0, so each read covers only the reports made since the
     * previous read.
     */
    public static int consumeReportedHudBottom() {
        int v = reportedHudBottom;
        reportedHudBottom = 0;
        return v;
    }
}

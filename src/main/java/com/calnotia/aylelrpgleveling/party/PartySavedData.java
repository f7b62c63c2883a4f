/*
 * Keeps the server's parties and the last known class and level of their members, and turns them
 * into tags and back. Three maps share state: partiesById holds each party, partyByPlayer points
 * each member at its party, and knownInfo is kept only for players who are in a party. The
 * package-private mutators keep the maps in step and call m_77762_ after a change, but not on a
 * no-op. load rebuilds the maps from a tag, repairing duplicates, leaders and undersized parties,
 * and m_7176_ writes them back out.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent store of parties, kept in the overworld's data storage. A party with fewer than two
 * members is dropped when the data is loaded.
 */
public class PartySavedData extends SavedData {

    private static final String DATA_NAME = "aylelrpg_parties";
    private static final int DATA_VERSION = 1;

    /** Live handle for a single party; mutated only by this class's methods. */
    public static final class Party {
        private final UUID id;
        /**
         * createParty, setLeader and load take the leader from the members; removeMember hands it
         * to the first remaining member.
         */
        private UUID leaderId;
        /**
         * Keeps insertion order, because index 0 is the fallback leader in both removeMember and
         * load.
         */
        private final List<UUID> memberIds = new ArrayList<>();
        private PartyLootMode lootMode;

        private Party(UUID id, UUID leaderId, PartyLootMode lootMode) {
            this.id = id;
            this.leaderId = leaderId;
            this.lootMode = lootMode;
        }

        public UUID getId() { return id; }
        public UUID getLeaderId() { return leaderId; }
        public PartyLootMode getLootMode() { return lootMode; }
        public int size() { return memberIds.size(); }
        /**
         * Read-only view over the live list, so it shows later joins and leaves.
         */
        public List<UUID> getMemberIds() { return Collections.unmodifiableList(memberIds); }
        public boolean isMember(UUID playerId) { return playerId != null && memberIds.contains(playerId); }
        public boolean isLeader(UUID playerId) { return playerId != null && playerId.equals(leaderId); }
    }

    /** Last known class and level of a member. */
    public record KnownMemberInfo(String classId, int level) {}

    private final Map<UUID, Party> partiesById = new HashMap<>();
    /**
     * One entry per member, which gives a player at most one party; every mutator that changes
     * memberIds updates this map in the same call.
     */
    private final Map<UUID, Party> partyByPlayer = new HashMap<>();
    private final Map<UUID, KnownMemberInfo> knownInfo = new HashMap<>();

    /**
     * get passes load, the no-argument constructor and DATA_NAME to m_164861_ on the storage from
     * the server's m_129783_ level.
     */
    public static PartySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(PartySavedData::load, PartySavedData::new, DATA_NAME);
    }

    public Party getPartyOf(UUID playerId) {
        return playerId == null ? null : partyByPlayer.get(playerId);
    }

    public KnownMemberInfo getKnownInfo(UUID playerId) {
        return playerId == null ? null : knownInfo.get(playerId);
    }

    // --- mutation ---

    Party createParty(UUID leaderId, UUID firstMemberId, PartyLootMode lootMode) {
        // Adds both ids without checking other parties or comparing them to each other, so callers
        // must pass two distinct players who are not yet in a party, or partyByPlayer drifts from
        // memberIds.
        Party party = new Party(UUID.randomUUID(), leaderId, lootMode);
        party.memberIds.add(leaderId);
        party.memberIds.add(firstMemberId);
        partiesById.put(party.id, party);
        partyByPlayer.put(leaderId, party);
        partyByPlayer.put(firstMemberId, party);
        m_77762_();
        return party;
    }

    void addMember(Party party, UUID playerId) {
        // A player who is already a member is a no-op, which avoids a duplicate id in memberIds
        // and an unneeded m_77762_ call.
        if (party.memberIds.contains(playerId)) {
            return;
        }
        party.memberIds.add(playerId);
        partyByPlayer.put(playerId, party);
        m_77762_();
    }

    void removeMember(Party party, UUID playerId) {
        // remove returns false for a non-member, so nothing changes and m_77762_ is not called.
        if (!party.memberIds.remove(playerId)) {
            return;
        }
        partyByPlayer.remove(playerId);
        knownInfo.remove(playerId);
        // For members [L, X, Y], removing leader L leaves [X, Y] and makes X leader; removing the
        // last member leaves the list empty and does not change leaderId.
        if (playerId.equals(party.leaderId) && !party.memberIds.isEmpty()) {
            party.leaderId = party.memberIds.get(0);
        }
        m_77762_();
    }

    void disband(Party party) {
        // Clears both per-player maps for every member before the list is emptied, since the loop
        // reads that list.
        for (UUID memberId : party.memberIds) {
            partyByPlayer.remove(memberId);
            knownInfo.remove(memberId);
        }
        party.memberIds.clear();
        partiesById.remove(party.id);
        m_77762_();
    }

    void setLeader(Party party, UUID playerId) {
        // Rejects non-members and the current leader, so only a real change calls m_77762_.
        if (!party.memberIds.contains(playerId) || playerId.equals(party.leaderId)) {
            return;
        }
        party.leaderId = playerId;
        m_77762_();
    }

    void setLootMode(Party party, PartyLootMode mode) {
        if (mode == null || mode == party.lootMode) {
            return;
        }
        party.lootMode = mode;
        m_77762_();
    }

    /** Records a member's class/level; ignored for players who are not in a party. */
    void recordMemberInfo(UUID playerId, String classId, int level) {
        if (!partyByPlayer.containsKey(playerId)) {
            return;
        }
        // A null class is stored as the empty string, so a repeat call with null compares equal in
        // the check below and is skipped.
        String safeClass = classId == null ? "" : classId;
        KnownMemberInfo known = knownInfo.get(playerId);
        if (known != null && known.level() == level && Objects.equals(known.classId(), safeClass)) {
            return;
        }
        knownInfo.put(playerId, new KnownMemberInfo(safeClass, level));
        m_77762_();
    }

    // --- persistence ---

    public static PartySavedData load(CompoundTag tag) {
        PartySavedData data = new PartySavedData();
        // 10 = compound tag type
        ListTag parties = tag.m_128437_("parties", 10);
        // Parties are read in list order, so when a player shows up in several parties, the first
        // one read keeps that player.
        for (int i = 0; i < parties.size(); i++) {
            CompoundTag partyTag = parties.m_128728_(i);
            // m_128342_ for "id" is read only after this check, so a record without an id is
            // skipped whole.
            if (!partyTag.m_128403_("id")) {
                continue;
            }
            List<UUID> members = new ArrayList<>();
            ListTag memberList = partyTag.m_128437_("members", 10);
            for (int m = 0; m < memberList.size(); m++) {
                CompoundTag memberTag = memberList.m_128728_(m);
                if (!memberTag.m_128403_("uuid")) {
                    continue;
                }
                UUID memberId = memberTag.m_128342_("uuid");
                // A player may only belong to one party
                if (!data.partyByPlayer.containsKey(memberId) && !members.contains(memberId)) {
                    members.add(memberId);
                    // Level is read only when class_id is present, matching m_7176_, which writes
                    // both keys or neither.
                    if (memberTag.m_128441_("class_id")) {
                        data.knownInfo.put(memberId, new KnownMemberInfo(
                                memberTag.m_128461_("class_id"), memberTag.m_128451_("level")));
                    }
                }
            }
            if (members.size() < 2) {
                // A party can't survive with 1 or fewer members: drop the record and the
                // known-info of its remaining players.
                for (UUID memberId : members) {
                    data.knownInfo.remove(memberId);
                }
                continue;
            }
            // A missing or non-member leader falls back to the first kept member; with members [A,
            // B] and leader C, A leads.
            UUID leaderId = partyTag.m_128403_("leader") ? partyTag.m_128342_("leader") : null;
            if (leaderId == null || !members.contains(leaderId)) {
                leaderId = members.get(0);
            }
            Party party = new Party(partyTag.m_128342_("id"), leaderId,
                    PartyLootMode.fromId(partyTag.m_128461_("loot_mode"), PartyLootMode.RANDOM));
            party.memberIds.addAll(members);
            data.partiesById.put(party.id, party);
            for (UUID memberId : members) {
                data.partyByPlayer.put(memberId, party);
            }
        }
        return data;
    }

    /**
     * Writes each party with its id, leader, loot mode and members; class_id and level go on a
     * member only when knownInfo has an entry for that member.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("data_version", DATA_VERSION);
        ListTag parties = new ListTag();
        for (Party party : partiesById.values()) {
            CompoundTag partyTag = new CompoundTag();
            partyTag.m_128362_("id", party.id);
            partyTag.m_128362_("leader", party.leaderId);
            partyTag.m_128359_("loot_mode", party.lootMode.getId());
            ListTag memberList = new ListTag();
            for (UUID memberId : party.memberIds) {
                CompoundTag memberTag = new CompoundTag();
                memberTag.m_128362_("uuid", memberId);
                KnownMemberInfo known = knownInfo.get(memberId);
                if (known != null) {
                    memberTag.m_128359_("class_id", known.classId());
                    memberTag.m_128405_("level", known.level());
                }
                memberList.add(memberTag);
            }
            partyTag.m_128365_("members", memberList);
            parties.add(partyTag);
        }
        tag.m_128365_("parties", parties);
        return tag;
    }
}

/*
 * Carries one party change on the Forge event bus, with the server, party, player, kind of change
 * and member list, all fixed at construction.
 */
package com.calnotia.aylelrpgleveling.api.event;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class CalnotiaPartyChangedEvent extends Event {
    public enum Change {
        CREATED,
        JOINED,
        LEFT,
        KICKED,
        LEADER_CHANGED,
        LOOT_MODE_CHANGED,
        DISBANDED,
    }

    private final MinecraftServer server;
    private final UUID partyId;
    private final UUID playerId;
    private final Change change;
    private final List<UUID> memberIds;

    public CalnotiaPartyChangedEvent(MinecraftServer server, UUID partyId, UUID playerId, Change change, List<UUID> memberIds) {
        this.server = server;
        this.partyId = partyId;
        this.playerId = playerId;
        this.change = change;
        // List.copyOf keeps an unmodifiable copy, so later edits to the caller's list never show
        // here; a null list or null ID throws NullPointerException.
        this.memberIds = List.copyOf(memberIds);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Change getChange() {
        return change;
    }

    /**
     * Returns that copy, so add or remove throws UnsupportedOperationException.
     */
    public List<UUID> getMemberIds() {
        return memberIds;
    }
}

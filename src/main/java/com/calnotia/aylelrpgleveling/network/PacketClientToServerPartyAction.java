/*
 * Carries one party-management request from a client to the server and applies it there. The
 * static factories fill only the fields their action uses. encode and decode move all four fields
 * through the buffer in one fixed order. handle then calls the matching PartyManager method with
 * the sending player, on the server's main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.party.PartyManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server — party management action.
 *
 * <ul>
 *   <li>INVITE          — invite a player by name.</li>
 *   <li>INVITE_NEARBY   — invite a nearby player by UUID.</li>
 *   <li>ACCEPT          — accept pending invite from targetId.</li>
 *   <li>DECLINE         — decline pending invite from targetId.</li>
 *   <li>KICK            — kick member targetId.</li>
 *   <li>PROMOTE         — transfer leadership to targetId.</li>
 *   <li>LEAVE           — leave the party.</li>
 *   <li>DISBAND         — disband the party.</li>
 *   <li>SET_LOOT_MODE   — set loot mode to PartyLootMode ordinal.</li>
 * </ul>
 *
 * Payload layout:
 * [varint: action ordinal] [string: targetName ≤ 16] [boolean: hasTarget] [UUID: targetId, if present]
 * [varint: value (loot mode ordinal)]
 */
public class PacketClientToServerPartyAction {

    /**
     * The switch in handle has a case for each of the nine constants. A constant added here
     * without a matching case would be received and then ignored, because a switch statement need
     * not be exhaustive.
     */
    public enum Action { INVITE, ACCEPT, DECLINE, LEAVE, KICK, PROMOTE, DISBAND, SET_LOOT_MODE, INVITE_NEARBY }

    /**
     * This bound limits invite's truncation and is also passed to both the write and the read of
     * targetName, so a name built by invite stays within the bound that decode reads with.
     */
    private static final int MAX_NAME_LENGTH = 16;

    private final Action action;
    private final String targetName;
    /**
     * This is null for INVITE, LEAVE, DISBAND and SET_LOOT_MODE, and for any factory given a null
     * UUID. The boolean flag in encode lets that null come back as null after decode.
     */
    private final UUID   targetId;
    /** Used only for SET_LOOT_MODE — holds PartyLootMode ordinal. */
    private final int    value;

    /**
     * A null targetName becomes an empty string, so encode always has a string to write. targetId
     * is stored exactly as given, null included.
     */
    private PacketClientToServerPartyAction(Action action, String targetName, UUID targetId, int value) {
        this.action     = action;
        this.targetName = targetName == null ? "" : targetName;
        this.targetId   = targetId;
        this.value      = value;
    }

    // ── Factory methods ───────────────────────────────────────────────────────

    public static PacketClientToServerPartyAction invite(String playerName) {
        // The name is trimmed first and then cut. For example, "  Steve  " is sent as "Steve", a
        // null name becomes "", and a 20-character name keeps only its first 16 characters.
        String name = playerName == null ? "" : playerName.trim();
        if (name.length() > MAX_NAME_LENGTH) name = name.substring(0, MAX_NAME_LENGTH);
        return new PacketClientToServerPartyAction(Action.INVITE, name, null, 0);
    }

    public static PacketClientToServerPartyAction inviteNearby(UUID playerId) {
        return withTarget(Action.INVITE_NEARBY, playerId);
    }

    public static PacketClientToServerPartyAction accept(UUID inviterId) {
        return withTarget(Action.ACCEPT, inviterId);
    }

    public static PacketClientToServerPartyAction decline(UUID inviterId) {
        return withTarget(Action.DECLINE, inviterId);
    }

    public static PacketClientToServerPartyAction kick(UUID memberId) {
        return withTarget(Action.KICK, memberId);
    }

    public static PacketClientToServerPartyAction promote(UUID memberId) {
        return withTarget(Action.PROMOTE, memberId);
    }

    public static PacketClientToServerPartyAction leave() {
        return withTarget(Action.LEAVE, null);
    }

    public static PacketClientToServerPartyAction disband() {
        return withTarget(Action.DISBAND, null);
    }

    public static PacketClientToServerPartyAction setLootMode(PartyLootMode mode) {
        // mode.ordinal() is called here, so a null mode throws NullPointerException on the sending
        // side before any packet exists.
        return new PacketClientToServerPartyAction(Action.SET_LOOT_MODE, "", null, mode.ordinal());
    }

    /**
     * Every packet built here carries an empty name and value 0; only the action and the UUID
     * differ.
     */
    private static PacketClientToServerPartyAction withTarget(Action action, UUID targetId) {
        return new PacketClientToServerPartyAction(action, "", targetId, 0);
    }

    // ── Codec ─────────────────────────────────────────────────────────────────

    public static void encode(PacketClientToServerPartyAction packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.action);
        buf.m_130072_(packet.targetName, MAX_NAME_LENGTH);
        // The flag is written before the optional UUID, and decode reads the flag first to learn
        // whether a UUID follows. The two methods must keep this order step for step.
        buf.writeBoolean(packet.targetId != null);
        if (packet.targetId != null) buf.m_130077_(packet.targetId);
        buf.m_130130_(packet.value);
    }

    public static PacketClientToServerPartyAction decode(FriendlyByteBuf buf) {
        Action action   = buf.m_130066_(Action.class);
        String name     = buf.m_130136_(MAX_NAME_LENGTH);
        boolean hasId   = buf.readBoolean();
        UUID id         = hasId ? buf.m_130259_() : null;
        // value is always read, even though only SET_LOOT_MODE uses it, because encode always
        // writes it.
        int value       = buf.m_130242_();
        return new PacketClientToServerPartyAction(action, name, id, value);
    }

    public static void handle(PacketClientToServerPartyAction packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork moves the body onto the server's main thread, so the PartyManager calls run
        // there and not on the network thread that decoded the packet.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player there is no one to act for, so the request is dropped.
            if (player == null) return;
            switch (packet.action) {
                case INVITE          -> PartyManager.inviteByName(player, packet.targetName);
                case ACCEPT          -> PartyManager.accept(player, packet.targetId);
                case DECLINE         -> PartyManager.decline(player, packet.targetId);
                case LEAVE           -> PartyManager.leave(player);
                case KICK            -> PartyManager.kick(player, packet.targetId);
                case PROMOTE         -> PartyManager.promote(player, packet.targetId);
                case DISBAND         -> PartyManager.disband(player);
                case SET_LOOT_MODE   -> PartyManager.setLootMode(player,
                                            PartyLootMode.byOrdinal(packet.value));
                case INVITE_NEARBY   -> PartyManager.inviteNearby(player, packet.targetId);
            }
        });
        // The packet is marked handled right away, before the queued work runs, so this flag does
        // not depend on the outcome of the PartyManager call.
        context.setPacketHandled(true);
    }
}

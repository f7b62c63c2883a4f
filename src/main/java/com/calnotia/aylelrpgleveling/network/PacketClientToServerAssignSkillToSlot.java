/*
 * Carries a client request to put a skill id into one of the player's skill slots. encode and
 * decode move the slot and id through the buffer. handle then applies the change on the server
 * work queue, after checking that a sender exists and the slot is in range.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerAssignSkillToSlot {

    private final int slot;
    private final String skillId;

    public PacketClientToServerAssignSkillToSlot(int slot, String skillId) {
        this.slot = slot;
        this.skillId = skillId;
    }

    public static void encode(PacketClientToServerAssignSkillToSlot packet, FriendlyByteBuf buffer) {
        // The slot travels as a single byte and decode reads it back signed, so a slot of 200
        // arrives as -56 and the 0 to 4 check in handle rejects it.
        buffer.writeByte(packet.slot);
        // A null id is written as an empty string, and decode turns an empty string back into
        // null, so clearing a slot survives the round trip; an id that really was empty is also
        // cleared.
        buffer.m_130070_(packet.skillId != null ? packet.skillId : "");
    }

    public static PacketClientToServerAssignSkillToSlot decode(FriendlyByteBuf buffer) {
        int slot = buffer.readByte();
        String skillId = buffer.m_130277_();
        return new PacketClientToServerAssignSkillToSlot(slot, skillId.isEmpty() ? null : skillId);
    }

    public static void handle(PacketClientToServerAssignSkillToSlot packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.setPacketHandled(true);
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // Slots de habilidade válidos: 0 a 4
            if (packet.slot < 0 || packet.slot >= 5) return;

            // If the player has no RPG data capability, the request is dropped without any effect.
            player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
                data.setSkillSlot(packet.slot, packet.skillId);
            });
        });
    }
}

/*
 * Sends five skill slot ids to the client, which stores each one in PlayerRPGClientDataCache by
 * slot index.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncSkillSlots {
    private final String[] slots;

    /**
     * The array must hold at least five entries, because encode reads indices 0 to 4.
     */
    public PacketServerToClientSyncSkillSlots(String[] slots) {
        this.slots = slots;
    }

    public static void encode(PacketServerToClientSyncSkillSlots packet, FriendlyByteBuf buf) {
        for (int i = 0; i < 5; i++) {
            // A null slot is written as an empty string, and decode turns an empty string back
            // into null. An empty id and an unset slot therefore look the same on the client.
            buf.m_130070_(packet.slots[i] != null ? packet.slots[i] : "");
        }
    }

    public static PacketServerToClientSyncSkillSlots decode(FriendlyByteBuf buf) {
        String[] slots = new String[5];
        for (int i = 0; i < 5; i++) {
            String s = buf.m_130277_();
            slots[i] = s.isEmpty() ? null : s;
        }
        return new PacketServerToClientSyncSkillSlots(slots);
    }

    public static void handle(PacketServerToClientSyncSkillSlots packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> handleClient(packet));
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(PacketServerToClientSyncSkillSlots packet) {
        for (int i = 0; i < 5; i++) {
            // Null entries are passed to the cache as well, so each of the five indices is set on
            // every sync.
            PlayerRPGClientDataCache.setSkillSlot(i, packet.slots[i]);
        }
    }
}

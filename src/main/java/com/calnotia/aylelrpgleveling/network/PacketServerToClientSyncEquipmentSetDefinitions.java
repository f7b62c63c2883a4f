/*
 * Sends the equipment set definitions to the client as one JSON string taken from
 * EquipmentSetBonusConfigLoader, which applies it again on the client's main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncEquipmentSetDefinitions {
    /**
     * The same limit of 1,048,576 (2^20) is used both when writing and when reading the string.
     */
    private static final int MAX_JSON_LENGTH = 1_048_576;
    private final String setsJson;

    public PacketServerToClientSyncEquipmentSetDefinitions(String setsJson) {
        // A null string becomes "{}", so encode and handle never see null.
        this.setsJson = setsJson == null ? "{}" : setsJson;
    }

    public static PacketServerToClientSyncEquipmentSetDefinitions fromConfig() {
        return new PacketServerToClientSyncEquipmentSetDefinitions(EquipmentSetBonusConfigLoader.toSyncString());
    }

    public static void encode(PacketServerToClientSyncEquipmentSetDefinitions packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.setsJson, MAX_JSON_LENGTH);
    }

    public static PacketServerToClientSyncEquipmentSetDefinitions decode(FriendlyByteBuf buf) {
        return new PacketServerToClientSyncEquipmentSetDefinitions(buf.m_130136_(MAX_JSON_LENGTH));
    }

    public static void handle(PacketServerToClientSyncEquipmentSetDefinitions packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> EquipmentSetBonusConfigLoader.applyFromSync(packet.setsJson));
        ctx.get().setPacketHandled(true);
    }
}

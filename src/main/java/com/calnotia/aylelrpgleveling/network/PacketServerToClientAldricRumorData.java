/*
 * Carries one top-customer entry from the server to a single player for display in
 * ItemBuyerScreen. The server calls send, which turns a possibly null registry entry into a packet
 * and sends it to that player only. The channel then runs encode, the client runs decode, and
 * handle defers applyOnClient to the client main thread. encode and decode must keep the same six
 * fields in the same order.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.gui.ItemBuyerScreen;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: Aldric's rumor data (top customer entry). */
public class PacketServerToClientAldricRumorData {

    private final byte kind;
    /**
     * False when the server had no entry to report; the name and detail are then empty and the
     * value zero.
     */
    private final boolean found;
    private final String playerName;
    private final String detail;
    private final long value;
    private final boolean self;

    public PacketServerToClientAldricRumorData(byte kind, boolean found, String playerName,
                                               String detail, long value, boolean self) {
        this.kind = kind;
        this.found = found;
        // Null names and details become empty strings, so encode never receives null.
        this.playerName = playerName == null ? "" : playerName;
        this.detail = detail == null ? "" : detail;
        this.value = value;
        this.self = self;
    }

    public static void encode(PacketServerToClientAldricRumorData p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeBoolean(p.found);
        buf.m_130072_(p.playerName, 64);
        buf.m_130072_(p.detail, 256);
        buf.m_130103_(p.value);
        buf.writeBoolean(p.self);
    }

    /**
     * Reads the fields in exactly the order encode wrote them, with the same 64 and 256 arguments;
     * a mismatch would shift every later field.
     */
    public static PacketServerToClientAldricRumorData decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        boolean found = buf.readBoolean();
        String playerName = buf.m_130136_(64);
        String detail = buf.m_130136_(256);
        long value = buf.m_130258_();
        boolean self = buf.readBoolean();
        return new PacketServerToClientAldricRumorData(kind, found, playerName, detail, value, self);
    }

    public static void handle(PacketServerToClientAldricRumorData p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> applyOnClient(p)));
        ctx.get().setPacketHandled(true);
    }

    private static void applyOnClient(PacketServerToClientAldricRumorData p) {
        if (Minecraft.m_91087_().f_91080_ instanceof ItemBuyerScreen screen) {
            screen.receiveRumorData(p.kind, p.found, p.playerName, p.detail, p.value, p.self);
        }
    }

    static void send(ServerPlayer player, byte kind, TopCustomersData.RegistryEntry top, boolean self) {
        PacketServerToClientAldricRumorData packet;
        // With no entry, found is false and the self argument is ignored, so the client gets the
        // kind with empty strings, 0 and false.
        if (top == null) {
            packet = new PacketServerToClientAldricRumorData(kind, false, "", "", 0L, false);
        } else {
            packet = new PacketServerToClientAldricRumorData(kind, true, top.playerName(),
                    top.detail(), top.value(), self);
        }
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}

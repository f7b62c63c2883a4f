/*
 * Sends an entity id and a tick count to the client, where handle queues
 * TauntMarkAboveHeadRenderer.receive with them on the main thread, only on the client dist.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.TauntMarkAboveHeadRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientTauntState {
    private final int entityId;
    private final int ticks;

    public PacketServerToClientTauntState(int entityId, int ticks) {
        this.entityId = entityId; this.ticks = ticks;
    }
    public static void encode(PacketServerToClientTauntState packet, FriendlyByteBuf buffer) {
        // A negative tick count is sent as 0; the id is written unchanged.
        buffer.m_130130_(packet.entityId); buffer.m_130130_(Math.max(0, packet.ticks));
    }
    public static PacketServerToClientTauntState decode(FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the id is read before the ticks, as encode wrote
        // them.
        return new PacketServerToClientTauntState(buffer.m_130242_(), buffer.m_130242_());
    }
    public static void handle(PacketServerToClientTauntState packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TauntMarkAboveHeadRenderer.receive(packet.entityId, packet.ticks)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries a target entity id, a mark count and a tick count to the client, where handle queues
 * ThiefThreadDaggerClientEffects.receiveMarks with them on the main thread, only on the client
 * dist, and marks the packet handled at once.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.ThiefThreadDaggerClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientThiefThreadMarks {
    private final int targetId;
    private final int count;
    private final int ticks;

    public PacketServerToClientThiefThreadMarks(int targetId, int count, int ticks) {
        this.targetId = targetId;
        this.count = count;
        this.ticks = ticks;
    }

    public static void encode(PacketServerToClientThiefThreadMarks packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.targetId);
        // A count or tick value below 0 is sent as 0; the target id is written unchanged.
        buffer.m_130130_(Math.max(0, packet.count));
        buffer.m_130130_(Math.max(0, packet.ticks));
    }

    public static PacketServerToClientThiefThreadMarks decode(FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the three values are read as target, count, ticks,
        // in the order encode wrote them.
        return new PacketServerToClientThiefThreadMarks(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(PacketServerToClientThiefThreadMarks packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ThiefThreadDaggerClientEffects.receiveMarks(packet.targetId, packet.count, packet.ticks)));
        ctx.get().setPacketHandled(true);
    }
}

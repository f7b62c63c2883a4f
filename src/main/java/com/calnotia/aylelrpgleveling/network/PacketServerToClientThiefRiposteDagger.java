/*
 * Carries a thief entity id and a target entity id to the client, where handle queues
 * ThiefThreadDaggerClientEffects.receiveRiposte with both on the main thread, only on the client
 * dist, and marks the packet handled at once.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.ThiefThreadDaggerClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientThiefRiposteDagger {
    private final int thiefId;
    private final int targetId;

    public PacketServerToClientThiefRiposteDagger(int thiefId, int targetId) {
        this.thiefId = thiefId;
        this.targetId = targetId;
    }

    public static void encode(PacketServerToClientThiefRiposteDagger packet, FriendlyByteBuf buffer) {
        // The thief id goes first; decode depends on this order.
        buffer.m_130130_(packet.thiefId);
        buffer.m_130130_(packet.targetId);
    }

    public static PacketServerToClientThiefRiposteDagger decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation reads the thief id before the target id, matching
        // encode.
        return new PacketServerToClientThiefRiposteDagger(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(PacketServerToClientThiefRiposteDagger packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ThiefThreadDaggerClientEffects.receiveRiposte(packet.thiefId, packet.targetId)));
        ctx.get().setPacketHandled(true);
    }
}

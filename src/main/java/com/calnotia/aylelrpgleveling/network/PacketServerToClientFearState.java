/*
 * Tells a client to show the fear skull above an entity for a number of ticks. encode clamps a
 * negative duration to zero, and decode reads the id and duration back unchanged in the same
 * order. handle forwards them to FearSkullAboveHeadRenderer.receive on the client main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.FearSkullAboveHeadRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : affiche le crâne de peur au-dessus de l'entité pendant la durée donnée.
 * Cf. {@link FearSkullAboveHeadRenderer}.
 */
public class PacketServerToClientFearState {
    private final int entityId;
    private final int ticks;

    public PacketServerToClientFearState(int entityId, int ticks) {
        this.entityId = entityId;
        this.ticks = ticks;
    }

    public static void encode(PacketServerToClientFearState packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130130_(Math.max(0, packet.ticks));
    }

    public static PacketServerToClientFearState decode(FriendlyByteBuf buf) {
        return new PacketServerToClientFearState(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PacketServerToClientFearState packet, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means the renderer call runs only on the physical client, so the
        // client-only renderer class is not loaded on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FearSkullAboveHeadRenderer.receive(packet.entityId, packet.ticks)));
        ctx.get().setPacketHandled(true);
    }
}

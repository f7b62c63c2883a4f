/*
 * Tells a client to show music notes above a charmed entity for a number of ticks. encode writes
 * the entity id and the duration, clamping a negative duration to zero, and decode reads them back
 * in the same order. handle forwards them to CharmNotesAboveHeadRenderer.receive on the client
 * main thread, on the client side only.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.CharmNotesAboveHeadRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : affiche les notes de musique au-dessus de la tete de l'entite charmee pendant la duree donnee,
 * via {@link CharmNotesAboveHeadRenderer}.
 */
public class PacketServerToClientCharmState {
    private final int entityId;
    private final int ticks;

    public PacketServerToClientCharmState(int entityId, int ticks) {
        this.entityId = entityId;
        this.ticks = ticks;
    }

    public static void encode(PacketServerToClientCharmState packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        // A duration of -5 is sent as 0; there is no upper cap on either side.
        buf.m_130130_(Math.max(0, packet.ticks));
    }

    public static PacketServerToClientCharmState decode(FriendlyByteBuf buf) {
        return new PacketServerToClientCharmState(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PacketServerToClientCharmState packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CharmNotesAboveHeadRenderer.receive(packet.entityId, packet.ticks)));
        ctx.get().setPacketHandled(true);
    }
}

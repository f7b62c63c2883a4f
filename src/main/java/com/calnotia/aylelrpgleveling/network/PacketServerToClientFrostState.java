/*
 * Tells a client to draw frost crystals above an entity, with a stack count, the ticks left on
 * those stacks and the ticks left frozen. encode clamps each count to at least zero, and decode
 * reads the four values in the same order. handle passes them to
 * FrostCrystalsAboveHeadRenderer.receive on the client main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.FrostCrystalsAboveHeadRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : effet givre au-dessus de la tête de l'entité (nombre de cumuls, durée des cumuls et durée du
 * gel).
 */
public class PacketServerToClientFrostState {
    private final int entityId;
    private final int stacks;
    private final int stackTicks;
    private final int frozenTicks;

    public PacketServerToClientFrostState(int entityId, int stacks, int stackTicks, int frozenTicks) {
        this.entityId = entityId;
        this.stacks = stacks;
        this.stackTicks = stackTicks;
        this.frozenTicks = frozenTicks;
    }

    public static void encode(PacketServerToClientFrostState packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        // Each of the three values is clamped separately, so stacks -1, stackTicks 40 and
        // frozenTicks -3 go out as 0, 40 and 0; the entity id is not clamped.
        buf.m_130130_(Math.max(0, packet.stacks));
        buf.m_130130_(Math.max(0, packet.stackTicks));
        buf.m_130130_(Math.max(0, packet.frozenTicks));
    }

    public static PacketServerToClientFrostState decode(FriendlyByteBuf buf) {
        return new PacketServerToClientFrostState(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * setPacketHandled is called at once, while the render update itself waits for the main
     * thread.
     */
    public static void handle(PacketServerToClientFrostState packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FrostCrystalsAboveHeadRenderer.receive(packet.entityId, packet.stacks, packet.stackTicks, packet.frozenTicks)));
        ctx.get().setPacketHandled(true);
    }
}

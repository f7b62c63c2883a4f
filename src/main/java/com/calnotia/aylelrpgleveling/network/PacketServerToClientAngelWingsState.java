/*
 * Tells clients to show angel wings on an entity, identified by its network id, with a style and a
 * duration in ticks. encode clamps negative durations to zero and decode caps them at MAX_TICKS.
 * handle passes the three values to AngelWingsClientState.show on the client main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.AngelWingsClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: shows angel wings on an entity with the given style for a number of ticks
 * (capped on decode).
 */
public class PacketServerToClientAngelWingsState {
    /**
     * Ten minutes at 20 ticks per second: 20 * 60 * 10 = 12000 ticks.
     */
    private static final int MAX_TICKS = 20 * 60 * 10;

    private final int entityId;
    /** Wing style index. */
    private final int style;
    private final int ticks;

    public PacketServerToClientAngelWingsState(int entityId, int style, int ticks) {
        this.entityId = entityId;
        this.style = style;
        this.ticks = ticks;
    }

    public static void encode(PacketServerToClientAngelWingsState packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        // Only the low byte of style is written, and decode reads it back as a signed byte, so
        // style 200 arrives as -56.
        buf.writeByte(packet.style);
        buf.m_130130_(Math.max(0, packet.ticks));
    }

    public static PacketServerToClientAngelWingsState decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        int style = buf.readByte();
        // A sent value of 20000 becomes 12000; there is no lower clamp on this side.
        int ticks = Math.min(MAX_TICKS, buf.m_130242_());
        return new PacketServerToClientAngelWingsState(entityId, style, ticks);
    }

    public static void handle(PacketServerToClientAngelWingsState packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelWingsClientState.show(packet.entityId, packet.style, packet.ticks)));
        ctx.get().setPacketHandled(true);
    }
}

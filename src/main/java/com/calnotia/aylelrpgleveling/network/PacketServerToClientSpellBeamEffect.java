/*
 * Carries a spell beam from a caster entity to a target entity, with its colour and duration, to
 * clients. On the client side only, handle passes all four values to
 * SpellBeamEffectRenderer.onBeamPacket. decode reads the fields in exactly encode's order of
 * caster, target, colour, duration, so reordering either side corrupts every field after the
 * change.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.SpellBeamEffectRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -&gt; Client: beam render data for tracking clients.
 */
public class PacketServerToClientSpellBeamEffect {

    private final int casterEntityId;
    private final int targetEntityId;
    /**
     * A packed RGB colour, written as a fixed-width int so that any 32-bit value arrives
     * unchanged.
     */
    private final int colorRgb;
    /**
     * How long the beam lasts in ticks, passed to the renderer as is.
     */
    private final int durationTicks;

    public PacketServerToClientSpellBeamEffect(int casterEntityId, int targetEntityId, int colorRgb, int durationTicks) {
        this.casterEntityId = casterEntityId;
        this.targetEntityId = targetEntityId;
        this.colorRgb = colorRgb;
        this.durationTicks = durationTicks;
    }

    public static void encode(PacketServerToClientSpellBeamEffect msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.casterEntityId);
        buf.m_130130_(msg.targetEntityId);
        // The colour alone uses writeInt, so decode must read it with readInt at this same third
        // position.
        buf.writeInt(msg.colorRgb);
        buf.m_130130_(msg.durationTicks);
    }

    public static PacketServerToClientSpellBeamEffect decode(FriendlyByteBuf buf) {
        return new PacketServerToClientSpellBeamEffect(
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readInt(),
                buf.m_130242_()
        );
    }

    public static void handle(PacketServerToClientSpellBeamEffect msg, Supplier<NetworkEvent.Context> ctx) {
        // The renderer call is wrapped so it runs only on the client, after being queued onto the
        // main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                SpellBeamEffectRenderer.onBeamPacket(
                        msg.casterEntityId,
                        msg.targetEntityId,
                        msg.colorRgb,
                        msg.durationTicks
                )));
        ctx.get().setPacketHandled(true);
    }
}

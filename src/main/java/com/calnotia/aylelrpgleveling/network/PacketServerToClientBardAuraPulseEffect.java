/*
 * Tells a client to play the bard's aura pulse around the bard and the allies it healed, all given
 * as entity network ids. encode writes the bard id, a count and at most MAX_HEALED healed ids, and
 * decode rebuilds the array within the same bound. handle passes both to
 * BardAuraPulseEffectRenderer.receive on the client main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.BardAuraPulseEffectRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : effet d'impulsion d'aura autour du barde et des allies soignes (liste bornee).
 */
public class PacketServerToClientBardAuraPulseEffect {
    private static final int MAX_HEALED = 64;
    private final int bardId;
    private final int[] healedIds;

    /**
     * The array is stored as given, not copied, and must not be null because encode reads its
     * length.
     */
    public PacketServerToClientBardAuraPulseEffect(int bardId, int[] healedIds) {
        this.bardId = bardId;
        this.healedIds = healedIds;
    }

    public static void encode(PacketServerToClientBardAuraPulseEffect packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.bardId);
        // With 70 healed ids, only the first 64 are sent and the count says 64, so the last six
        // are dropped.
        int count = Math.min(packet.healedIds.length, MAX_HEALED);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.m_130130_(packet.healedIds[i]);
        }
    }

    public static PacketServerToClientBardAuraPulseEffect decode(FriendlyByteBuf buf) {
        int bardId = buf.m_130242_();
        // The count is clamped to 0..64 before sizing the array, so a negative or huge count
        // cannot allocate more than that; an empty list gives a zero-length array.
        int count = Math.max(0, Math.min(buf.m_130242_(), MAX_HEALED));
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buf.m_130242_();
        }
        return new PacketServerToClientBardAuraPulseEffect(bardId, ids);
    }

    public static void handle(PacketServerToClientBardAuraPulseEffect packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BardAuraPulseEffectRenderer.receive(packet.bardId, packet.healedIds)));
        ctx.get().setPacketHandled(true);
    }
}

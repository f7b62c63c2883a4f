package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.MageEauDefensiveWaveParticleAnimator;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : vague defensive du mage d'eau, partant de la position du mage jusqu'au rayon donne.
 */
public class PacketServerToClientMageEauDefensiveWaveEffect {

    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public PacketServerToClientMageEauDefensiveWaveEffect(double x, double y, double z, float radius) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public static void encode(PacketServerToClientMageEauDefensiveWaveEffect packet, FriendlyByteBuf buf) {
        // Decode must read the same four values in the same order.
        buf.writeDouble(packet.x);
        buf.writeDouble(packet.y);
        buf.writeDouble(packet.z);
        buf.writeFloat(packet.radius);
    }

    public static PacketServerToClientMageEauDefensiveWaveEffect decode(FriendlyByteBuf buf) {
        return new PacketServerToClientMageEauDefensiveWaveEffect(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }

    public static void handle(PacketServerToClientMageEauDefensiveWaveEffect packet, Supplier<NetworkEvent.Context> ctx) {
        // The animator only runs on the client side, on the main thread through enqueueWork.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MageEauDefensiveWaveParticleAnimator.start(packet.x, packet.y, packet.z, packet.radius)));
        ctx.get().setPacketHandled(true);
    }
}

package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.ShieldBurstEffectRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : eclatement d'un bouclier de barde (Muse) a une position, avec son rayon.
 */
public class PacketServerToClientShieldBurstEffect {

    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public PacketServerToClientShieldBurstEffect(double x, double y, double z, float radius) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public static void encode(PacketServerToClientShieldBurstEffect packet, FriendlyByteBuf buf) {
        // Decode must read the same four values in the same order.
        buf.writeDouble(packet.x);
        buf.writeDouble(packet.y);
        buf.writeDouble(packet.z);
        buf.writeFloat(packet.radius);
    }

    public static PacketServerToClientShieldBurstEffect decode(FriendlyByteBuf buf) {
        return new PacketServerToClientShieldBurstEffect(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }

    public static void handle(PacketServerToClientShieldBurstEffect packet, Supplier<NetworkEvent.Context> ctx) {
        // The renderer only runs on the client side, on the main thread through enqueueWork.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ShieldBurstEffectRenderer.receive(packet.x, packet.y, packet.z, packet.radius)));
        ctx.get().setPacketHandled(true);
    }
}

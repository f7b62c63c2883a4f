/*
 * Tells a client to show the Angelic Protection wing particles on one entity, identified only by
 * its network id. encode and decode move that single id, and handle queues the work for the main
 * thread. The particle spawner is called only when running on the client side.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.AngelicProtectionWingsParticleSpawner;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: spawn angel-wings particles around the entity with the given id (Angelic Protection).
 */
public class PacketServerToClientPaladinAngelicProtectionEffect {

    private final int entityId;

    public PacketServerToClientPaladinAngelicProtectionEffect(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(PacketServerToClientPaladinAngelicProtectionEffect msg, FriendlyByteBuf buf) {
        // decode must use the matching read call, or the id is misread.
        buf.m_130130_(msg.entityId);
    }

    public static PacketServerToClientPaladinAngelicProtectionEffect decode(FriendlyByteBuf buf) {
        return new PacketServerToClientPaladinAngelicProtectionEffect(buf.m_130242_());
    }

    public static void handle(PacketServerToClientPaladinAngelicProtectionEffect msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor.unsafeRunWhenOn takes a supplier of a runnable, which is why there are two
        // lambdas. The inner call is reached only on Dist.CLIENT, so a server never touches the
        // client spawner.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                AngelicProtectionWingsParticleSpawner.spawn(msg.entityId)));
        ctx.get().setPacketHandled(true);
    }
}

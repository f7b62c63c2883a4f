/*
 * Sends a client a floating damage number for a training dummy: the entity id, the amount as a
 * float and a type byte. encode and decode keep that order with no clamping. handle passes the
 * values to TrainingDummyRenderer.receiveDamageNumber on the client main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.TrainingDummyRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientDummyDamageNumber {
    /**
     * Values for the type byte; decode passes on whatever byte arrives without checking it against
     * these four.
     */
    public static final byte TYPE_PHYSICAL = 0;
    public static final byte TYPE_MAGIC = 1;
    public static final byte TYPE_CRIT = 2;
    public static final byte TYPE_ALTERATION = 3;

    private final int entityId;
    private final float amount;
    private final byte type;

    public PacketServerToClientDummyDamageNumber(int entityId, float amount, byte type) {
        this.entityId = entityId;
        this.amount = amount;
        this.type = type;
    }

    public static void encode(PacketServerToClientDummyDamageNumber p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeFloat(p.amount);
        buf.writeByte(p.type);
    }

    public static PacketServerToClientDummyDamageNumber decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the id, amount and type are read in the order
        // encode wrote them.
        return new PacketServerToClientDummyDamageNumber(buf.m_130242_(), buf.readFloat(), buf.readByte());
    }

    public static void handle(PacketServerToClientDummyDamageNumber p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TrainingDummyRenderer.receiveDamageNumber(p.entityId, p.amount, p.type)));
        ctx.get().setPacketHandled(true);
    }
}

package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.renderer.CombatFloatingTextAboveHeadRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Serveur -> clients qui suivent l'entité et l'entité elle-même : affiche un court texte flottant au-dessus de sa tête
 * (esquive, hors de portée, blocage, parade, critique, démoralisé).
 *
 * <p>On utilise {@link PacketDistributor#TRACKING_ENTITY_AND_SELF} pour que le paquet atteigne aussi le joueur
 * lui-même.
 */
public class PacketServerToClientCombatFloatingText {
    /**
     * These values are the bytes sent to the renderer. Renumbering one changes what every existing
     * sender displays on the client.
     */
    public static final byte KIND_DODGE_ALLY = 0;
    public static final byte KIND_DODGE_OTHER = 1;
    public static final byte KIND_OUT_OF_REACH = 2;
    public static final byte KIND_PERFECT_BLOCK_ALLY = 3;
    public static final byte KIND_PERFECT_BLOCK_OTHER = 4;
    public static final byte KIND_BLOCK = 5;
    public static final byte KIND_CRIT_ON_ALLY = 6;
    public static final byte KIND_CRIT_ON_OTHER = 7;
    public static final byte KIND_BLOCK_OTHER = 8;
    public static final byte KIND_PARRY = 9;
    public static final byte KIND_DEMORALIZED = 10;

    private final int entityId;
    private final byte kind;

    public PacketServerToClientCombatFloatingText(int entityId, byte kind) {
        this.entityId = entityId;
        this.kind = kind;
    }

    /** Côté serveur : envoie le texte au-dessus de l'entité ; sans effet si l'entité est nulle ou côté client. */
    public static void sendAbove(LivingEntity entity, byte kind) {
        // The null check must come first, because the second condition dereferences entity.
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PacketServerToClientCombatFloatingText(entity.m_19879_(), kind));
    }

    public static void encode(PacketServerToClientCombatFloatingText p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeByte(p.kind);
    }

    public static PacketServerToClientCombatFloatingText decode(FriendlyByteBuf buf) {
        // The entity id is read before the kind, the same order encode writes them.
        return new PacketServerToClientCombatFloatingText(buf.m_130242_(), buf.readByte());
    }

    /**
     * The work is queued onto the main thread and skipped entirely on a dedicated server.
     */
    public static void handle(PacketServerToClientCombatFloatingText p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CombatFloatingTextAboveHeadRenderer.receive(p.entityId, p.kind)));
        ctx.get().setPacketHandled(true);
    }
}

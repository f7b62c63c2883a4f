/*
 * Asks the server to cast an active skill by its id. The handler runs on the server work queue and
 * resolves the sender's active class card. It takes the card's tier from the equipped card stack,
 * then starts a cast only when an active skill with exactly that id is among that tier's skills.
 * Any missing piece along the way (sender, active class, registered card or matching skill) ends
 * the request with no reply.
 */
package com.calnotia.aylelrpgleveling.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerRequestCastSkill {

    private final String skillId;

    public PacketClientToServerRequestCastSkill(String skillId) {
        this.skillId = skillId;
    }

    public static void encode(PacketClientToServerRequestCastSkill packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.skillId);
    }

    public static PacketClientToServerRequestCastSkill decode(FriendlyByteBuf buffer) {
        return new PacketClientToServerRequestCastSkill(buffer.m_130277_());
    }

    public static void handle(PacketClientToServerRequestCastSkill packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.setPacketHandled(true);
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            player.getCapability(com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
                String activeCardId = data.getActiveClassId();
                // A player with no active class id cannot cast anything, so the request stops
                // here.
                if (activeCardId == null) return;

                com.calnotia.aylelrpgleveling.api.card.IClassCard card = com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry.get(activeCardId);
                if (card == null) return;

                net.minecraft.world.item.ItemStack equippedStack = data.getEquippedCardStack();
                // When the equipped stack satisfies m_41619_, the tier falls back to 1; otherwise
                // it comes from the level stored on the card item.
                int cardLevel = equippedStack.m_41619_() ? 1 : com.calnotia.aylelrpgleveling.item.ClassCardItem.getCardLevel(equippedStack);

                // Procura a habilidade ativa entre as disponíveis no tier atual da carta
                java.util.List<com.calnotia.aylelrpgleveling.classes.api.IClassSkill> skills = card.getSkillsForTier(cardLevel);
                
                // Only skills that are IActiveSkill instances are considered, and the first one
                // whose id equals the requested id is used. A non-active skill with a matching id,
                // or an id absent from this tier's list, does nothing.
                skills.stream()
                        .filter(com.calnotia.aylelrpgleveling.classes.api.IActiveSkill.class::isInstance)
                        .map(com.calnotia.aylelrpgleveling.classes.api.IActiveSkill.class::cast)
                        .filter(s -> s.getId().equals(packet.skillId))
                        .findFirst()
                        .ifPresent(activeSkill -> {
                            // tryStartCast receives the player and the resolved skill object
                            // rather than the raw id from the packet.
                            com.calnotia.aylelrpgleveling.classes.handler.ActiveSkillCastManager.tryStartCast(player, activeSkill);
                        });
            });
        });
    }
}

/*
 * Switches a player's active class using class card items stored in a single slot of the player's
 * RPG capability. On equip, the code keeps one card from the stack and loads that class's saved
 * level, XP and spent stats into the active fields. It then clears the skill slots, reapplies
 * attribute modifiers and syncs to the client. Equipping is free for the first card ever and for
 * re-equipping the last unequipped class; any other switch consumes a class change scroll.
 * saveCurrentClassToMap must run before applyClassToPlayer overwrites the active fields, or the
 * old class's progress is lost.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataImpl;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncClassProgression;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncEquippedCard;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncSkillSlots;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

public class PlayerClassChangeHandler {

    /**
     * Returns true when the card's class is active afterwards, including when it already was.
     * Returns false for a stack that is not a class card, when no scroll is found, or when the
     * player has no capability.
     */
    public static boolean onCardEquipped(ServerPlayer player, ItemStack cardStack) {
        IClassCard card = ClassCardItem.getClassCard(cardStack);
        if (card == null) return false;

        int cardLevel = ClassCardItem.getCardLevel(cardStack);
        String newClassId = card.getCardId();

        // A one-element array lets the lambda passed to ifPresent write the result.
        final boolean[] success = {false};

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {

            String currentClassId = data.getActiveClassId();

            // Same class with a card already in the slot: nothing is consumed or changed.
            if (newClassId.equals(currentClassId) && !data.getEquippedCardStack().m_41619_()) {
                // Classe déjà active et carte déjà dans le slot
                success[0] = true;

            } else {
                // The first equip is detected by an empty class levels map. Data that is not a
                // PlayerRPGDataImpl never counts as first.
                boolean isFirstEver = data instanceof PlayerRPGDataImpl impl
                        && impl.getClassLevelsMap().isEmpty();

                if (isFirstEver) {
                    // Première carte équipée à vie : gratuite
                    ItemStack toStore = cardStack.m_255036_(1);
                    // The single card is copied out before the source stack shrinks, so the stored
                    // copy keeps a count of 1.
                    cardStack.m_41774_(1);
                    data.setEquippedCardStack(toStore);
                    player.f_36095_.m_38946_();
                    applyClassToPlayer(player, data, card, cardLevel, newClassId);
                    // Runs after applyClassToPlayer, so it saves the newly loaded class values.
                    // For example, a class with no stored level is saved at level 1. This makes
                    // the map non-empty, so later equips are no longer free.
                    saveCurrentClassToMap(data);

                    player.m_213846_(Component.m_237115_("aylelrpgleveling.class.first_equip_warning")
                            .m_130940_(ChatFormatting.GOLD));
                    success[0] = true;

                } else {
                    // Le joueur a une classe active (ou a été désarmé auparavant)
                    String lastUnequipped = data.getLastUnequippedClassId();
                    // Free only when no class is active and the card matches the one last
                    // unequipped.
                    boolean isUndoUnequip = (currentClassId == null || currentClassId.isEmpty())
                            && newClassId.equals(lastUnequipped);

                    if (isUndoUnequip) {
                        // Rééquipement de la dernière classe déséquipée : gratuit
                        ItemStack toStore = cardStack.m_255036_(1);
                        cardStack.m_41774_(1);
                        data.setEquippedCardStack(toStore);
                        player.f_36095_.m_38946_();
                        applyClassToPlayer(player, data, card, cardLevel, newClassId);
                        // Clears the memory, so the free re-equip applies only once per unequip.
                        data.setLastUnequippedClassId(null);
                        success[0] = true;

                    } else {
                        // Vrai changement de classe : scroll requis.
                        // Couvre aussi le déséquipage puis l'équipage d'une carte différente.
                        ItemStack scroll = findScrollInInventory(player);
                        if (scroll.m_41619_()) {
                            player.m_213846_(Component.m_237115_("aylelrpgleveling.class.no_scroll")
                                    .m_130940_(ChatFormatting.RED));
                            success[0] = false;
                        } else {
                            // The scroll is consumed first. The old class is then saved while its
                            // values are still active, and its card is returned before the slot is
                            // overwritten by the new card.
                            scroll.m_41774_(1);
                            saveCurrentClassToMap(data);
                            returnEquippedCardToInventory(player, data);

                            ItemStack toStore = cardStack.m_255036_(1);
                            cardStack.m_41774_(1);
                            data.setEquippedCardStack(toStore);
                            player.f_36095_.m_38946_();
                            applyClassToPlayer(player, data, card, cardLevel, newClassId);

                            player.m_213846_(Component.m_237110_("aylelrpgleveling.class.changed",
                                            Component.m_237115_(card.getTranslationKey())
                                                    .m_130940_(card.getRarity().getColor()))
                                    .m_130940_(ChatFormatting.GREEN));
                            success[0] = true;
                        }
                    }
                }
            }
        });

        return success[0];
    }

    /**
     * Does nothing when no class is active. Otherwise it saves the class, returns its card, and
     * resets the active fields to level 1 with 0 XP and no spent stats.
     */
    public static void onCardUnequipped(ServerPlayer player) {
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {

            String classId = data.getActiveClassId();
            if (classId == null || classId.isEmpty()) return;

            player.m_213846_(Component.m_237115_("aylelrpgleveling.class.unequipped_warning")
                    .m_130940_(ChatFormatting.YELLOW));

            // Saving must happen before the resets below, or the class would be stored at level 1.
            saveCurrentClassToMap(data);
            returnEquippedCardToInventory(player, data);

            data.setLevel(1);
            data.setCurrentXP(0L);
            for (MajorStatType stat : MajorStatType.values()) {
                data.setSpentStat(stat, 0);
            }
            data.setActiveClassId(null);
            // This id is the one onCardEquipped compares to allow a free re-equip.
            data.setLastUnequippedClassId(classId); // mémorise pour un rééquipement gratuit
            data.clearAllSkillSlots();

            // Réinitialiser les barres de compétences côté client pour effacer les anciennes icônes
            String[] emptySlots = new String[5];
            CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncSkillSlots(emptySlots));

            PlayerStatPointSpender.applyAttributeModifiers(player, data);
            syncClassProgressionToClient(player);
            PlayerRPGLevelManager.syncPlayerDataToClient(player);
            syncEquippedCardToClient(player);
            // The new class is null because the player is left with no class.
            MinecraftForge.EVENT_BUS.post(
                    new CalnotiaPlayerClassChangedEvent(
                            player, classId, null));
        });
    }

    /**
     * Retourne la carte de classe actuellement équipée dans data vers l'inventaire du joueur.
     * Si l'inventaire est plein, la carte tombe au sol. Ne fait rien si le slot est vide.
     */
    private static void returnEquippedCardToInventory(ServerPlayer player, PlayerRPGData data) {
        ItemStack equipped = data.getEquippedCardStack();
        if (equipped.m_41619_()) return;
        // A copy is handed back so the stack stored in the slot is not the one given to the
        // inventory.
        ItemStack toReturn = equipped.m_41777_();
        // If add cannot place the whole stack, what is left is dropped at the player's position.
        if (!player.m_150109_().m_36054_(toReturn)) {
            player.m_36176_(toReturn, false);
        }
        data.setEquippedCardStack(ItemStack.f_41583_);
        player.f_36095_.m_38946_();
    }

    /**
     * Overwrites the active level, XP and spent stats with the values stored for classId.
     * previousClassId is read first so the change event can name the old class.
     */
    private static void applyClassToPlayer(ServerPlayer player, PlayerRPGData data,
                                           IClassCard card, int cardLevel, String classId) {
        String previousClassId = data.getActiveClassId();
        // Niveau minimum 1, même pour une classe jamais jouée
        data.setLevel(Math.max(1, data.getClassLevel(classId)));
        data.setCurrentXP(data.getClassXP(classId));

        for (MajorStatType stat : MajorStatType.values()) {
            data.setSpentStat(stat, data.getClassSpentStat(classId, stat));
        }
        data.setActiveClassId(classId);
        data.clearAllSkillSlots(); // vide les raccourcis de la classe précédente

        // Réinitialiser les barres de compétences côté client pour effacer les anciennes icônes
        String[] emptySlots = new String[5];
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientSyncSkillSlots(emptySlots));

        PlayerStatPointSpender.applyAttributeModifiers(player, data);
        syncClassProgressionToClient(player);
        PlayerRPGLevelManager.syncPlayerDataToClient(player);
        syncEquippedCardToClient(player);

        // Notifie les autres mods uniquement si la classe a réellement changé
        if (!Objects.equals(previousClassId, classId)) {
            MinecraftForge.EVENT_BUS.post(
                    new CalnotiaPlayerClassChangedEvent(
                            player, previousClassId, classId));
        }
    }

    /**
     * Copies the active level, XP and spent stats into the per-class storage. Does nothing when no
     * class is active.
     */
    private static void saveCurrentClassToMap(PlayerRPGData data) {
        String classId = data.getActiveClassId();
        if (classId == null || classId.isEmpty()) return;
        data.setClassLevel(classId, data.getLevel());
        data.setClassXP(classId, data.getCurrentXP());
        for (MajorStatType stat : MajorStatType.values()) {
            data.setClassSpentStat(classId, stat, data.getSpentStat(stat));
        }
    }

    private static ItemStack findScrollInInventory(ServerPlayer player) {
        // Scans the main inventory list and returns the first stack of the scroll item. Shrinking
        // that live stack removes the scroll from the inventory.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() == ModItems.CLASS_CHANGE_SCROLL.get()) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    public static void syncClassProgressionToClient(ServerPlayer player) {
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            // Only PlayerRPGDataImpl exposes the per-class maps. For other implementations no
            // packet is sent.
            if (data instanceof PlayerRPGDataImpl impl) {
                CalnotiaRPGNetworkChannel.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new PacketServerToClientSyncClassProgression(
                                impl.getActiveClassId(),
                                impl.getClassLevelsMap(),
                                impl.getClassXPMapRaw(),
                                impl.getClassAvailablePointsMap(),
                                impl.getClassSpentStatsMap()
                        )
                );
            }
        });
    }

    public static void syncEquippedCardToClient(ServerPlayer player) {
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            // Sends the stored card stack, which is empty after an unequip, so the client's slot
            // display matches the server.
            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncEquippedCard(data.getEquippedCardStack())
            );
        });
    }
}

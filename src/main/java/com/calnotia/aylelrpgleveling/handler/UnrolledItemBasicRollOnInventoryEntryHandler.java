package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.enchantment.EnchantmentCountLimitRules;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Roule les stats RPG basiques des qu'un item non roule mais eligible entre dans l'inventaire.
 *
 * Points d'entree couverts :
 * - Ramassage : EntityItemPickupEvent
 * - Fermeture d'un container : PlayerContainerEvent.Close → rescanne tout l'inventaire + armure
 * - Equipement change (armure, main principale/secondaire) : LivingEquipmentChangeEvent
 * - Connexion du joueur : PlayerLoggedInEvent → rescanne tout l'inventaire + armure
 */
@Mod.EventBusSubscriber
public class UnrolledItemBasicRollOnInventoryEntryHandler {

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        // The stack is rolled in place on the ground item before it is merged into the inventory.
        rollIfEligible(event.getItem().m_32055_());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        rollWholeInventory(player);
    }

    /**
     * HIGHEST priority rolls the new item before lower-priority listeners of this event read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        rollIfEligible(event.getTo());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        rollWholeInventory(player);
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private static void rollWholeInventory(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        // Every slot index of the player inventory container is visited, empty slots included;
        // rollIfEligible skips those.
        for (int i = 0; i < inv.m_6643_(); i++) {
            rollIfEligible(inv.m_8020_(i));
        }
    }

    private static void rollIfEligible(ItemStack stack) {
        if (stack.m_41619_()) return;
        // Normalisations appliquees a tout item, roule ou non.
        RPGItemStatRoller.clearRedundantSellValueOnStackable(stack);
        ClassCardItem.normalizeCardLevel(stack);
        EnchantmentCountLimitRules.trimToLimit(stack);
        RPGItemStatRoller.backfillSellValueRangeIfMissing(stack);

        // Item deja roule : jamais re-roule, seulement mis a jour (scaling deux mains, fourchettes
        // de stats, bloc, penalite des mods externes).
        if (RPGItemNBTHelper.hasRPGStats(stack)) {
            RPGItemStatRoller.applyTwoHandedScalingIfNeeded(stack);
            RPGItemStatRoller.backfillRollRangesIfMissing(stack);
            RPGItemStatRoller.backfillBlockIfMissing(stack);
            RPGItemStatRoller.applyExternalModPenaltyIfNeeded(stack);
            return;
        }
        // Non-eligible items still receive the normalisations above but never get stats.
        if (!isEligibleForInventoryEntryRoll(stack)) return;
        RPGItemStatRoller.rollBasicStatsIfMissing(stack);
    }

    /**
     * Critere d'eligibilite : item CalnotiaRPGLeveling OU item du namespace "minecraft" OU item d'un
     * autre mod ayant une fiche [BASIQUE] ou une rarete fixe en config.
     */
    public static boolean isEligibleForInventoryEntryRoll(ItemStack stack) {
        boolean isCustom = stack.m_41720_() instanceof RPGConfiguredItem;
        boolean isVanilla = "minecraft".equals(
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_());
        // The config lookup only runs for items that are neither this mod's nor in the minecraft
        // namespace.
        boolean satelliteBasicFiche = !isCustom && !isVanilla && hasBasicFiche(stack);
        return isCustom || isVanilla || satelliteBasicFiche;
    }

    private static boolean hasBasicFiche(ItemStack stack) {
        // With no nominative config id the item has no fiche and is not eligible through this
        // path.
        String configId = RPGItemClassifier.getNominativeConfigId(stack);
        return configId != null && (ItemStatsConfigLoader.hasRarityBlock(configId, MobRarity.BASIQUE)
                || RPGItemStatRoller.hasFixedRarityBlock(configId));
    }
}

package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponWeightClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Posture d'arme : recalcule la vitesse d'attaque du joueur quand sa main principale ou
 * secondaire change pour des objets sans stats RPG, et détermine la posture
 * (deux mains, une main, une main + bouclier, double arme) selon le contenu des mains.
 */
@Mod.EventBusSubscriber
public class PlayerWeaponPostureAttackSpeedHandler {

    /** UUID stable du modificateur de posture. */
    public static final UUID POSTURE_MODIFIER_UUID = UUID.fromString("a7c1e5d2-4b8f-4e3a-9d61-2f0c8b5e7a13");

    /**
     * LOW priority runs this after normal-priority subscribers, such as PlayerRPGItemEquipHandler,
     * for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        EquipmentSlot slot = event.getSlot();
        // Armour slot changes never touch attack speed here.
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;

        // Les objets RPG sont déjà traités par PlayerRPGItemEquipHandler.
        if (RPGItemNBTHelper.hasRPGStats(event.getFrom()) || RPGItemNBTHelper.hasRPGStats(event.getTo()))
            return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data ->
                PlayerStatPointSpender.refreshAttackSpeed(player, data));
    }

    /**
     * Détermine la posture d'arme étant donné le contenu de la main
     * (mainHand) et de la main libre (offHand).
     *
     * @return une des clés {@code weapon_posture} : {@code two_handed}, {@code one_handed},
     *         {@code one_handed_with_shield} ou {@code dual_wield}.
     */
    public static String resolvePosture(ItemStack mainHand, ItemStack offHand) {
        // 1. Arme à deux mains.
        if (RPGWeaponWeightClassifier.isTwoHanded(mainHand)) return "two_handed";
        // 2. Pas d'arme de mêlée en main principale.
        if (!isMeleeWeapon(mainHand)) return "one_handed";
        // 3. Arme de mêlée + bouclier.
        if (isShield(offHand)) return "one_handed_with_shield";
        // 4. Arme de mêlée dans chaque main.
        if (isMeleeWeapon(offHand)) return "dual_wield";
        // Reached only with a melee main hand and an off hand that is neither a shield nor a melee
        // weapon, empty included. The checks run in order, so a two-handed weapon ignores the off
        // hand.
        return "one_handed";
    }

    /** Arme de mêlée : pas vide, ni arme à distance, ni poing nu. */
    private static boolean isMeleeWeapon(ItemStack stack) {
        // Ranged weapons never count as melee, so a bow with a shield resolves to one_handed.
        if (stack.m_41619_() || RPGItemClassifier.isRangedWeapon(stack)) return false;
        return !AutoAttackRules.isUnarmed(stack);
    }

    /** Bouclier réel ou objet dont l'usage est de bloquer. */
    private static boolean isShield(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Either test is enough: any item whose use animation is BLOCK counts as a shield.
        return stack.m_41720_() instanceof ShieldItem
                || stack.m_41780_() == UseAnim.BLOCK;
    }
}

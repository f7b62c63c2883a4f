package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Classification des items RPG (armure / arme nominative / générique par stats)
 * + scores numériques dérivés des attributs et des matériaux.
 */
public final class RPGItemClassifier {

    private RPGItemClassifier() {}

    /** Slot générique correspondant à une pièce d'armure standard, ou {@code null}. */
    public static ItemStatsConfigLoader.GenericArmorSlot getArmorSlot(ItemStack stack) {
        // Non-armor items return null, and any armor type other than the four listed also maps to
        // null.
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return null;
        return switch (armor.m_40402_()) {
            case HEAD  -> ItemStatsConfigLoader.GenericArmorSlot.HEAD;
            case CHEST -> ItemStatsConfigLoader.GenericArmorSlot.CHEST;
            case LEGS  -> ItemStatsConfigLoader.GenericArmorSlot.LEGS;
            case FEET  -> ItemStatsConfigLoader.GenericArmorSlot.FEET;
            default    -> null;
        };
    }

    /**
     * Heuristique « c'est une arme ».
     * <ul>
     *   <li>Une arme à distance (arc / arbalète) compte comme arme.</li>
     *   <li>Sinon, des dégâts bruts au moins égaux au seuil du loader, plus la
     *       présence de l'attribut d'attaque, marquent une arme.</li>
     * </ul>
     */
    public static boolean isWeapon(ItemStack stack) {
        // Ranged items return true before the damage check, so the loader threshold never applies
        // to them.
        if (isRangedWeapon(stack)) return true;
        // Both conditions are required, and damage exactly at the threshold counts. Items whose
        // modifiers come back empty, such as RPGAxeItem, fail here.
        return getRawAttackDamage(stack) >= ItemStatsConfigLoader.getMinAttackDamageForWeapon()
                && hasAttackDamageAttribute(stack);
    }

    /** Vrai si l'item est une arme à distance vanilla (arc / arbalète). */
    public static boolean isRangedWeapon(ItemStack stack) {
        if (stack.m_41619_()) return false;
        return stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem;
    }

    /**
     * Identifiant de fiche canonique pour l'emplacement NOMINATIF d'un item, ou
     * {@code null} si l'item n'a pas d'entrée nominative.
     * <ul>
     *   <li>Items RPG (interface {@link RPGConfiguredItem}) → leur id de fiche.</li>
     *   <li>Items avec fiche dédiée → leur registry id (ex. {@code minecraft:arrow}).</li>
     *   <li>Sinon {@code null}.</li>
     * </ul>
     */
    public static String getNominativeConfigId(ItemStack stack) {
        if (stack.m_41619_()) return null;
        // RPG items take their config id even when a fiche exists under their registry id.
        if (stack.m_41720_() instanceof RPGConfiguredItem configured) {
            return configured.getItemConfigId();
        }
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String fullName = key.toString();
        return com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader.hasStatsFiche(fullName)
                ? fullName : null;
    }

    /**
     * Score de puissance d'une arme. Formule : {@code damage * max(floor, 4 + speed_modifier)},
     * où {@code 4} représente la vitesse de base du joueur, {@code speed_modifier}
     * vient des attributs (typiquement négatif) et {@code floor} empêche le score de
     * tomber trop bas pour les armes lentes.
     */
    public static double getWeaponScore(ItemStack stack) {
        double damage = getRawAttackDamage(stack);
        // Zero or negative damage gives 0 before the floor is applied.
        if (damage <= 0) return 0.0;
        // For example, damage 6 and a speed modifier of -2.4 give 4 - 2.4 = 1.6. With a floor of
        // 2.0 the score is 6 * 2.0 = 12.
        double speed = 4.0 + getRawAttackSpeedModifier(stack);
        double floor = ItemStatsConfigLoader.getWeaponSpeedFloor();
        if (speed < floor) speed = floor;
        return damage * speed;
    }

    /** Défense du SET complet : somme des défenses du matériau sur tous les types d'armure. */
    public static double getArmorSetTotal(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return 0.0;
        var mat = armor.m_40401_();
        int sum = 0;
        for (ArmorItem.Type t : ArmorItem.Type.values())
            sum += readMaterialValue(mat, t, true);
        return sum;
    }

    /** Score de puissance d'une pièce d'armure (set + dureté). */
    public static double getArmorScore(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return 0.0;
        double tough;
        // Throwable also covers Errors, so a failing material gives 0 toughness instead of
        // aborting the score.
        try { tough = armor.m_40401_().m_6651_(); }
        catch (Throwable t) { tough = 0.0; }
        return getArmorSetTotal(stack) + tough;
    }

    /** Somme des durabilités du matériau sur tous les types d'armure. */
    public static double getArmorDurability(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return 0.0;
        var mat = armor.m_40401_();
        int sum = 0;
        for (ArmorItem.Type t : ArmorItem.Type.values())
            sum += readMaterialValue(mat, t, false);
        return sum;
    }

    // Défense ou durabilité du matériau pour un type ; 0 si le matériau lève une erreur.
    private static int readMaterialValue(ArmorMaterial mat, ArmorItem.Type t, boolean defense) {
        try {
            // Catching here lets one failing type add 0 while the other types still count.
            return defense ? mat.m_7366_(t) : mat.m_266425_(t);
        } catch (Throwable th) {
            return 0;
        }
    }

    /** Identifiant du matériau d'une pièce d'armure, ou null si aucun. */
    public static String getArmorMaterialKey(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return null;
        try { return armor.m_40401_().m_6082_(); }
        catch (Throwable t) { return null; }
    }

    private static double getRawAttackDamage(ItemStack stack) {
        Collection<AttributeModifier> mods = stack.m_41720_()
                .getAttributeModifiers(EquipmentSlot.MAINHAND, stack)
                .get(Attributes.f_22281_);
        if (mods.isEmpty()) return 0.0;
        double sum = 0.0;
        for (AttributeModifier mod : mods) {
            // Only ADDITION modifiers count and other operations are ignored, so the result is a
            // flat sum.
            if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) sum += mod.m_22218_();
        }
        return sum;
    }

    private static double getRawAttackSpeedModifier(ItemStack stack) {
        Collection<AttributeModifier> mods = stack.m_41720_()
                .getAttributeModifiers(EquipmentSlot.MAINHAND, stack)
                .get(Attributes.f_22283_);
        if (mods.isEmpty()) return 0.0;
        double sum = 0.0;
        for (AttributeModifier mod : mods) {
            // This uses the same ADDITION-only rule as the damage sum.
            if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) sum += mod.m_22218_();
        }
        return sum;
    }

    private static boolean hasAttackDamageAttribute(ItemStack stack) {
        // This checks presence only, so a modifier of any operation or amount, even 0, counts.
        return !stack.m_41720_()
                .getAttributeModifiers(EquipmentSlot.MAINHAND, stack)
                .get(Attributes.f_22281_)
                .isEmpty();
    }
}

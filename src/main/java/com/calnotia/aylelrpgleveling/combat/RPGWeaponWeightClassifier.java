package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.compat.bettercombat.BetterCombatCompat;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;

import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Determines the weight class of a weapon.
 *
 * Resolution order:
 *   1) Any RPG ranged weapon → LEGERE.
 *   2) Better Combat's WeaponAttributes.category() → weight class, if BetterCombat
 *      is installed and has an entry for the weapon.
 *   3) Fallback: native main-hand attack speed → weight class via thresholds.
 *
 * Returns null for non-weapons (items with no weapon attributes and no attack-speed).
 */
public final class RPGWeaponWeightClassifier {

    /** Ranged RPG weapons always count as LEGERE. */
    private static final String RANGED_WEIGHT_CLASS = "LEGERE";

    private RPGWeaponWeightClassifier() {}

    private static boolean reflectionResolved = false;
    private static Method getAttributesMethod = null;
    private static Method categoryMethod = null;
    private static Method isTwoHandedMethod = null;

    private static synchronized void resolveReflection() {
        if (reflectionResolved) return;
        // Marked done before the lookup so a failed or absent Better Combat is probed only once
        // and never retried.
        reflectionResolved = true;
        if (!BetterCombatCompat.isLoaded()) return;
        try {
            Class<?> registry = Class.forName("net.bettercombat.logic.WeaponRegistry");
            getAttributesMethod = registry.getMethod("getAttributes", ItemStack.class);
            Class<?> attributes = Class.forName("net.bettercombat.api.WeaponAttributes");
            categoryMethod = attributes.getMethod("category");
            // The two-handed accessor is optional, so a missing one still leaves category lookup
            // working.
            try {
                isTwoHandedMethod = attributes.getMethod("isTwoHanded");
            } catch (Throwable ignored) {
                // Optional; left null when absent.
                isTwoHandedMethod = null;
            }
        } catch (Throwable ignored) {
            // Any lookup failure disables both category and two-handed queries together.
            getAttributesMethod = null;
            categoryMethod = null;
            isTwoHandedMethod = null;
        }
    }

    /**
     * Returns the weight class key ({@code LEGERE}, {@code MOYENNE}, {@code LOURDE}),
     * or null if the item is not a recognized weapon.
     */
    public static String getWeightClass(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;

        // Checked before Better Combat so a category mapping can never make a ranged weapon
        // heavier.
        if (RPGItemClassifier.isRangedWeapon(stack)) return RANGED_WEIGHT_CLASS;

        String fromBetterCombat = getWeightClassFromBetterCombat(stack);
        if (fromBetterCombat != null) return fromBetterCombat;

        return getWeightClassFromSpeed(stack);
    }

    /** Endurance cost for this weapon; 0.0 if unknown / not a weapon. */
    public static double getEnduranceCost(ItemStack stack) {
        String weightClass = getWeightClass(stack);
        if (weightClass == null) return 0.0;
        return StatsConfigLoader.getWeaponEnduranceCost(weightClass);
    }

    /**
     * Pull WeaponAttributes.category() from Better Combat and map it via config.
     *
     * Returns null when BC isn't installed, the item has no category,
     * or the category isn't in the config mapping.
     */
    private static String getWeightClassFromBetterCombat(ItemStack stack) {
        String categoryName = getBetterCombatCategory(stack);
        if (categoryName == null) return null;
        return StatsConfigLoader.getWeightClassForCategory(categoryName);
    }

    /**
     * The raw Better Combat weapon category for this item (e.g. "axe", "sword"), or
     * null when Better Combat isn't installed / has no entry.
     */
    public static String getBetterCombatCategory(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        resolveReflection();
        if (getAttributesMethod == null || categoryMethod == null) return null;
        try {
            // Invoked with a null receiver, so getAttributes is expected to be static.
            Object attributes = getAttributesMethod.invoke(null, stack);
            if (attributes == null) return null;
            Object category = categoryMethod.invoke(attributes);
            // A missing or non-String category is treated as no entry, so the speed fallback
            // applies.
            if (!(category instanceof String categoryName)) return null;
            return categoryName;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True when Better Combat marks this weapon as two-handed. */
    public static boolean isTwoHanded(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        resolveReflection();
        if (getAttributesMethod == null || isTwoHandedMethod == null) return false;
        try {
            Object attributes = getAttributesMethod.invoke(null, stack);
            if (attributes == null) return false;
            // A null or non-Boolean result counts as one-handed.
            return Boolean.TRUE.equals(isTwoHandedMethod.invoke(attributes));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---- Fallback path: native attack speed ----

    private static String getWeightClassFromSpeed(ItemStack stack) {
        double speed = readNativeAttackSpeed(stack);
        // Zero or negative speed, including the 0.0 returned for items without attack-speed
        // modifiers, means not a weapon.
        if (speed <= 0.0) return null;

        // Light is tested first, so if the config sets the light threshold below the heavy one,
        // LEGERE wins for speeds meeting both.
        if (speed >= StatsConfigLoader.getFallbackSpeedLight()) return "LEGERE";
        if (speed < StatsConfigLoader.getFallbackSpeedHeavy()) return "LOURDE";
        return "MOYENNE";
    }

    /** Base attack speed plus the item's additive main-hand attack speed modifiers. */
    private static double readNativeAttackSpeed(ItemStack stack) {
        final Collection<AttributeModifier> mods;
        try {
            mods = stack.m_41720_()
                    .m_7167_(EquipmentSlot.MAINHAND)
                    .get(Attributes.f_22283_);
        } catch (Throwable t) {
            return 0.0;
        }
        // Without modifiers the 4.0 base is not applied, so such items fall out as non-weapons.
        if (mods.isEmpty()) return 0.0;
        double modifier = 0.0;
        for (AttributeModifier mod : mods) {
            // Only ADDITION modifiers are summed; multiplicative ones are ignored.
            if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) {
                modifier += mod.m_22218_();
            }
        }
        // Example: a single -2.4 modifier gives 4.0 - 2.4 = 1.6.
        return 4.0 + modifier;
    }
}

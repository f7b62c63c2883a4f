/*
 * Holds client-side copies of the player's RPG values in static fields so HUD code can read them
 * every frame without touching the capability. Callers push values in through the setters. Setting
 * the equipped card or new derived stats rebuilds derived stats from the local player's capability
 * to refresh the resource maxima, so those steps do nothing when no player exists. A flag lets
 * producers request a GUI refresh that a consumer reads and clears once.
 */
package com.calnotia.aylelrpgleveling.client.hud;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public class PlayerRPGClientDataCache {
    /**
     * Starts at 1 rather than 0; the renderer also clamps it to at least 1 before dividing.
     */
    private static long xpRequired = 1L;
    private static float hpMax = 20.0F;
    private static float manaMax = 0.0F;
    private static float enduranceMax = 0.0F;
    private static float currentMana = 0.0F;
    private static float currentEndurance = 0.0F;
    /**
     * Five fixed slots; entries stay null until set, and the accessors ignore indexes outside
     * 0..4.
     */
    private static final String[] skillSlots = new String[5];
    private static final Map<String, Double> derivedStats = new HashMap<>();
    /**
     * Never null, because the setter maps null to the empty stack, so the renderer can test it for
     * emptiness without a null check.
     */
    private static ItemStack equippedCardStack = ItemStack.f_41583_;
    private static boolean needsGuiRefresh = false;

    public static long getXpRequired() {
        return xpRequired;
    }

    public static float getHpMax() {
        return hpMax;
    }

    public static float getManaMax() {
        return manaMax;
    }

    public static float getEnduranceMax() {
        return enduranceMax;
    }

    public static float getCurrentMana() {
        return currentMana;
    }

    public static float getCurrentEndurance() {
        return currentEndurance;
    }

    /**
     * Returns the live map, so callers see later updates and any change they make alters the
     * cache.
     */
    public static Map<String, Double> getDerivedStats() {
        return derivedStats;
    }

    public static ItemStack getEquippedCardStack() {
        return equippedCardStack;
    }

    public static void setXpRequired(long value) {
        xpRequired = value;
    }

    public static void setEquippedCardStack(ItemStack stack) {
        equippedCardStack = stack == null ? ItemStack.f_41583_ : stack;
        // Keeps hpMax and the resource maxima in step with the new card; with no player loaded the
        // previous stats stay.
        recalculateDerivedStatsFromCapability();
    }

    private static void recalculateDerivedStatsFromCapability() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(capability -> updateDerivedStats(PlayerResourceFullRestorer.buildDerivedStats(mc.f_91074_, capability)));
    }

    public static void markNeedsGuiRefresh() {
        needsGuiRefresh = true;
    }

    /**
     * Read-and-clear: several marks before one poll yield a single true, and later polls return
     * false until it is marked again.
     */
    public static boolean pollNeedsGuiRefresh() {
        boolean value = needsGuiRefresh;
        needsGuiRefresh = false;
        return value;
    }

    /**
     * Replaces the map rather than merging, so stats absent from the new map disappear; a missing
     * "hp_max" sets hpMax to 0.
     */
    public static void updateDerivedStats(Map<String, Double> derived) {
        derivedStats.clear();
        derivedStats.putAll(derived);
        hpMax = derived.getOrDefault("hp_max", 0.0).floatValue();
        // The mana and endurance maxima come from a fresh build off the capability, not from the
        // map passed in.
        refreshResourceMaxWithEquipment();
    }

    public static void refreshResourceMaxWithEquipment() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(capability -> {
            Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(mc.f_91074_, capability);
            manaMax = PlayerResourceFullRestorer.maxMana(derived);
            enduranceMax = PlayerResourceFullRestorer.maxEndurance(derived);
        });
    }

    /**
     * Current values are always overwritten, but a max of 0 or below keeps the previous max:
     * updateResources(5, 10, 0, 40) leaves manaMax alone and sets enduranceMax to 40.
     */
    public static void updateResources(float mana, float endurance, float newManaMax, float newEnduranceMax) {
        currentMana = mana;
        currentEndurance = endurance;
        if (newManaMax > 0.0F) {
            manaMax = newManaMax;
        }
        if (newEnduranceMax > 0.0F) {
            enduranceMax = newEnduranceMax;
        }
    }

    public static String getSkillSlot(int slot) {
        if (slot >= 0 && slot < skillSlots.length) {
            return skillSlots[slot];
        }
        // Out-of-range and never-set slots both read as null.
        return null;
    }

    public static void setSkillSlot(int slot, String skillId) {
        if (slot >= 0 && slot < skillSlots.length) {
            skillSlots[slot] = skillId;
            return;
        }
    }

    public static void clearAllSkillSlots() {
        for (int i = 0; i < skillSlots.length; i++) {
            skillSlots[i] = null;
        }
    }
}

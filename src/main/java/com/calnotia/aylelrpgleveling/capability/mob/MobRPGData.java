package com.calnotia.aylelrpgleveling.capability.mob;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.stats.ExternalStatBonusHolder;
import com.calnotia.aylelrpgleveling.stats.PlayerActiveEquipmentSetBonuses;

import net.minecraft.world.item.ItemStack;

/**
 * Per-mob RPG state. Setters clamp or replace bad input instead of rejecting it.
 */
public interface MobRPGData {

    // ---- Level ----
    int getLevel();
    void setLevel(int level);

    // ---- Rarity ----
    MobRarity getRarity();
    void setRarity(MobRarity rarity);

    // ---- Primal ----
    boolean isPrimal();
    void setPrimal(boolean primal);

    // ---- Initialized ----
    boolean isInitialized();
    void setInitialized(boolean initialized);

    // ---- Major Stats ----
    int getMajorStat(MajorStatType type);
    void setMajorStat(MajorStatType type, int value);

    // ---- Derived Stats ----
    double getDerivedStat(String key);
    void setDerivedStat(String key, double value);

    /**
     * Gets the external stat bonus holder.
     */
    ExternalStatBonusHolder getExternalStatBonuses();

    // ---- Derived stat calculation ----
    /**
     * Recalculates derived stats from current major stats, external bonuses and worn items.
     */
    void recalculateDerivedStats();

    // ---- Worn Items ----
    ItemStack[] getWornItems();
    /**
     * Changing worn items recomputes derived stats at once.
     */
    void setWornItems(ItemStack[] items);

    /**
     * Starts at Integer.MAX_VALUE until a level is set. Afterwards it is always at least 1.
     */
    int getWornItemsLevel();

    void setWornItemsLevel(int level);

    PlayerActiveEquipmentSetBonuses getWornSetBonuses();
}

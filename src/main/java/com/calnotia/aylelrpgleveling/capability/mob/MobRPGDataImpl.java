/*
 * Holds one mob's RPG state: level, rarity, flags, major stats, derived stats, worn items and
 * external bonuses. Derived stats are rebuilt by recalculateDerivedStats, which setWornItems
 * always calls and setWornItemsLevel calls when items are worn. setMajorStat and
 * getExternalStatBonuses do not recalculate, so callers that change majors or bonuses must do it
 * themselves. Only level, rarity, the two flags and both stat maps go to and from NBT.
 */
package com.calnotia.aylelrpgleveling.capability.mob;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.stats.ExternalStatBonusHolder;
import com.calnotia.aylelrpgleveling.stats.PlayerActiveEquipmentSetBonuses;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public class MobRPGDataImpl implements MobRPGData {

    private static final int DATA_VERSION = 1;

    private int level = 1;
    private MobRarity rarity = MobRarity.BASIQUE;
    private boolean primal = false;
    private boolean initialized = false;

    private final EnumMap<MajorStatType, Integer> majorStats = new EnumMap<>(MajorStatType.class);
    private final Map<String, Double> derivedStats = new HashMap<>();
    /**
     * Null until getExternalStatBonuses first asks for it; recalculateDerivedStats reads the field
     * directly and treats null as zero bonuses, so recalculation never creates a holder.
     */
    private ExternalStatBonusHolder externalStatBonuses = null;
    private ItemStack[] wornItems = null;
    private PlayerActiveEquipmentSetBonuses wornSetBonuses = PlayerActiveEquipmentSetBonuses.NONE;
    /**
     * Passed with wornItems to WornItemStatRules.usablePieces; it starts at Integer.MAX_VALUE,
     * while setWornItemsLevel only stores values of 1 or more.
     */
    private int wornItemsLevel = Integer.MAX_VALUE;
    /**
     * Derived keys that appeared only because of worn items in the last recalculation; the next
     * one removes them, since the final putAll overwrites keys but never deletes them.
     */
    private Set<String> wornOnlyDerivedKeys = null;
    private final EntityType<?> entityType;

    public MobRPGDataImpl() {
        this(null);
    }

    /**
     * Every MajorStatType starts at 0, so serializeNBT writes a value for each type even before
     * any is set.
     */
    public MobRPGDataImpl(EntityType<?> entityType) {
        this.entityType = entityType;
        for (MajorStatType type : MajorStatType.values()) {
            majorStats.put(type, 0);
        }
    }

    // ---- Level ----

    @Override
    public int getLevel() { return level; }

    /**
     * Clamped so setLevel(0) or setLevel(-5) stores 1; deserializeNBT writes the field without
     * this clamp.
     */
    @Override
    public void setLevel(int level) { this.level = Math.max(1, level); }

    // ---- Rarity ----

    @Override
    public MobRarity getRarity() { return rarity; }

    @Override
    public void setRarity(MobRarity rarity) { this.rarity = rarity != null ? rarity : MobRarity.BASIQUE; }

    // ---- Primal ----

    @Override
    public boolean isPrimal() { return primal; }

    @Override
    public void setPrimal(boolean primal) { this.primal = primal; }

    // ---- Initialized ----

    @Override
    public boolean isInitialized() { return initialized; }

    @Override
    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    // ---- Major Stats ----

    @Override
    public int getMajorStat(MajorStatType type) {
        return majorStats.getOrDefault(type, 0);
    }

    @Override
    public void setMajorStat(MajorStatType type, int value) {
        // Negative values are stored as 0, and derived stats are not refreshed here.
        majorStats.put(type, Math.max(0, value));
    }

    // ---- Derived Stats ----

    @Override
    public double getDerivedStat(String key) {
        return derivedStats.getOrDefault(key, 0.0);
    }

    /**
     * Stored unclamped; it survives recalculation only if neither the calculator nor the worn
     * items produce the same key.
     */
    @Override
    public void setDerivedStat(String key, double value) {
        derivedStats.put(key, value);
    }

    @Override
    public ExternalStatBonusHolder getExternalStatBonuses() {
        if (externalStatBonuses == null) externalStatBonuses = new ExternalStatBonusHolder();
        return externalStatBonuses;
    }

    // ---- Derived stat calculation ----

    @Override
    public void recalculateDerivedStats() {
        ExternalStatBonusHolder bonusHolder = this.externalStatBonuses;
        // Each effective major is base plus external bonus, so base 10 with bonus 3 gives 13
        // before worn-item majors are added.
        EnumMap<MajorStatType, Integer> effectiveMajors = new EnumMap<>(MajorStatType.class);
        for (MajorStatType type : MajorStatType.values()) {
            effectiveMajors.put(type,
                    majorStats.getOrDefault(type, 0)
                    + (bonusHolder == null ? 0 : bonusHolder.getMajorBonus(type)));
        }
        // Set bonuses and worn major bonuses both use only the filtered pieces, and worn majors go
        // in before the derived calculation so they feed every stat computed from majors.
        ItemStack[] effectiveWorn = WornItemStatRules.usablePieces(wornItems, wornItemsLevel);
        wornSetBonuses = PlayerEquipmentSetBonusTracker.computeForPieces(effectiveWorn);
        WornItemStatRules.addWornBonusMajorStats(effectiveWorn, effectiveMajors);
        Map<String, Double> freshDerivedStats = PlayerDerivedStatCalculator.calculateWithConversions(
                effectiveMajors,
                bonusHolder == null ? null : bonusHolder.getDerivedPercentBonuses(),
                AutoAttackRules.petStatAffinities(entityType));

        // Runs before putAll so a derived key granted by an item no longer worn or usable
        // disappears instead of keeping its old value.
        if (wornOnlyDerivedKeys != null) {
            for (String key : wornOnlyDerivedKeys) derivedStats.remove(key);
            wornOnlyDerivedKeys = null;
        }
        if (effectiveWorn != null) {
            // Snapshot of keys produced from majors alone; any key addWornDerivedStats adds beyond
            // these is recorded as worn-only.
            Set<String> baseDerivedKeys = new HashSet<>(freshDerivedStats.keySet());
            WornItemStatRules.addWornDerivedStats(effectiveWorn, freshDerivedStats, wornSetBonuses);
            for (String key : freshDerivedStats.keySet()) {
                if (baseDerivedKeys.contains(key)) continue;
                if (wornOnlyDerivedKeys == null) wornOnlyDerivedKeys = new HashSet<>();
                wornOnlyDerivedKeys.add(key);
            }
        }
        // block_score is forced to 0 unless the filtered piece at index 4 counts as a shield,
        // including when no pieces are usable.
        if (effectiveWorn == null || !WornItemStatRules.isShield(WornItemStatRules.pieceAt(effectiveWorn, 4))) {
            freshDerivedStats.put("block_score", 0.0);
        }
        // Merges rather than replaces, so keys not produced this time, such as ones set through
        // setDerivedStat or loaded from NBT, keep their values.
        derivedStats.putAll(freshDerivedStats);
    }

    // ---- Worn Items ----

    @Override
    public ItemStack[] getWornItems() {
        return wornItems;
    }

    @Override
    public void setWornItems(ItemStack[] items) {
        ItemStack[] copy = null;
        if (items != null) {
            // Only the first six entries are read, and null entries or those failing m_41619_ are
            // skipped. The array is allocated on the first kept stack, with the other slots filled
            // with ItemStack.f_41583_, so indexes are preserved and input with no kept stack
            // leaves wornItems null.
            for (int i = 0; i < 6 && i < items.length; i++) {
                ItemStack stack = items[i];
                if (stack == null || stack.m_41619_()) continue;
                if (copy == null) {
                    copy = new ItemStack[6];
                    Arrays.fill(copy, ItemStack.f_41583_);
                }
                copy[i] = stack.m_41777_();
            }
        }
        this.wornItems = copy;
        // Always recalculates, even for null, which clears the derived keys that only the previous
        // items supplied.
        recalculateDerivedStats();
    }

    @Override
    public int getWornItemsLevel() {
        return wornItemsLevel;
    }

    @Override
    public void setWornItemsLevel(int level) {
        // An unchanged level returns early, and with no worn items the recalculation waits until
        // setWornItems.
        int clamped = Math.max(1, level);
        if (clamped == wornItemsLevel) return;
        wornItemsLevel = clamped;
        if (wornItems != null) recalculateDerivedStats();
    }

    @Override
    public PlayerActiveEquipmentSetBonuses getWornSetBonuses() {
        return wornSetBonuses;
    }

    // ---- Serialization ----

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", DATA_VERSION);

        tag.m_128405_("Level", level);
        // Rarity is stored by constant name, so renaming a MobRarity constant makes older tags
        // load as BASIQUE.
        tag.m_128359_("Rarity", rarity.name());
        tag.m_128379_("Primal", primal);
        tag.m_128379_("Initialized", initialized);

        // Major stats
        CompoundTag majorTag = new CompoundTag();
        for (MajorStatType type : MajorStatType.values()) {
            majorTag.m_128405_(type.name(), majorStats.getOrDefault(type, 0));
        }
        tag.m_128365_("MajorStats", majorTag);

        // Derived stats
        CompoundTag derivedTag = new CompoundTag();
        for (var entry : derivedStats.entrySet()) {
            derivedTag.m_128347_(entry.getKey(), entry.getValue());
        }
        tag.m_128365_("DerivedStats", derivedTag);

        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        this.level = tag.m_128451_("Level");
        this.primal = tag.m_128471_("Primal");
        this.initialized = tag.m_128471_("Initialized");
        try {
            this.rarity = MobRarity.valueOf(tag.m_128461_("Rarity"));
        } catch (IllegalArgumentException e) {
            this.rarity = MobRarity.BASIQUE;
        }

        // When present, every major stat type is overwritten from the tag.
        if (tag.m_128441_("MajorStats")) {
            CompoundTag majorTag = tag.m_128469_("MajorStats");
            for (MajorStatType type : MajorStatType.values()) {
                majorStats.put(type, majorTag.m_128451_(type.name()));
            }
        }

        if (tag.m_128441_("DerivedStats")) {
            CompoundTag derivedTag = tag.m_128469_("DerivedStats");
            // Loaded entries are merged into the existing map, overwriting matching keys only;
            // nothing is recalculated after loading.
            for (String key : derivedTag.m_128431_()) {
                derivedStats.put(key, derivedTag.m_128459_(key));
            }
        }

    }
}

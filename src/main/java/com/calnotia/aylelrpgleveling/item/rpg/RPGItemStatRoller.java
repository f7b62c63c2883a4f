/*
 * Rolls randomized RPG stats onto item stacks and stores every result in the stack's NBT through
 * RPGItemNBTHelper, with ranges and chances read from ItemStatsConfigLoader and
 * MerchantConfigLoader. The full-roll entry points (the rollItem overloads, rollItemWithRarity,
 * rollGenericItem and rollFromExternalStats) share one order: undo any two-handed scaling, clear
 * recorded ranges, set the rarity, roll durability, sell value and stats, record the min/max
 * ranges, then reapply two-handed scaling. The backfill methods add missing ranges, block stats or
 * sell ranges to stacks that are already rolled, without rerolling their existing values. A
 * separate penalty pass scales the stats of items from other mods and marks the stack so the
 * penalty is applied once. All randomness comes from ThreadLocalRandom.
 */
package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponWeightClassifier;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.economy.MerchantSellPriceResolver;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;

/**
 * Static-only helper with no instance state. Everything it remembers between calls, such as the
 * scaling markers, the multipliers used and the roll ranges, lives on the stack itself.
 */
public class RPGItemStatRoller {

    /**
     * Rolls with no level cap. A fixed rarity from config overrides the weighted pick. An item
     * with no configured rarities returns before anything is written, so the stack is left
     * untouched.
     */
    public static void rollItem(ItemStack stack, String itemId) {
        if (ItemStatsConfigLoader.getFixedRarity(itemId) != null) {
            rollItemWithRarity(stack, itemId, ItemStatsConfigLoader.getFixedRarity(itemId));
            return;
        }

        List<MobRarity> available = ItemStatsConfigLoader.getAvailableRarities(itemId);
        if (available.isEmpty()) return;

        MobRarity rarity = pickRarity(available);
        // Must run before the new values are written. It clears the two-handed flag; if the flag
        // stayed set, the final applyTwoHandedScalingIfNeeded would return early and the fresh
        // values would never be scaled.
        undoTwoHandedScaling(stack);
        // Ranges from an earlier roll are dropped here and rewritten by recordFicheRanges, so
        // stale keys cannot survive a re-roll at a different rarity.
        RPGItemNBTHelper.clearRollRanges(stack);
        RPGItemNBTHelper.setRarity(stack, rarity);
        rollDurability(stack, rarity);
        rollManaCost(stack, itemId, rarity);
        rollSellValue(stack, rarity);
        rollArmorStats(stack, itemId, rarity);
        rollBonusStats(stack, itemId, rarity);
        // Element percents are fixed per item and rewritten on every roll, whatever rarity was
        // picked.
        writeFixedBonuses(stack, itemId);
        recordFicheRanges(stack, itemId, rarity);
        // Runs last so that it multiplies both the values just rolled and the ranges just
        // recorded.
        applyTwoHandedScalingIfNeeded(stack);
    }

    /**
     * Same as the first overload, but only rarities whose ordinal is at most the level's cap can
     * be picked. Example: available [COMMUN, RARE, MYTHIQUE] with a cap of RARE gives [COMMUN,
     * RARE] before the weighted pick.
     */
    public static void rollItem(ItemStack stack, String itemId, int mobLevel) {
        if (ItemStatsConfigLoader.getFixedRarity(itemId) != null) {
            rollItemWithRarity(stack, itemId, ItemStatsConfigLoader.getFixedRarity(itemId));
            return;
        }

        List<MobRarity> available = ItemStatsConfigLoader.getAvailableRarities(itemId);
        if (available.isEmpty()) return;

        MobRarity maxRarity = ItemStatsConfigLoader.getMaxRarityForLevel(mobLevel);

        List<MobRarity> filtered = new java.util.ArrayList<>();
        for (MobRarity r : available) {
            if (r.ordinal() <= maxRarity.ordinal()) {
                filtered.add(r);
            }
        }

        // Fall back to the lowest available rarity when the level cap excludes all of them
        if (filtered.isEmpty()) {
            filtered.add(available.get(0));
        }

        MobRarity rarity = pickRarity(filtered);
        undoTwoHandedScaling(stack);
        RPGItemNBTHelper.clearRollRanges(stack);
        RPGItemNBTHelper.setRarity(stack, rarity);
        rollDurability(stack, rarity);
        rollManaCost(stack, itemId, rarity);
        rollSellValue(stack, rarity);
        rollArmorStats(stack, itemId, rarity);
        rollBonusStats(stack, itemId, rarity);
        writeFixedBonuses(stack, itemId);
        recordFicheRanges(stack, itemId, rarity);
        applyTwoHandedScalingIfNeeded(stack);
    }

    /**
     * A fixed rarity in config replaces the argument. With no fixed rarity and a null argument,
     * the method returns without touching the stack.
     */
    public static void rollItemWithRarity(ItemStack stack, String itemId, MobRarity rarity) {
        MobRarity fixed = ItemStatsConfigLoader.getFixedRarity(itemId);
        if (fixed != null) rarity = fixed;
        if (rarity == null) return;

        undoTwoHandedScaling(stack);
        RPGItemNBTHelper.clearRollRanges(stack);
        RPGItemNBTHelper.setRarity(stack, rarity);
        rollDurability(stack, rarity);
        rollManaCost(stack, itemId, rarity);
        rollSellValue(stack, rarity);
        rollArmorStats(stack, itemId, rarity);
        rollBonusStats(stack, itemId, rarity);
        writeFixedBonuses(stack, itemId);
        recordFicheRanges(stack, itemId, rarity);
        applyTwoHandedScalingIfNeeded(stack);
    }

    /**
     * Returns true only when it actually scaled. The isTwoHandedScaled flag makes repeated calls
     * harmless. Only positive stats are multiplied, so a zero school stays zero. Example: physical
     * 10 with damage multiplier 1.5 becomes 15, and physical penetration 4 with penetration
     * multiplier 1.25 becomes 5.
     */
    public static boolean applyTwoHandedScalingIfNeeded(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (RPGItemNBTHelper.isTwoHandedScaled(stack)) {
            return false;
        }
        if (!RPGItemNBTHelper.hasRPGStats(stack)) {
            return false;
        }
        // Ranged weapons are never scaled, even when the weight classifier treats them as
        // two-handed.
        if (RPGItemClassifier.isRangedWeapon(stack)) {
            return false;
        }
        if (!RPGWeaponWeightClassifier.isTwoHanded(stack)) {
            return false;
        }

        // Multipliers are read from config at scaling time and then stored on the stack. Undoing
        // therefore divides by the values actually used, even if the config changes in between.
        double damageMultiplier = ItemStatsConfigLoader.getTwoHandedDamageMultiplier();
        double penetrationMultiplier = ItemStatsConfigLoader.getTwoHandedPenetrationMultiplier();
        double physical = RPGItemNBTHelper.getPhysicalDamage(stack);
        double magical = RPGItemNBTHelper.getMagicDamage(stack);
        double penPhys = RPGItemNBTHelper.getArmorPenPhysical(stack);
        double penMag = RPGItemNBTHelper.getArmorPenMagical(stack);

        if (physical > 0) {
            RPGItemNBTHelper.setPhysicalDamage(stack, physical * damageMultiplier);
        }
        if (magical > 0) {
            RPGItemNBTHelper.setMagicDamage(stack, magical * damageMultiplier);
        }
        if (penPhys > 0) {
            RPGItemNBTHelper.setArmorPenPhysical(stack, penPhys * penetrationMultiplier);
        }
        if (penMag > 0) {
            RPGItemNBTHelper.setArmorPenMagical(stack, penMag * penetrationMultiplier);
        }

        // Remember the multipliers used so the scaling can be undone on a re-roll
        RPGItemNBTHelper.markTwoHandedScaled(stack, damageMultiplier, penetrationMultiplier);
        // Recorded ranges are scaled by the same factors so they stay consistent with the scaled
        // values.
        RPGItemNBTHelper.scaleRollRanges(stack, damageMultiplier, penetrationMultiplier);
        return true;
    }

    /**
     * Reverses applyTwoHandedScalingIfNeeded using the multipliers stored on the stack. Example:
     * physical 15 with a stored 1.5 returns to 10. A stored multiplier of zero or less skips that
     * group instead of dividing by it, and the flag is cleared in every case where it was set.
     */
    private static void undoTwoHandedScaling(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        if (!RPGItemNBTHelper.isTwoHandedScaled(stack)) {
            return;
        }

        double damageMultiplier = RPGItemNBTHelper.getTwoHandedDamageMultiplierUsed(stack);
        double penetrationMultiplier = RPGItemNBTHelper.getTwoHandedPenetrationMultiplierUsed(stack);
        if (damageMultiplier > 0) {
            double physical = RPGItemNBTHelper.getPhysicalDamage(stack);
            double magical = RPGItemNBTHelper.getMagicDamage(stack);
            if (physical > 0) {
                RPGItemNBTHelper.setPhysicalDamage(stack, physical / damageMultiplier);
            }
            if (magical > 0) {
                RPGItemNBTHelper.setMagicDamage(stack, magical / damageMultiplier);
            }
        }
        if (penetrationMultiplier > 0) {
            double penPhys = RPGItemNBTHelper.getArmorPenPhysical(stack);
            double penMag = RPGItemNBTHelper.getArmorPenMagical(stack);
            if (penPhys > 0) {
                RPGItemNBTHelper.setArmorPenPhysical(stack, penPhys / penetrationMultiplier);
            }
            if (penMag > 0) {
                RPGItemNBTHelper.setArmorPenMagical(stack, penMag / penetrationMultiplier);
            }
        }

        RPGItemNBTHelper.clearTwoHandedScaled(stack);
    }

    /**
     * Cumulative-weight draw. Example: [BASIQUE, COMMUN, RARE] has weights 64, 32 and 8, for a
     * total of 104. A roll of 0–63 gives BASIQUE, 64–95 gives COMMUN and 96–103 gives RARE. The
     * list needs at least one rarity with positive weight, because nextInt requires a positive
     * bound.
     */
    private static MobRarity pickRarity(List<MobRarity> available) {
        int totalWeight = 0;
        for (MobRarity r : available) {
            totalWeight += getRarityWeight(r);
        }

        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        int cumulative = 0;
        for (MobRarity r : available) {
            cumulative += getRarityWeight(r);
            if (roll < cumulative) return r;
        }

        return available.get(0);
    }

    // Each rarity tier is half as likely as the one below it
    private static int getRarityWeight(MobRarity rarity) {
        // When both are available, BASIQUE is drawn 64 times as often as DIVIN. Any other constant
        // weighs 0 and is never drawn next to a positive-weight rarity.
        return switch (rarity) {
            case BASIQUE -> 64;
            case COMMUN -> 32;
            case COMMUN_RARE -> 16;
            case RARE -> 8;
            case LEGENDAIRE -> 4;
            case MYTHIQUE -> 2;
            case DIVIN -> 1;
            default -> 0;
        };
    }

    /**
     * Copies the per-item element damage and resistance percents from config as they are, with no
     * randomness.
     */
    private static void writeFixedBonuses(ItemStack stack, String itemId) {
        RPGItemNBTHelper.setElementDamagePercents(stack,
                ItemStatsConfigLoader.getFixedElementDamagePercents(itemId));
        RPGItemNBTHelper.setElementResistancePercents(stack,
                ItemStatsConfigLoader.getFixedElementResistancePercents(itemId));
    }

    /**
     * Stores each per-item configured min/max for the given rarity under a string key. The same
     * keys are used by recordGenericRanges and rollFromExternalStats, so these names must stay in
     * step across all three.
     */
    private static void recordFicheRanges(ItemStack stack, String itemId, MobRarity rarity) {
        RPGItemNBTHelper.setRollRange(stack, "physical_armor",
                ItemStatsConfigLoader.getPhysicalArmorMin(itemId, rarity),
                ItemStatsConfigLoader.getPhysicalArmorMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "magic_armor",
                ItemStatsConfigLoader.getMagicArmorMin(itemId, rarity),
                ItemStatsConfigLoader.getMagicArmorMax(itemId, rarity));
        recordBlockRanges(stack, itemId, rarity);
        RPGItemNBTHelper.setRollRange(stack, "physical_damage",
                ItemStatsConfigLoader.getPhysicalDamageMin(itemId, rarity),
                ItemStatsConfigLoader.getPhysicalDamageMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "magic_damage",
                ItemStatsConfigLoader.getMagicDamageMin(itemId, rarity),
                ItemStatsConfigLoader.getMagicDamageMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "ranged_damage",
                ItemStatsConfigLoader.getRangedDamageMin(itemId, rarity),
                ItemStatsConfigLoader.getRangedDamageMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "armor_pen_phys",
                ItemStatsConfigLoader.getArmorPenPhysMin(itemId, rarity),
                ItemStatsConfigLoader.getArmorPenPhysMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "armor_pen_magic",
                ItemStatsConfigLoader.getArmorPenMagicMin(itemId, rarity),
                ItemStatsConfigLoader.getArmorPenMagicMax(itemId, rarity));

        // The bonus range is recorded under the same conditions as the early returns in
        // rollBonusStats: at least one floor slot and a positive point maximum. Points are clamped
        // as rollBonusSlots clamps them. Example: min 0, max 6, floor 3 and a pool of 2 record
        // points 1..6 and a slot minimum of 2.
        int floorSlots = ItemStatsConfigLoader.getBonusStatSlots(itemId, rarity);
        int max = ItemStatsConfigLoader.getBonusStatPointsMax(itemId, rarity);
        if (floorSlots > 0 && max > 0) {
            int low = Math.max(1, ItemStatsConfigLoader.getBonusStatPointsMin(itemId, rarity));
            int poolSize = ItemStatsConfigLoader.getAllowedBonusStats(itemId).size();
            RPGItemNBTHelper.setBonusRollRange(stack, low, Math.max(low, max),
                    Math.min(floorSlots, poolSize), maxPossibleSlots(floorSlots, poolSize));
        }
    }

    /**
     * Records the ranges that rollGenericArmor and rollGenericWeapon draw from. One armor range
     * goes under both armor keys because both armors are rolled from it. One damage range goes
     * under all three damage keys because the weapon roll puts its single damage value into one of
     * them. The last argument of the getGeneric calls selects 0 for the min and 1 for the max.
     */
    private static void recordGenericRanges(ItemStack stack, MobRarity rarity,
                                            ItemStatsConfigLoader.GenericArmorSlot armorSlot) {
        if (armorSlot != null) {
            double min = ItemStatsConfigLoader.getGenericArmor(rarity, armorSlot, 0);
            double max = ItemStatsConfigLoader.getGenericArmor(rarity, armorSlot, 1);
            RPGItemNBTHelper.setRollRange(stack, "physical_armor", min, max);
            RPGItemNBTHelper.setRollRange(stack, "magic_armor", min, max);
        } else {
            double dmgMin = ItemStatsConfigLoader.getGenericWeaponDamage(rarity, 0);
            double dmgMax = ItemStatsConfigLoader.getGenericWeaponDamage(rarity, 1);
            double penMin = ItemStatsConfigLoader.getGenericWeaponPenetration(rarity, 0);
            double penMax = ItemStatsConfigLoader.getGenericWeaponPenetration(rarity, 1);
            RPGItemNBTHelper.setRollRange(stack, "physical_damage", dmgMin, dmgMax);
            RPGItemNBTHelper.setRollRange(stack, "magic_damage", dmgMin, dmgMax);
            RPGItemNBTHelper.setRollRange(stack, "ranged_damage", dmgMin, dmgMax);
            RPGItemNBTHelper.setRollRange(stack, "armor_pen_phys", penMin, penMax);
            RPGItemNBTHelper.setRollRange(stack, "armor_pen_magic", penMin, penMax);
        }
        // The generic bonus tables have seven entries indexed by ordinal; a rarity outside them
        // records no bonus range.
        int i = rarity.ordinal();
        if (i >= 0 && i < GENERIC_BONUS_SLOTS.length) {
            int floorSlots = GENERIC_BONUS_SLOTS[i];
            int max = GENERIC_BONUS_PTS_MAX[i];
            if (floorSlots > 0 && max > 0) {
                int low = Math.max(1, GENERIC_BONUS_PTS_MIN[i]);
                // Generic items draw bonus stats from every MajorStatType, so the pool size is the
                // enum size.
                int poolSize = MajorStatType.values().length;
                RPGItemNBTHelper.setBonusRollRange(stack, low, Math.max(low, max),
                        Math.min(floorSlots, poolSize), maxPossibleSlots(floorSlots, poolSize));
            }
        }
    }

    /**
     * Upper bound on the slots rollSlotCount can grant, assuming the luckiest extra-slot roll. Any
     * positive double chance allows 2 extra slots. Example: floor 3, a positive double chance, an
     * absolute cap of 4 and a pool of 6 give min(min(5, 4), 6) = 4.
     */
    private static int maxPossibleSlots(int floorSlots, int poolSize) {
        int extra = ItemStatsConfigLoader.getDoubleExtraSlotChance() > 0 ? 2
                : ItemStatsConfigLoader.getExtraSlotChance() > 0 ? 1 : 0;
        return Math.min(Math.min(floorSlots + extra, ItemStatsConfigLoader.getAbsoluteSlotCap()), poolSize);
    }

    /**
     * Adds ranges to a stack rolled before ranges were recorded, without changing its values.
     * Per-item ranges are used when config has a block for the stored rarity. Otherwise generic
     * ranges are used, except for configured items and items that are neither armor nor weapon.
     * Returns whether ranges now exist.
     */
    public static boolean backfillRollRangesIfMissing(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !RPGItemNBTHelper.hasRPGStats(stack)
                || RPGItemNBTHelper.hasRollRanges(stack)) {
            return false;
        }
        MobRarity rarity = RPGItemNBTHelper.getRarity(stack);
        String itemId = stack.m_41720_() instanceof RPGConfiguredItem configured
                ? configured.getItemConfigId()
                : RPGItemClassifier.getNominativeConfigId(stack);
        if (itemId != null && ItemStatsConfigLoader.hasRarityBlock(itemId, rarity)) {
            recordFicheRanges(stack, itemId, rarity);
        } else {
            // A configured item whose config lacks this rarity is never given generic ranges.
            if (stack.m_41720_() instanceof RPGConfiguredItem) {
                return false;
            }
            ItemStatsConfigLoader.GenericArmorSlot armorSlot = RPGItemClassifier.getArmorSlot(stack);
            if (armorSlot == null && !RPGItemClassifier.isWeapon(stack)) {
                return false;
            }
            recordGenericRanges(stack, rarity, armorSlot);
        }
        // The stored values are already two-handed scaled, so the new ranges are scaled by the
        // same stored multipliers to match them.
        if (RPGItemNBTHelper.isTwoHandedScaled(stack)) {
            RPGItemNBTHelper.scaleRollRanges(stack,
                    RPGItemNBTHelper.getTwoHandedDamageMultiplierUsed(stack),
                    RPGItemNBTHelper.getTwoHandedPenetrationMultiplierUsed(stack));
        }
        return RPGItemNBTHelper.hasRollRanges(stack);
    }

    /**
     * Each stat is drawn from its per-item range. Unconfigured stats come back as 0 and are not
     * written, so an existing NBT value for them stays. Block stats are rolled at the end of this
     * method.
     */
    private static void rollArmorStats(ItemStack stack, String itemId, MobRarity rarity) {
        double physArmor = rollDouble(
                ItemStatsConfigLoader.getPhysicalArmorMin(itemId, rarity),
                ItemStatsConfigLoader.getPhysicalArmorMax(itemId, rarity));
        double magicArmor = rollDouble(
                ItemStatsConfigLoader.getMagicArmorMin(itemId, rarity),
                ItemStatsConfigLoader.getMagicArmorMax(itemId, rarity));
        double physDmg = rollDouble(
                ItemStatsConfigLoader.getPhysicalDamageMin(itemId, rarity),
                ItemStatsConfigLoader.getPhysicalDamageMax(itemId, rarity));
        double magicDmg = rollDouble(
                ItemStatsConfigLoader.getMagicDamageMin(itemId, rarity),
                ItemStatsConfigLoader.getMagicDamageMax(itemId, rarity));
        double rangedDmg = rollDouble(
                ItemStatsConfigLoader.getRangedDamageMin(itemId, rarity),
                ItemStatsConfigLoader.getRangedDamageMax(itemId, rarity));
        double armorPenPhys = rollDouble(
                ItemStatsConfigLoader.getArmorPenPhysMin(itemId, rarity),
                ItemStatsConfigLoader.getArmorPenPhysMax(itemId, rarity));
        double armorPenMagic = rollDouble(
                ItemStatsConfigLoader.getArmorPenMagicMin(itemId, rarity),
                ItemStatsConfigLoader.getArmorPenMagicMax(itemId, rarity));

        // Random-school items keep only one damage school, picked by the configured weights
        if (ItemStatsConfigLoader.isRandomSchool(itemId) && physDmg > 0 && magicDmg > 0) {
            double physW = ItemStatsConfigLoader.getGenericPhysicalWeight();
            double magW = ItemStatsConfigLoader.getGenericMagicalWeight();
            double total = physW + magW;
            // Example: physical weight 3 and magical weight 1 give a total of 4, and nextDouble(4)
            // >= 3 picks magical 25% of the time. A total of 0 always keeps physical.
            boolean magical = total > 0 && ThreadLocalRandom.current().nextDouble(total) >= physW;
            if (magical) {
                physDmg = 0;
                armorPenPhys = 0;
                // The dropped school is zeroed explicitly because the writes below skip zero
                // values, and a value from an earlier roll would otherwise remain.
                RPGItemNBTHelper.setPhysicalDamage(stack, 0);
                RPGItemNBTHelper.setArmorPenPhysical(stack, 0);
            } else {
                magicDmg = 0;
                armorPenMagic = 0;
                RPGItemNBTHelper.setMagicDamage(stack, 0);
                RPGItemNBTHelper.setArmorPenMagical(stack, 0);
            }
        }

        if (physArmor > 0) RPGItemNBTHelper.setPhysicalArmor(stack, physArmor);
        if (magicArmor > 0) RPGItemNBTHelper.setMagicArmor(stack, magicArmor);
        if (physDmg > 0) RPGItemNBTHelper.setPhysicalDamage(stack, physDmg);
        if (magicDmg > 0) RPGItemNBTHelper.setMagicDamage(stack, magicDmg);
        if (rangedDmg > 0) RPGItemNBTHelper.setRangedDamage(stack, rangedDmg);
        if (armorPenPhys > 0) RPGItemNBTHelper.setArmorPenPhysical(stack, armorPenPhys);
        if (armorPenMagic > 0) RPGItemNBTHelper.setArmorPenMagical(stack, armorPenMagic);
        rollBlockStats(stack, itemId, rarity);
    }

    /**
     * Uses the same pattern as the armor stats: each value is drawn from its configured range and
     * written only when positive.
     */
    private static void rollBlockStats(ItemStack stack, String itemId, MobRarity rarity) {
        double chance = rollDouble(
                ItemStatsConfigLoader.getBlockChanceMin(itemId, rarity),
                ItemStatsConfigLoader.getBlockChanceMax(itemId, rarity));
        double score = rollDouble(
                ItemStatsConfigLoader.getBlockScoreMin(itemId, rarity),
                ItemStatsConfigLoader.getBlockScoreMax(itemId, rarity));
        double perfect = rollDouble(
                ItemStatsConfigLoader.getPerfectBlockChanceMin(itemId, rarity),
                ItemStatsConfigLoader.getPerfectBlockChanceMax(itemId, rarity));

        if (chance > 0) RPGItemNBTHelper.setBlockChance(stack, chance);
        if (score > 0) RPGItemNBTHelper.setBlockScore(stack, score);
        if (perfect > 0) RPGItemNBTHelper.setPerfectBlockChance(stack, perfect);
    }

    /**
     * Kept separate from recordFicheRanges so that backfillBlockIfMissing can record just the
     * block ranges.
     */
    private static void recordBlockRanges(ItemStack stack, String itemId, MobRarity rarity) {
        RPGItemNBTHelper.setRollRange(stack, "block_chance",
                ItemStatsConfigLoader.getBlockChanceMin(itemId, rarity),
                ItemStatsConfigLoader.getBlockChanceMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "block_score",
                ItemStatsConfigLoader.getBlockScoreMin(itemId, rarity),
                ItemStatsConfigLoader.getBlockScoreMax(itemId, rarity));
        RPGItemNBTHelper.setRollRange(stack, "perfect_block_chance",
                ItemStatsConfigLoader.getPerfectBlockChanceMin(itemId, rarity),
                ItemStatsConfigLoader.getPerfectBlockChanceMax(itemId, rarity));
    }

    /**
     * Gives block stats to an already rolled shield that lacks them. It needs a config block for
     * the stored rarity with at least one positive block maximum. Returns true only when it
     * rolled. Legacy parry stats are removed before the new block values are written.
     */
    public static boolean backfillBlockIfMissing(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !WornItemStatRules.isShield(stack)) {
            return false;
        }
        if (!RPGItemNBTHelper.hasRPGStats(stack) || RPGItemNBTHelper.hasBlockStats(stack)) {
            return false;
        }
        MobRarity rarity = RPGItemNBTHelper.getRarity(stack);
        String itemId = stack.m_41720_() instanceof RPGConfiguredItem configured
                ? configured.getItemConfigId()
                : RPGItemClassifier.getNominativeConfigId(stack);
        if (itemId == null || rarity == null || !ItemStatsConfigLoader.hasRarityBlock(itemId, rarity)) {
            return false;
        }
        if (ItemStatsConfigLoader.getBlockChanceMax(itemId, rarity) <= 0
                && ItemStatsConfigLoader.getBlockScoreMax(itemId, rarity) <= 0
                && ItemStatsConfigLoader.getPerfectBlockChanceMax(itemId, rarity) <= 0) {
            return false;
        }
        RPGItemNBTHelper.removeLegacyParryStats(stack);
        rollBlockStats(stack, itemId, rarity);
        recordBlockRanges(stack, itemId, rarity);
        return true;
    }

    /**
     * Picks distinct bonus stats by shuffling a copy of the allowed list and taking its first
     * entries; copying keeps the shuffle from reordering the list returned by config. Example:
     * floor 2 with one extra slot rolled gives three different stats, each with its own point
     * roll.
     */
    private static void rollBonusStats(ItemStack stack, String itemId, MobRarity rarity) {
        int floorSlots = ItemStatsConfigLoader.getBonusStatSlots(itemId, rarity);
        if (floorSlots <= 0) return;

        int min = ItemStatsConfigLoader.getBonusStatPointsMin(itemId, rarity);
        int max = ItemStatsConfigLoader.getBonusStatPointsMax(itemId, rarity);
        if (max <= 0) return;

        List<MajorStatType> pool = new ArrayList<>(ItemStatsConfigLoader.getAllowedBonusStats(itemId));
        if (pool.isEmpty()) return;

        int slots = rollSlotCount(floorSlots, pool.size());
        if (slots <= 0) return;

        Collections.shuffle(pool, ThreadLocalRandom.current());
        RPGItemNBTHelper.setBonusStats(stack, rollBonusSlots(slots, min, max, pool));
    }

    /**
     * The LinkedHashMap keeps the shuffled pick order. The slot count is clamped to the pool size,
     * and points are at least 1. An inverted range pins the value: min 8 with max 5 gives low =
     * high = 8, while min 0 with max 6 gives each stat 1..6 inclusive.
     */
    private static Map<MajorStatType, Integer> rollBonusSlots(
            int slots, int min, int max, List<MajorStatType> pool) {
        Map<MajorStatType, Integer> result = new LinkedHashMap<>();
        if (slots <= 0 || pool.isEmpty()) return result;

        slots = Math.min(slots, pool.size());
        int low = Math.max(1, min);
        int high = Math.max(low, max);
        for (int i = 0; i < slots; i++) {
            result.put(pool.get(i), rollInt(low, high));
        }
        return result;
    }

    /**
     * Durability is the item's base value from m_41462_(), possibly raised for gold, times a
     * multiplier drawn uniformly from [min, max), rounded and kept at least 1. Example: base 250
     * with multiplier 1.2 stores 300. Items whose base is 0 or less get no rolled durability.
     */
    private static void rollDurability(ItemStack stack, MobRarity rarity) {
        double minMult = ItemStatsConfigLoader.getDurabilityMultiplierMin(rarity);
        double maxMult = ItemStatsConfigLoader.getDurabilityMultiplierMax(rarity);
        int base = goldAtIronLevel(stack.m_41720_(), stack.m_41720_().m_41462_());
        if (base <= 0) return;
        double mult = maxMult > minMult
                ? minMult + ThreadLocalRandom.current().nextDouble(maxMult - minMult)
                : minMult;
        int rolled = (int) Math.round(base * mult);
        RPGItemNBTHelper.setRolledDurability(stack, Math.max(1, rolled));
    }

    // Optionally lifts gold gear durability up to the iron equivalent
    private static int goldAtIronLevel(Item item, int base) {
        if (!ItemStatsConfigLoader.isGoldDurabilityLikeIron()) {
            return base;
        }
        // Gold armor is recognised by its material's m_6082_() equalling "gold", and gold tools by
        // tier. Both use Math.max, so this can only raise durability, never lower it.
        if (item instanceof ArmorItem armor
                && "gold".equals(armor.m_40401_().m_6082_())) {
            return Math.max(base, ArmorMaterials.IRON.m_266425_(armor.m_266204_()));
        }
        if (item instanceof TieredItem tiered
                && tiered.m_43314_() == Tiers.GOLD) {
            return Math.max(base, Tiers.IRON.m_6609_());
        }
        return base;
    }

    /**
     * Items with no configured mana cost (both bounds 0 or less) get no mana value. The rolled
     * double is narrowed to float for storage.
     */
    private static void rollManaCost(ItemStack stack, String itemId, MobRarity rarity) {
        double min = ItemStatsConfigLoader.getManaCostMin(itemId, rarity);
        double max = ItemStatsConfigLoader.getManaCostMax(itemId, rarity);
        if (min <= 0 && max <= 0) return;
        float cost = (float) rollDouble(min, max);
        RPGItemNBTHelper.setManaCost(stack, cost);
    }

    /**
     * Draws an integer in [min, max] inclusive. Example: min 10 and max 20 use nextInt(11), giving
     * 10..20, and min >= max gives min. The range is stored alongside the value.
     */
    private static void rollSellValue(ItemStack stack, MobRarity rarity) {
        int min = MerchantConfigLoader.getSellValueMin(rarity.name());
        int max = MerchantConfigLoader.getSellValueMax(rarity.name());
        if (min <= 0 && max <= 0) return;
        int value = min >= max ? min
                : min + ThreadLocalRandom.current().nextInt(max - min + 1);
        RPGItemNBTHelper.setSellValue(stack, value);
        RPGItemNBTHelper.setSellValueRange(stack, min, max);
    }

    /**
     * The card multiplier is 1 + 0.5 × (level − 1): level 1 gives 1.0 and level 3 gives 2.0.
     * Example: base 15 at level 3 stores 30, and the stored range is scaled by the same factor and
     * rounded. Level 0 would halve the values.
     */
    public static void rollCardSellValue(ItemStack stack, String rarityName, int cardLevel) {
        int min = MerchantConfigLoader.getSellValueMin(rarityName);
        int max = MerchantConfigLoader.getSellValueMax(rarityName);
        if (min <= 0 && max <= 0) return;
        double multiplier = 1.0 + (cardLevel - 1) * 0.5;
        int base = min >= max ? min
                : min + ThreadLocalRandom.current().nextInt(max - min + 1);
        int value = (int) Math.round(base * multiplier);
        RPGItemNBTHelper.setSellValue(stack, value);
        RPGItemNBTHelper.setSellValueRange(stack,
                (int) Math.round(min * multiplier),
                (int) Math.round(max * multiplier));
    }

    /**
     * Accepts the COMMUNE_RARE spelling by mapping it to COMMUN_RARE. Stacks with m_41741_() above
     * 1 get a flat price and no range, and none at all when their item declares a rarity. That
     * matches clearRedundantSellValueOnStackable, which removes such values.
     */
    public static void rollSellValuePublic(ItemStack stack, String rarityName) {
        String normalized = rarityName.replace("COMMUNE_RARE", "COMMUN_RARE");
        if (stack.m_41741_() > 1) {
            if (MerchantSellPriceResolver.hasDeclaredRarity(stack.m_41720_())) {
                return;
            }
            int price = MerchantConfigLoader.getStackableSellPrice(normalized);
            if (price <= 0) {
                return;
            }
            RPGItemNBTHelper.setSellValue(stack, price);
            return;
        }
        int min = MerchantConfigLoader.getSellValueMin(normalized);
        int max = MerchantConfigLoader.getSellValueMax(normalized);
        if (min <= 0 && max <= 0) return;
        int value = min >= max ? min
                : min + ThreadLocalRandom.current().nextInt(max - min + 1);
        RPGItemNBTHelper.setSellValue(stack, value);
        RPGItemNBTHelper.setSellValueRange(stack, min, max);
    }

    /**
     * Counterpart of the stackable branch above: it removes a sell value and external rarity from
     * a stack whose item declares its own rarity. Returns the helper's result.
     */
    public static boolean clearRedundantSellValueOnStackable(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return false;
        }
        if (stack.m_41741_() <= 1) {
            return false;
        }
        if (!MerchantSellPriceResolver.hasDeclaredRarity(stack.m_41720_())) {
            return false;
        }
        return RPGItemNBTHelper.clearSellValueAndExternalRarity(stack);
    }

    /**
     * Adds the configured range for a single stack that has a sell value (0 or more) but no range.
     * The stored value itself is left unchanged. An empty sale rarity or a non-positive configured
     * maximum stops it.
     */
    public static boolean backfillSellValueRangeIfMissing(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41741_() > 1) {
            return false;
        }
        if (RPGItemNBTHelper.getSellValue(stack) < 0
                || RPGItemNBTHelper.getSellValueRange(stack) != null) {
            return false;
        }
        String rarity = MerchantSellPriceResolver.saleRarity(stack);
        if (rarity.isEmpty()) {
            return false;
        }
        int max = MerchantConfigLoader.getSellValueMax(rarity);
        if (max <= 0) {
            return false;
        }
        RPGItemNBTHelper.setSellValueRange(stack,
                MerchantConfigLoader.getSellValueMin(rarity), max);
        return true;
    }

    /**
     * Shared by rollBasicStatsIfMissing and predictBasicRollRarity so that the prediction and the
     * actual roll resolve the route the same way.
     */
    private enum BasicRollRoute {
        CONFIGURED_ITEM,
        NOMINATIVE_FICHE,
        GENERIC_ARMOR,
        GENERIC_WEAPON
    }

    /**
     * Returns null for an empty stack, an already rolled stack or an unclassifiable one. Checks
     * run in priority order. A nominative id wins only if config has a BASIQUE block or a block
     * for its fixed rarity. Armor is tested before weapon, so an item with an armor slot never
     * takes the weapon route.
     */
    private static BasicRollRoute resolveBasicRollRoute(ItemStack stack) {
        if (stack == null || stack.m_41619_() || RPGItemNBTHelper.hasRPGStats(stack)) {
            return null;
        }
        if (stack.m_41720_() instanceof RPGConfiguredItem) {
            return BasicRollRoute.CONFIGURED_ITEM;
        }
        String nominativeId = RPGItemClassifier.getNominativeConfigId(stack);
        if (nominativeId != null && (ItemStatsConfigLoader.hasRarityBlock(nominativeId, MobRarity.BASIQUE)
                || hasFixedRarityBlock(nominativeId))) {
            return BasicRollRoute.NOMINATIVE_FICHE;
        }
        if (RPGItemClassifier.getArmorSlot(stack) != null) {
            return BasicRollRoute.GENERIC_ARMOR;
        }
        if (RPGItemClassifier.isWeapon(stack)) {
            return BasicRollRoute.GENERIC_WEAPON;
        }
        return null;
    }

    /**
     * Mirrors the override in rollItemWithRarity, where a configured fixed rarity replaces the
     * requested BASIQUE.
     */
    private static MobRarity imposedRarityOrBasic(String itemId) {
        MobRarity fixed = itemId == null ? null : ItemStatsConfigLoader.getFixedRarity(itemId);
        return fixed != null ? fixed : MobRarity.BASIQUE;
    }

    /**
     * Gives an unrolled stack BASIQUE-level stats through the resolved route. Returns true
     * whenever a route exists.
     */
    public static boolean rollBasicStatsIfMissing(ItemStack stack) {
        BasicRollRoute route = resolveBasicRollRoute(stack);
        if (route == null) {
            return false;
        }
        switch (route) {
            case CONFIGURED_ITEM -> rollItemWithRarity(stack,
                    ((RPGConfiguredItem) stack.m_41720_()).getItemConfigId(), MobRarity.BASIQUE);
            case NOMINATIVE_FICHE -> rollItemWithRarity(stack,
                    RPGItemClassifier.getNominativeConfigId(stack), MobRarity.BASIQUE);
            case GENERIC_ARMOR -> rollGenericItem(stack, MobRarity.BASIQUE,
                    RPGItemClassifier.getArmorSlot(stack));
            case GENERIC_WEAPON -> rollGenericItem(stack, MobRarity.BASIQUE, null);
        }
        return true;
    }

    /**
     * Has no side effects. It returns the rarity rollBasicStatsIfMissing would assign, or null
     * when that method would do nothing.
     */
    public static MobRarity predictBasicRollRarity(ItemStack stack) {
        BasicRollRoute route = resolveBasicRollRoute(stack);
        if (route == null) {
            return null;
        }
        return switch (route) {
            case CONFIGURED_ITEM -> imposedRarityOrBasic(
                    ((RPGConfiguredItem) stack.m_41720_()).getItemConfigId());
            case NOMINATIVE_FICHE -> imposedRarityOrBasic(
                    RPGItemClassifier.getNominativeConfigId(stack));
            case GENERIC_ARMOR, GENERIC_WEAPON -> MobRarity.BASIQUE;
        };
    }

    /**
     * True only when the item has a fixed rarity and config also defines stats for that rarity.
     */
    public static boolean hasFixedRarityBlock(String itemId) {
        MobRarity fixed = ItemStatsConfigLoader.getFixedRarity(itemId);
        return fixed != null && ItemStatsConfigLoader.hasRarityBlock(itemId, fixed);
    }

    /**
     * Generic roll for items without their own config block. Unlike per-item rolls, it writes no
     * mana cost or element bonuses. A null rarity returns before the stack is touched.
     */
    public static void rollGenericItem(ItemStack stack, MobRarity rarity,
                                       ItemStatsConfigLoader.GenericArmorSlot armorSlot) {
        if (rarity == null) return;
        undoTwoHandedScaling(stack);
        RPGItemNBTHelper.clearRollRanges(stack);
        RPGItemNBTHelper.setRarity(stack, rarity);
        rollDurability(stack, rarity);
        rollSellValue(stack, rarity);

        if (armorSlot != null) {
            rollGenericArmor(stack, rarity, armorSlot);
        } else {
            rollGenericWeapon(stack, rarity);
        }
        rollGenericBonusStats(stack, rarity);
        recordGenericRanges(stack, rarity, armorSlot);
        applyTwoHandedScalingIfNeeded(stack);
        // The penalty marker is cleared first because applyExternalModPenaltyIfNeeded skips marked
        // stacks. Without this, freshly rolled values on a re-roll would never be penalised.
        RPGItemNBTHelper.clearExternalPenalty(stack);
        applyExternalModPenaltyIfNeeded(stack);
    }

    /**
     * False for configured items, for the minecraft namespace and namespaces starting with
     * "aylelrpg" (taken from BuiltInRegistries), and for items with a nominative config id.
     * Everything else counts as external.
     */
    public static boolean isExternalModItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof RPGConfiguredItem) {
            return false;
        }
        String namespace = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_();
        if ("minecraft".equals(namespace) || namespace.startsWith("aylelrpg")) {
            return false;
        }
        return RPGItemClassifier.getNominativeConfigId(stack) == null;
    }

    // Scales every rolled stat of an item from another mod by the configured multiplier, once
    public static void applyExternalModPenaltyIfNeeded(ItemStack stack) {
        // Stacks with no RPG stats, or already marked, are skipped, so each stack is scaled at
        // most once.
        if (!RPGItemNBTHelper.hasRPGStats(stack) || RPGItemNBTHelper.hasExternalPenalty(stack)) {
            return;
        }
        if (!isExternalModItem(stack)) {
            return;
        }
        double factor = ItemStatsConfigLoader.getExternalModStatMultiplier();
        if (factor != 1.0) {
            double current;
            if ((current = RPGItemNBTHelper.getPhysicalArmor(stack)) > 0) {
                RPGItemNBTHelper.setPhysicalArmor(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getMagicArmor(stack)) > 0) {
                RPGItemNBTHelper.setMagicArmor(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getPhysicalDamage(stack)) > 0) {
                RPGItemNBTHelper.setPhysicalDamage(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getMagicDamage(stack)) > 0) {
                RPGItemNBTHelper.setMagicDamage(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getRangedDamage(stack)) > 0) {
                RPGItemNBTHelper.setRangedDamage(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getArmorPenPhysical(stack)) > 0) {
                RPGItemNBTHelper.setArmorPenPhysical(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getArmorPenMagical(stack)) > 0) {
                RPGItemNBTHelper.setArmorPenMagical(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getBlockChance(stack)) > 0) {
                RPGItemNBTHelper.setBlockChance(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getBlockScore(stack)) > 0) {
                RPGItemNBTHelper.setBlockScore(stack, current * factor);
            }
            if ((current = RPGItemNBTHelper.getPerfectBlockChance(stack)) > 0) {
                RPGItemNBTHelper.setPerfectBlockChance(stack, current * factor);
            }
            Map<MajorStatType, Integer> bonus = RPGItemNBTHelper.getBonusStats(stack);
            if (!bonus.isEmpty()) {
                Map<MajorStatType, Integer> scaled = new LinkedHashMap<>();
                for (Map.Entry<MajorStatType, Integer> entry : bonus.entrySet()) {
                    int value = entry.getValue();
                    // Positive bonuses are rounded and kept at least 1, so scaling never removes a
                    // stat. Example: 3 × 0.5 = 1.5 rounds to 2, and 1 × 0.2 rounds to 0 and is
                    // lifted to 1.
                    scaled.put(entry.getKey(), value <= 0 ? value
                            : Math.max(1, (int) Math.round(value * factor)));
                }
                RPGItemNBTHelper.setBonusStats(stack, scaled);
            }
            // Element maps are rebuilt from the helper's callbacks and written back only when they
            // held entries.
            Map<String, Double> elementDamage = new LinkedHashMap<>();
            RPGItemNBTHelper.forEachElementDamagePercent(stack,
                    (element, amount) -> elementDamage.put(element, amount * factor));
            if (!elementDamage.isEmpty()) {
                RPGItemNBTHelper.setElementDamagePercents(stack, elementDamage);
            }
            Map<String, Double> elementResistance = new LinkedHashMap<>();
            RPGItemNBTHelper.forEachElementResistancePercent(stack,
                    (element, amount) -> elementResistance.put(element, amount * factor));
            if (!elementResistance.isEmpty()) {
                RPGItemNBTHelper.setElementResistancePercents(stack, elementResistance);
            }
            // Ranges are scaled by the same factor so they stay consistent with the penalised
            // values.
            RPGItemNBTHelper.scaleAllRollRanges(stack, factor);
        }
        // The marker is written even when the factor is 1.0, so later calls treat the stack as
        // done.
        RPGItemNBTHelper.markExternalPenalty(stack, factor);
    }

    /**
     * Physical and magic armor are drawn independently from one shared range, so a 2..5 range can
     * yield, for example, 3.4 and 4.9.
     */
    private static void rollGenericArmor(ItemStack stack, MobRarity rarity,
                                         ItemStatsConfigLoader.GenericArmorSlot slot) {
        double min = ItemStatsConfigLoader.getGenericArmor(rarity, slot, 0);
        double max = ItemStatsConfigLoader.getGenericArmor(rarity, slot, 1);
        if (min <= 0 && max <= 0) return;
        double phys = rollDouble(min, max);
        double mag = rollDouble(min, max);
        if (phys > 0) RPGItemNBTHelper.setPhysicalArmor(stack, phys);
        if (mag > 0) RPGItemNBTHelper.setMagicArmor(stack, mag);
    }

    /**
     * If no positive damage rolls, the method returns before penetration is rolled. Ranged weapons
     * put the damage into ranged damage and any penetration into physical penetration. Melee
     * weapons pick one school by the configured weights and zero the other school's damage and
     * penetration.
     */
    private static void rollGenericWeapon(ItemStack stack, MobRarity rarity) {
        double dmg = rollDouble(
                ItemStatsConfigLoader.getGenericWeaponDamage(rarity, 0),
                ItemStatsConfigLoader.getGenericWeaponDamage(rarity, 1));
        if (dmg <= 0) return;
        double pen = rollDouble(
                ItemStatsConfigLoader.getGenericWeaponPenetration(rarity, 0),
                ItemStatsConfigLoader.getGenericWeaponPenetration(rarity, 1));

        if (RPGItemClassifier.isRangedWeapon(stack)) {
            RPGItemNBTHelper.setRangedDamage(stack, dmg);
            if (pen > 0) RPGItemNBTHelper.setArmorPenPhysical(stack, pen);
            return;
        }

        double physW = ItemStatsConfigLoader.getGenericPhysicalWeight();
        double magW = ItemStatsConfigLoader.getGenericMagicalWeight();
        double total = physW + magW;
        boolean magical = total > 0 && ThreadLocalRandom.current().nextDouble(total) >= physW;
        if (magical) {
            RPGItemNBTHelper.setPhysicalDamage(stack, 0);
            RPGItemNBTHelper.setArmorPenPhysical(stack, 0);
            RPGItemNBTHelper.setMagicDamage(stack, dmg);
            if (pen > 0) RPGItemNBTHelper.setArmorPenMagical(stack, pen);
        } else {
            RPGItemNBTHelper.setMagicDamage(stack, 0);
            RPGItemNBTHelper.setArmorPenMagical(stack, 0);
            RPGItemNBTHelper.setPhysicalDamage(stack, dmg);
            if (pen > 0) RPGItemNBTHelper.setArmorPenPhysical(stack, pen);
        }
    }

    /**
     * One roll is compared first with the double-extra chance and then with the single-extra
     * chance, so the second acts as a cumulative threshold. Example: chances 0.05 and 0.2 give +2
     * slots 5% of the time and +1 slot 15% of the time. The result is capped by the absolute cap
     * and by the pool size.
     */
    private static int rollSlotCount(int floorSlots, int poolSize) {
        int extraSlots = 0;
        double roll = ThreadLocalRandom.current().nextDouble();
        if (roll < ItemStatsConfigLoader.getDoubleExtraSlotChance()) {
            extraSlots = 2;
        } else if (roll < ItemStatsConfigLoader.getExtraSlotChance()) {
            extraSlots = 1;
        }
        int slots = Math.min(floorSlots + extraSlots,
                ItemStatsConfigLoader.getAbsoluteSlotCap());
        return Math.min(slots, poolSize);
    }

    private static int applyExtraSlotBudgetBonus(int budget, int floorSlots, int slots) {
        int grantedExtra = Math.max(0, slots - floorSlots);
        if (grantedExtra <= 0) {
            return budget;
        }
        double bonus = ItemStatsConfigLoader.getBudgetBonusPerExtraSlot();
        return (int) Math.round(budget * (1.0 + bonus * grantedExtra));
    }

    /**
     * Uses the per-rarity tables below and draws from every MajorStatType. A rarity outside the
     * tables, zero slots or zero maximum points adds no bonus stats.
     */
    private static void rollGenericBonusStats(ItemStack stack, MobRarity rarity) {
        int i = rarity.ordinal();
        if (i < 0 || i >= GENERIC_BONUS_SLOTS.length) return;
        int floorSlots = GENERIC_BONUS_SLOTS[i];
        if (floorSlots <= 0) return;
        int max = GENERIC_BONUS_PTS_MAX[i];
        if (max <= 0) return;

        List<MajorStatType> pool = new ArrayList<>(List.of(MajorStatType.values()));
        int slots = rollSlotCount(floorSlots, pool.size());
        if (slots <= 0) return;

        Collections.shuffle(pool, ThreadLocalRandom.current());
        RPGItemNBTHelper.setBonusStats(stack,
                rollBonusSlots(slots, GENERIC_BONUS_PTS_MIN[i], max, pool));
    }

    // Indexed by MobRarity ordinal
    private static final int[] GENERIC_BONUS_SLOTS = {2, 2, 3, 3, 4, 4, 5};
    /**
     * The minimum is 1 at every rarity, so each generic bonus stat gets at least one point.
     */
    private static final int[] GENERIC_BONUS_PTS_MIN = {1, 1, 1, 1, 1, 1, 1};
    /**
     * Maximum points per stat grow with rarity: index 0 allows up to 3 points and index 6 up to
     * 40.
     */
    private static final int[] GENERIC_BONUS_PTS_MAX = {3, 6, 10, 15, 21, 30, 40};

    /**
     * Draws uniformly from [min, max) and rounds to one decimal, so rounding can reach max exactly
     * (4.97 gives 5.0). Both bounds 0 or less give 0, and min >= max gives min.
     */
    private static double rollDouble(double min, double max) {
        if (min <= 0 && max <= 0) return 0;
        if (min >= max) return min;
        double value = min + ThreadLocalRandom.current().nextDouble(max - min);
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Both ends are inclusive: rollInt(1, 6) returns 1..6.
     */
    private static int rollInt(int min, int max) {
        if (min >= max) return min;
        return min + ThreadLocalRandom.current().nextInt(max - min + 1);
    }

    /**
     * Rolls damage and penetration from ranges supplied by the caller instead of config. An
     * unknown rarity name makes MobRarity.valueOf throw IllegalArgumentException before the stack
     * is touched. It writes no armor, bonus stats or element bonuses.
     */
    public static void rollFromExternalStats(ItemStack stack, String rarityName,
                                             double physDmgMin, double physDmgMax,
                                             double magDmgMin, double magDmgMax,
                                             double penPhysMin, double penPhysMax,
                                             double penMagMin, double penMagMax) {
        String normalized = rarityName.replace("COMMUNE_RARE", "COMMUN_RARE");
        MobRarity rarity = MobRarity.valueOf(normalized);
        undoTwoHandedScaling(stack);
        RPGItemNBTHelper.clearRollRanges(stack);
        RPGItemNBTHelper.setRarity(stack, rarity);
        rollDurability(stack, rarity);
        rollSellValue(stack, rarity);

        double physDmg = rollDouble(physDmgMin, physDmgMax);
        double magDmg = rollDouble(magDmgMin, magDmgMax);
        double penPhys = rollDouble(penPhysMin, penPhysMax);
        double penMag = rollDouble(penMagMin, penMagMax);

        if (physDmg > 0) RPGItemNBTHelper.setPhysicalDamage(stack, physDmg);
        if (magDmg > 0) RPGItemNBTHelper.setMagicDamage(stack, magDmg);
        if (penPhys > 0) RPGItemNBTHelper.setArmorPenPhysical(stack, penPhys);
        if (penMag > 0) RPGItemNBTHelper.setArmorPenMagical(stack, penMag);

        // The caller's ranges are recorded before the final scaling call, so two-handed weapons
        // get both their values and these ranges multiplied together.
        RPGItemNBTHelper.setRollRange(stack, "physical_damage", physDmgMin, physDmgMax);
        RPGItemNBTHelper.setRollRange(stack, "magic_damage", magDmgMin, magDmgMax);
        RPGItemNBTHelper.setRollRange(stack, "armor_pen_phys", penPhysMin, penPhysMax);
        RPGItemNBTHelper.setRollRange(stack, "armor_pen_magic", penMagMin, penMagMax);
        applyTwoHandedScalingIfNeeded(stack);
    }
}

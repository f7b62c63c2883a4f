/*
 * Reads and writes an item's RPG data as entries of the CompoundTag on an ItemStack. The data
 * covers rarity, armor, damage and penetration, two-handed and external-penalty markers, sell
 * value, durability and mana cost, bonus major stats, per-element percent tables, block stats and
 * the remembered roll ranges. Writers go through getOrCreateTag or m_41784_. Readers first test
 * m_41782_ and then fall back to 0, -1, null, BASIQUE or an empty map. Roll ranges are a nested
 * compound under KEY_ROLL_RANGES, keyed by the RANGE_* ids plus "bonus". scaleRollRanges and
 * scaleAllRollRanges rewrite that compound in place.
 */
package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ObjDoubleConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class RPGItemNBTHelper {
    // Clés NBT standard
    private static final String KEY_RARITY = "aylelrpg_rarity";
    private static final String KEY_PHYS_ARMOR = "aylelrpg_physical_armor";
    private static final String KEY_MAGIC_ARMOR = "aylelrpg_magic_armor";
    private static final String KEY_PHYS_DAMAGE = "aylelrpg_physical_damage";
    private static final String KEY_MAGIC_DAMAGE = "aylelrpg_magic_damage";
    private static final String KEY_RANGED_DAMAGE = "aylelrpg_ranged_damage";
    private static final String KEY_ARMOR_PEN_PHYS = "aylelrpg_armor_pen_phys";
    private static final String KEY_ARMOR_PEN_MAGIC = "aylelrpg_armor_pen_magic";
    private static final String KEY_BONUS_STATS = "aylelrpg_bonus_stats";
    private static final String KEY_SELL_VALUE = "aylelrpg_sell_value";
    private static final String KEY_DURABILITY = "aylelrpg_max_durability";
    private static final String KEY_MANA_COST = "aylelrpg_mana_cost";
    private static final String KEY_TWO_HANDED_DAMAGE_MULT = "aylelrpg_two_handed_damage_mult";
    private static final String KEY_TWO_HANDED_PENETRATION_MULT = "aylelrpg_two_handed_pen_mult";

    // Clés NBT internes
    private static final String KEY_STAT_TYPE = "stat";
    /**
     * Field names inside each compound of the bonus-stat list, written by setBonusStats and read
     * back by getBonusStats.
     */
    private static final String KEY_STAT_VALUE = "value";

    /**
     * Separate from KEY_RARITY: it holds a free-form name string handled by setExternalRarity and
     * getExternalRarity, not a MobRarity constant.
     */
    public static final String EXTERNAL_RARITY_KEY = "aylelrpg_item_rarity";
    private static final String KEY_SELL_VALUE_MIN = "aylelrpg_sell_value_min";
    private static final String KEY_SELL_VALUE_MAX = "aylelrpg_sell_value_max";
    private static final String KEY_ELEMENT_DAMAGE = "aylelrpg_element_damage";
    private static final String KEY_ELEMENT_RESISTANCE = "aylelrpg_element_resistance";
    private static final String KEY_BLOCK_CHANCE = "aylelrpg_block_chance";
    private static final String KEY_BLOCK_SCORE = "aylelrpg_block_score";
    private static final String KEY_PERFECT_BLOCK_CHANCE = "aylelrpg_perfect_block_chance";
    /**
     * The two legacy parry keys are never written here; removeLegacyParryStats only deletes them.
     */
    private static final String KEY_LEGACY_PARRY_CHANCE = "aylelrpg_parry_chance";
    private static final String KEY_LEGACY_PARRY_SCORE = "aylelrpg_parry_score";

    // Plages de valeurs d'origine (min et max)
    private static final String KEY_ROLL_RANGES = "aylelrpg_roll_ranges";
    /**
     * Sits beside the RANGE_* entries in the roll-range compound, but its fields are ints (min,
     * max, floor, max_lines) rather than the doubles used by stat ranges.
     */
    private static final String KEY_RANGE_BONUS = "bonus";

    // Identifiants des stats dont la plage d'origine est mémorisée
    public static final String RANGE_PHYSICAL_ARMOR = "physical_armor";
    /**
     * Each RANGE_* id is both an entry name inside the roll-range compound and a case of
     * getRolledStat; unlike the top-level KEY_* names, they carry no aylelrpg_ prefix.
     */
    public static final String RANGE_MAGIC_ARMOR = "magic_armor";
    public static final String RANGE_PHYSICAL_DAMAGE = "physical_damage";
    public static final String RANGE_MAGIC_DAMAGE = "magic_damage";
    public static final String RANGE_RANGED_DAMAGE = "ranged_damage";
    public static final String RANGE_ARMOR_PEN_PHYS = "armor_pen_phys";
    public static final String RANGE_ARMOR_PEN_MAGIC = "armor_pen_magic";
    public static final String RANGE_BLOCK_CHANCE = "block_chance";
    public static final String RANGE_BLOCK_SCORE = "block_score";
    public static final String RANGE_PERFECT_BLOCK = "perfect_block_chance";

    public static void setRarity(ItemStack stack, MobRarity rarity) {
        // Stores the enum constant's name, so getRarity can rebuild it with valueOf.
        getOrCreateTag(stack).m_128359_(KEY_RARITY, rarity.name());
    }

    public static MobRarity getRarity(ItemStack stack) {
        if (!stack.m_41782_()) return MobRarity.BASIQUE;
        try {
            // A stored name that matches no MobRarity constant makes valueOf throw
            // IllegalArgumentException, which falls back to BASIQUE like a stack with no tag.
            return MobRarity.valueOf(stack.m_41783_().m_128461_(KEY_RARITY));
        } catch (IllegalArgumentException e) {
            return MobRarity.BASIQUE;
        }
    }

    public static boolean hasRPGStats(ItemStack stack) {
        // Only the presence of the rarity key counts, so an item with stats but no rarity is
        // reported as having none.
        return stack.m_41782_() && stack.m_41783_().m_128441_(KEY_RARITY);
    }

    // --- Combat & Défense ---
    public static void setPhysicalArmor(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_PHYS_ARMOR, value);
    }

    public static double getPhysicalArmor(ItemStack stack) {
        // Returns 0 when m_41782_ is false, which is the same value a stored zero gives; the other
        // double stat getters follow this pattern.
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_PHYS_ARMOR);
    }

    public static void setMagicArmor(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_MAGIC_ARMOR, value);
    }

    public static double getMagicArmor(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_MAGIC_ARMOR);
    }

    public static void setPhysicalDamage(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_PHYS_DAMAGE, value);
    }

    public static double getPhysicalDamage(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_PHYS_DAMAGE);
    }

    public static void setMagicDamage(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_MAGIC_DAMAGE, value);
    }

    public static double getMagicDamage(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_MAGIC_DAMAGE);
    }

    public static void setRangedDamage(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_RANGED_DAMAGE, value);
    }

    public static double getRangedDamage(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_RANGED_DAMAGE);
    }

    public static void setArmorPenPhysical(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_ARMOR_PEN_PHYS, value);
    }

    public static double getArmorPenPhysical(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_ARMOR_PEN_PHYS);
    }

    /**
     * Marque une arme comme déjà scalée à deux mains, en mémorisant les multiplicateurs
     * de dégâts et de pénétration appliqués.
     */
    public static void markTwoHandedScaled(ItemStack stack, double damageMultiplier, double penetrationMultiplier) {
        CompoundTag tag = getOrCreateTag(stack);
        tag.m_128347_(KEY_TWO_HANDED_DAMAGE_MULT, damageMultiplier);
        tag.m_128347_(KEY_TWO_HANDED_PENETRATION_MULT, penetrationMultiplier);
    }

    public static boolean isTwoHandedScaled(ItemStack stack) {
        // Only the damage-multiplier key is tested; markTwoHandedScaled always writes both keys
        // together and clearTwoHandedScaled removes both.
        return stack.m_41782_() && stack.m_41783_().m_128441_(KEY_TWO_HANDED_DAMAGE_MULT);
    }

    public static double getTwoHandedDamageMultiplierUsed(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128459_(KEY_TWO_HANDED_DAMAGE_MULT) : 0D;
    }

    public static double getTwoHandedPenetrationMultiplierUsed(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128459_(KEY_TWO_HANDED_PENETRATION_MULT) : 0D;
    }

    public static void clearTwoHandedScaled(ItemStack stack) {
        if (!stack.m_41782_()) return;
        stack.m_41783_().m_128473_(KEY_TWO_HANDED_DAMAGE_MULT);
        stack.m_41783_().m_128473_(KEY_TWO_HANDED_PENETRATION_MULT);
    }

    public static void setArmorPenMagical(ItemStack stack, double value) {
        getOrCreateTag(stack).m_128347_(KEY_ARMOR_PEN_MAGIC, value);
    }

    public static double getArmorPenMagical(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128459_(KEY_ARMOR_PEN_MAGIC);
    }

    public static void setRolledDurability(ItemStack stack, int value) {
        getOrCreateTag(stack).m_128405_(KEY_DURABILITY, value);
    }

    public static void setManaCost(ItemStack stack, float value) {
        getOrCreateTag(stack).m_128350_(KEY_MANA_COST, value);
    }

    public static float getManaCost(ItemStack stack) {
        // -1 is a sentinel for "never set", so a stored cost of 0 stays distinguishable from an
        // absent one.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(KEY_MANA_COST)) return -1f;
        return stack.m_41783_().m_128457_(KEY_MANA_COST);
    }

    public static void setSellValue(ItemStack stack, int value) {
        getOrCreateTag(stack).m_128405_(KEY_SELL_VALUE, value);
    }

    public static int getSellValue(ItemStack stack) {
        // Same -1 sentinel as getManaCost, separating an unset value from a stored 0.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(KEY_SELL_VALUE)) return -1;
        return stack.m_41783_().m_128451_(KEY_SELL_VALUE);
    }

    public static void setSellValueRange(ItemStack stack, int min, int max) {
        // A non-positive max stores nothing. Otherwise min is clamped into [0, max]: min -5 with
        // max 20 stores 0, and min 30 with max 20 stores 20.
        if (max <= 0) return;
        CompoundTag tag = getOrCreateTag(stack);
        tag.m_128405_(KEY_SELL_VALUE_MIN, Math.max(0, Math.min(min, max)));
        tag.m_128405_(KEY_SELL_VALUE_MAX, max);
    }

    public static int[] getSellValueRange(ItemStack stack) {
        // Presence of the max key alone decides; the min is read alongside it, and
        // setSellValueRange always writes both.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(KEY_SELL_VALUE_MAX)) return null;
        return new int[] {
                stack.m_41783_().m_128451_(KEY_SELL_VALUE_MIN),
                stack.m_41783_().m_128451_(KEY_SELL_VALUE_MAX)
        };
    }

    public static int getRolledDurability(ItemStack stack) {
        // -1 when no durability was rolled; see setRolledDurability.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(KEY_DURABILITY)) return -1;
        return stack.m_41783_().m_128451_(KEY_DURABILITY);
    }

    public static void setBonusStats(ItemStack stack, Map<MajorStatType, Integer> bonusStats) {
        // Builds a new list each call, so the stored bonus stats are replaced rather than merged.
        // Unboxing a null Integer value would throw here.
        ListTag list = new ListTag();

        for (Map.Entry<MajorStatType, Integer> entry : bonusStats.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(KEY_STAT_TYPE, entry.getKey().name());
            tag.m_128405_(KEY_STAT_VALUE, entry.getValue());
            list.add(tag);
        }

        getOrCreateTag(stack).m_128365_(KEY_BONUS_STATS, list);
    }

    public static Map<MajorStatType, Integer> getBonusStats(ItemStack stack) {
        // m_128425_ with id 9 gates the read; anything else stored under the key yields the
        // immutable empty map, which callers must not modify.
        if (!stack.m_41782_() || !stack.m_41783_().m_128425_(KEY_BONUS_STATS, 9)) {
            return Collections.emptyMap();
        }

        ListTag list = stack.m_41783_().m_128437_(KEY_BONUS_STATS, 10);
        // LinkedHashMap keeps the list order. If a stat type appears twice, put keeps the later
        // value.
        Map<MajorStatType, Integer> result = new LinkedHashMap<>();

        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            try {
                MajorStatType type = MajorStatType.valueOf(tag.m_128461_(KEY_STAT_TYPE));
                int value = tag.m_128451_(KEY_STAT_VALUE);
                result.put(type, value);
            } catch (IllegalArgumentException ignored) {
                // Ignore les entrées dont le type est invalide.
            }
        }

        return result;
    }

    // ── Dégâts / résistances élémentaires (pourcents) ────────────────────────────
    public static void setElementDamagePercents(ItemStack stack, Map<String, Double> percents) {
        writeElementTable(stack, KEY_ELEMENT_DAMAGE, percents);
    }

    public static void setElementResistancePercents(ItemStack stack, Map<String, Double> percents) {
        writeElementTable(stack, KEY_ELEMENT_RESISTANCE, percents);
    }

    public static void forEachElementDamagePercent(ItemStack stack, ObjDoubleConsumer<String> consumer) {
        readElementTable(stack, KEY_ELEMENT_DAMAGE, consumer);
    }

    public static void forEachElementResistancePercent(ItemStack stack, ObjDoubleConsumer<String> consumer) {
        readElementTable(stack, KEY_ELEMENT_RESISTANCE, consumer);
    }

    private static void writeElementTable(ItemStack stack, String key, Map<String, Double> percents) {
        // A null or empty map deletes the whole table instead of writing an empty one.
        if (percents == null || percents.isEmpty()) {
            if (stack.m_41782_()) stack.m_41783_().m_128473_(key);
            return;
        }

        CompoundTag table = new CompoundTag();
        percents.forEach((element, value) -> {
            // Null keys, null values and exact zeros are dropped. A map holding only zeros
            // therefore still overwrites the old table with an empty compound.
            if (element != null && value != null && value != 0D) table.m_128347_(element, value);
        });
        getOrCreateTag(stack).m_128365_(key, table);
    }

    // ── Blocage (pourcents / scores de dégâts) ───────────────────────────────────
    public static void setBlockChance(ItemStack stack, double percent) {
        getOrCreateTag(stack).m_128347_(KEY_BLOCK_CHANCE, percent);
    }

    public static double getBlockChance(ItemStack stack) {
        // Unlike most getters, the block getters accept a null stack and also treat a stack for
        // which m_41619_ is true as having no block stats, returning 0.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return 0D;
        return stack.m_41783_().m_128459_(KEY_BLOCK_CHANCE);
    }

    public static void setBlockScore(ItemStack stack, double score) {
        getOrCreateTag(stack).m_128347_(KEY_BLOCK_SCORE, score);
    }

    public static double getBlockScore(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return 0D;
        return stack.m_41783_().m_128459_(KEY_BLOCK_SCORE);
    }

    /** Chance de blocage parfait. */
    public static void setPerfectBlockChance(ItemStack stack, double percent) {
        getOrCreateTag(stack).m_128347_(KEY_PERFECT_BLOCK_CHANCE, percent);
    }

    public static double getPerfectBlockChance(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return 0D;
        return stack.m_41783_().m_128459_(KEY_PERFECT_BLOCK_CHANCE);
    }

    public static boolean hasBlockStats(ItemStack stack) {
        // True if any one of the three block keys is present, even if its value is 0.
        return stack != null && !stack.m_41619_() && stack.m_41782_()
                && (stack.m_41783_().m_128441_(KEY_BLOCK_CHANCE)
                || stack.m_41783_().m_128441_(KEY_BLOCK_SCORE)
                || stack.m_41783_().m_128441_(KEY_PERFECT_BLOCK_CHANCE));
    }

    public static void removeLegacyParryStats(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return;
        CompoundTag tag = stack.m_41783_();
        tag.m_128473_(KEY_LEGACY_PARRY_CHANCE);
        tag.m_128473_(KEY_LEGACY_PARRY_SCORE);
        // The parry entries are also removed from the roll-range compound, but only when m_128425_
        // accepts it with id 10.
        if (tag.m_128425_(KEY_ROLL_RANGES, 10)) {
            CompoundTag ranges = tag.m_128469_(KEY_ROLL_RANGES);
            ranges.m_128473_("parry_chance");
            ranges.m_128473_("parry_score");
        }
    }

    private static void readElementTable(ItemStack stack, String key, ObjDoubleConsumer<String> consumer) {
        // No null check on stack, unlike the block getters. Absent tables and zero entries produce
        // no callback, so consumers only see non-zero percents.
        if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128425_(key, 10)) return;
        CompoundTag table = stack.m_41783_().m_128469_(key);
        for (String element : table.m_128431_()) {
            double value = table.m_128459_(element);
            if (value != 0D) consumer.accept(element, value);
        }
    }

    /** Stats dont la plage d'origine est mémorisée. */
    public static final String[] RANGED_STAT_KEYS = {
            RANGE_PHYSICAL_ARMOR, RANGE_MAGIC_ARMOR,
            RANGE_BLOCK_CHANCE, RANGE_BLOCK_SCORE, RANGE_PERFECT_BLOCK,
            RANGE_PHYSICAL_DAMAGE, RANGE_RANGED_DAMAGE, RANGE_MAGIC_DAMAGE,
            RANGE_ARMOR_PEN_PHYS, RANGE_ARMOR_PEN_MAGIC
    };

    /** Lit la valeur d'une stat par son identifiant de plage. */
    public static double getRolledStat(ItemStack stack, String rangeKey) {
        // Maps a RANGE_* id to its getter. Unknown ids return 0, and a null rangeKey makes the
        // string switch throw NullPointerException.
        return switch (rangeKey) {
            case RANGE_PHYSICAL_ARMOR -> getPhysicalArmor(stack);
            case RANGE_MAGIC_ARMOR -> getMagicArmor(stack);
            case RANGE_PHYSICAL_DAMAGE -> getPhysicalDamage(stack);
            case RANGE_MAGIC_DAMAGE -> getMagicDamage(stack);
            case RANGE_RANGED_DAMAGE -> getRangedDamage(stack);
            case RANGE_ARMOR_PEN_PHYS -> getArmorPenPhysical(stack);
            case RANGE_ARMOR_PEN_MAGIC -> getArmorPenMagical(stack);
            case RANGE_BLOCK_CHANCE -> getBlockChance(stack);
            case RANGE_BLOCK_SCORE -> getBlockScore(stack);
            case RANGE_PERFECT_BLOCK -> getPerfectBlockChance(stack);
            default -> 0D;
        };
    }

    public static boolean hasRollRanges(ItemStack stack) {
        // Checks only that the roll-range compound exists, not that any particular range is inside
        // it.
        return stack.m_41782_() && stack.m_41783_().m_128425_(KEY_ROLL_RANGES, 10);
    }

    public static void clearRollRanges(ItemStack stack) {
        if (stack.m_41782_()) stack.m_41783_().m_128473_(KEY_ROLL_RANGES);
    }

    public static void setRollRange(ItemStack stack, String rangeKey, double min, double max) {
        // Non-positive max stores nothing, so getRollRange returns null for that id. The min is
        // clamped into [0, max] as in setSellValueRange: min 12 with max 8 stores 8.
        if (max <= 0) return;
        CompoundTag root = getOrCreateTag(stack);
        // The compound is fetched, updated and put back under KEY_ROLL_RANGES so it ends up
        // attached to the root whether or not it was already there; writing a new range compound
        // replaces any earlier range for the same id.
        CompoundTag ranges = root.m_128469_(KEY_ROLL_RANGES);
        CompoundTag range = new CompoundTag();
        range.m_128347_("min", Math.max(0D, Math.min(min, max)));
        range.m_128347_("max", max);
        ranges.m_128365_(rangeKey, range);
        root.m_128365_(KEY_ROLL_RANGES, ranges);
    }

    /** @return un tableau {@code {min, max}} ou {@code null} si aucune plage n'est mémorisée. */
    public static double[] getRollRange(ItemStack stack, String rangeKey) {
        if (!hasRollRanges(stack)) return null;
        CompoundTag ranges = stack.m_41783_().m_128469_(KEY_ROLL_RANGES);
        // Null both when the whole table is absent and when only this id has no entry.
        if (!ranges.m_128425_(rangeKey, 10)) return null;
        CompoundTag range = ranges.m_128469_(rangeKey);
        return new double[] {range.m_128459_("min"), range.m_128459_("max")};
    }

    /** Mémorise la plage du bonus aléatoire et ses nombres de lignes. */
    public static void setBonusRollRange(ItemStack stack, int min, int max, int floorLines, int maxLines) {
        // Skips storing when max or maxLines is not positive; min and floor are stored as given,
        // without the clamping that setRollRange applies.
        if (max <= 0 || maxLines <= 0) return;
        CompoundTag root = getOrCreateTag(stack);
        CompoundTag ranges = root.m_128469_(KEY_ROLL_RANGES);
        CompoundTag bonus = new CompoundTag();
        bonus.m_128405_("min", min);
        bonus.m_128405_("max", max);
        bonus.m_128405_("floor", floorLines);
        bonus.m_128405_("max_lines", maxLines);
        ranges.m_128365_(KEY_RANGE_BONUS, bonus);
        root.m_128365_(KEY_ROLL_RANGES, ranges);
    }

    /** @return un tableau {@code {min, max, floor, max_lines}} ou {@code null}. */
    public static int[] getBonusRollRange(ItemStack stack) {
        if (!hasRollRanges(stack)) return null;
        CompoundTag ranges = stack.m_41783_().m_128469_(KEY_ROLL_RANGES);
        if (!ranges.m_128425_(KEY_RANGE_BONUS, 10)) return null;
        CompoundTag bonus = ranges.m_128469_(KEY_RANGE_BONUS);
        // Missing fields are read by m_128451_ as written; order is min, max, floor, max_lines.
        return new int[] {
                bonus.m_128451_("min"), bonus.m_128451_("max"),
                bonus.m_128451_("floor"), bonus.m_128451_("max_lines")
        };
    }

    /**
     * Met à l'échelle les plages des stats de dégâts et de pénétration ; un multiplicateur
     * négatif, nul ou égal à 1 laisse la plage inchangée.
     */
    public static void scaleRollRanges(ItemStack stack, double damageMultiplier, double penetrationMultiplier) {
        // Only stat ranges already stored are touched; the bonus entry and the stat values
        // themselves stay unchanged.
        if (!hasRollRanges(stack)) return;
        CompoundTag ranges = stack.m_41783_().m_128469_(KEY_ROLL_RANGES);
        for (String key : RANGED_STAT_KEYS) {
            if (!ranges.m_128425_(key, 10)) continue;
            boolean damage = key.equals(RANGE_PHYSICAL_DAMAGE) || key.equals(RANGE_MAGIC_DAMAGE)
                    || key.equals(RANGE_RANGED_DAMAGE);
            boolean penetration = key.equals(RANGE_ARMOR_PEN_PHYS) || key.equals(RANGE_ARMOR_PEN_MAGIC);
            // Armor and block ranges get multiplier 1 and are skipped. Example: physical_damage
            // range {4, 10} with damageMultiplier 1.5 becomes {6, 15}, while physical_armor is
            // left as is.
            double multiplier = damage ? damageMultiplier : penetration ? penetrationMultiplier : 1D;
            if (multiplier <= 0D || multiplier == 1D) continue;
            CompoundTag range = ranges.m_128469_(key);
            range.m_128347_("min", range.m_128459_("min") * multiplier);
            range.m_128347_("max", range.m_128459_("max") * multiplier);
        }
    }

    private static final String KEY_EXTERNAL_PENALTY = "aylelrpg_external_penalty";

    /** L'objet porte-t-il déjà une pénalité externe ? */
    public static boolean hasExternalPenalty(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_(KEY_EXTERNAL_PENALTY);
    }

    /** Marque l'objet avec le multiplicateur appliqué. */
    public static void markExternalPenalty(ItemStack stack, double multiplier) {
        // The multiplier value is stored, but hasExternalPenalty only tests that the key is
        // present.
        getOrCreateTag(stack).m_128347_(KEY_EXTERNAL_PENALTY, multiplier);
    }

    /** Retire le marqueur de pénalité externe. */
    public static void clearExternalPenalty(ItemStack stack) {
        if (!stack.m_41782_()) return;
        stack.m_41783_().m_128473_(KEY_EXTERNAL_PENALTY);
    }

    /**
     * Multiplie toutes les plages mémorisées par le facteur ; les bornes du bonus sont
     * arrondies et gardées à au moins 1.
     */
    public static void scaleAllRollRanges(ItemStack stack, double multiplier) {
        // Unlike scaleRollRanges, every listed range is multiplied and the multiplier's sign is
        // not checked; only exactly 1.0 is skipped.
        if (!hasRollRanges(stack) || multiplier == 1.0) return;
        CompoundTag ranges = stack.m_41783_().m_128469_(KEY_ROLL_RANGES);
        for (String key : RANGED_STAT_KEYS) {
            if (!ranges.m_128425_(key, 10)) continue;
            CompoundTag range = ranges.m_128469_(key);
            range.m_128347_("min", range.m_128459_("min") * multiplier);
            range.m_128347_("max", range.m_128459_("max") * multiplier);
        }
        if (ranges.m_128425_(KEY_RANGE_BONUS, 10)) {
            CompoundTag bonus = ranges.m_128469_(KEY_RANGE_BONUS);
            // Bonus bounds are rounded and kept at least 1, with min no larger than max. Example:
            // min 2, max 5, multiplier 0.1 gives max round(0.5) = 1 and min max(1, round(0.2)) =
            // 1, so {1, 1}.
            int max = Math.max(1, (int) Math.round(bonus.m_128451_("max") * multiplier));
            int min = Math.min(max, Math.max(1, (int) Math.round(bonus.m_128451_("min") * multiplier)));
            bonus.m_128405_("min", min);
            bonus.m_128405_("max", max);
        }
    }

    private static CompoundTag getOrCreateTag(ItemStack stack) {
        // Every writer in this class relies on this call, or on m_41784_ directly, to get a tag it
        // can write into.
        return stack.m_41784_();
    }

    /**
     * Retire la valeur de vente, sa plage et la rareté externe. Le tag est supprimé s'il
     * devient vide. Renvoie {@code true} si quelque chose a été retiré.
     */
    public static boolean clearSellValueAndExternalRarity(ItemStack stack) {
        if (!stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        // Becomes true only if one of the four keys was actually present. A tag that is already
        // empty but held none of them is left untouched.
        boolean changed = false;
        if (tag.m_128441_(KEY_SELL_VALUE)) {
            tag.m_128473_(KEY_SELL_VALUE);
            changed = true;
        }
        if (tag.m_128441_(KEY_SELL_VALUE_MIN)) {
            tag.m_128473_(KEY_SELL_VALUE_MIN);
            changed = true;
        }
        if (tag.m_128441_(KEY_SELL_VALUE_MAX)) {
            tag.m_128473_(KEY_SELL_VALUE_MAX);
            changed = true;
        }
        if (tag.m_128441_(EXTERNAL_RARITY_KEY)) {
            tag.m_128473_(EXTERNAL_RARITY_KEY);
            changed = true;
        }
        // The tag is dropped via m_41751_(null) only after a removal has left it empty, so
        // unrelated data on the stack keeps the tag alive.
        if (changed && tag.m_128456_()) {
            stack.m_41751_(null);
        }
        return changed;
    }

    /** Marque l'objet avec le nom d'une rareté externe. */
    public static void setExternalRarity(ItemStack stack, String rarityName) {
        // Same call as getOrCreateTag. rarityName is stored as given, and getExternalRarity treats
        // an empty name as unset.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(EXTERNAL_RARITY_KEY, rarityName);
    }

    /** Retourne la rareté externe si définie, null sinon. */
    public static String getExternalRarity(ItemStack stack) {
        if (!stack.m_41782_()) return null;
        CompoundTag tag = stack.m_41783_();
        // A stored empty string is returned as null, so callers only have to check for null.
        if (tag == null || !tag.m_128441_(EXTERNAL_RARITY_KEY)) return null;
        String val = tag.m_128461_(EXTERNAL_RARITY_KEY);
        return val.isEmpty() ? null : val;
    }
}

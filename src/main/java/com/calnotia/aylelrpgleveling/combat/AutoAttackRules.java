/*
 * Holds a string-keyed table of numeric settings and derives auto-attack figures from it: damage
 * ratios for classes, pets and bare hands, attacks per second built from a class base, stat
 * points, weapon and posture, pet base speeds, pet stat affinities, bow draw factors and tick
 * gaps. apply swaps in a whole new table and empties every per-item and per-entity-type cache, so
 * later lookups read the new values. Readers go through the volatile table reference, and the
 * ConcurrentHashMap caches are filled lazily on the first lookup of each item or type. Ratio
 * methods turn stored percents into fractions. The speed percent methods return raw percents,
 * which computeAttacksPerSecond turns into multiplying factors.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.registries.ForgeRegistries;

public final class AutoAttackRules {

    /**
     * Key prefixes; a class id, entity type id, weapon type name, posture name or item id is
     * appended to each to form a table key.
     */
    public static final String RATIO_CLASS_PREFIX   = "ratio.class.";
    public static final String RATIO_PET_PREFIX     = "ratio.pet.";
    public static final String SPEED_CLASS_PREFIX   = "speed.class.";
    public static final String WEAPON_SPEED_PREFIX  = "weapon.speed.";
    public static final String WEAPON_AUTO_PREFIX   = "weapon.auto.";
    public static final String POSTURE_PREFIX       = "posture.";
    public static final String ITEM_SPEED_PREFIX    = "item.speed.";
    public static final String ITEM_AUTO_PREFIX     = "item.auto.";

    public static final String RATIO_NO_CLASS    = "ratio.no_class";
    public static final String RATIO_UNKNOWN_CLASS = "ratio.unknown_class";
    public static final String RATIO_PET_DEFAULT   = "ratio.pet_default";
    public static final String RATIO_UNARMED       = "ratio.unarmed";

    public static final String SPEED_UNARMED          = "speed.unarmed_percent";
    public static final String SPEED_NO_CLASS         = "speed.no_class";
    public static final String SPEED_UNKNOWN_CLASS    = "speed.unknown_class";
    public static final String SPEED_PER_POINT        = "speed.bonus_percent_per_point";
    public static final String SPEED_BONUS_MAX        = "speed.bonus_max_percent";
    public static final String SPEED_BONUS_HALF       = "speed.bonus_half_points";
    public static final String SPEED_MAX              = "speed.max_attacks_per_second";
    public static final String SPEED_MIN              = "speed.min_attacks_per_second";

    public static final String SPEED_PET_PREFIX           = "speed.pet.";
    public static final String PET_AFFINITY_PREFIX       = "affinity.pet.";
    public static final String SPEED_PET_MELEE_DEFAULT    = "speed.pet_melee_default";
    public static final String SPEED_PET_RANGED_DEFAULT   = "speed.pet_ranged_default";
    public static final String SPEED_BOW_REFERENCE        = "speed.bow_draw_reference";

    /**
     * Posture names appended to POSTURE_PREFIX; the table value under that key is a multiplier, so
     * 1.1 means +10%.
     */
    public static final String POSTURE_ONE_HANDED     = "one_handed";
    public static final String POSTURE_WITH_SHIELD    = "one_handed_with_shield";
    public static final String POSTURE_DUAL_WIELD     = "dual_wield";
    public static final String POSTURE_TWO_HANDED     = "two_handed";

    /**
     * Only ever replaced as a whole by apply, never changed in place; volatile so readers on other
     * threads see the new map. Empty until the first apply.
     */
    private static volatile Map<String, Double> table = Map.of();

    private static final Map<EntityType<?>, Double> PET_RATIO_BY_TYPE = new ConcurrentHashMap<>();

    /**
     * These item caches and the pet speed cache store NaN for a missing entry, so an item or type
     * without its own value is not looked up again until the next apply.
     */
    private static final Map<Item, Double> OWN_SPEED_BY_ITEM = new ConcurrentHashMap<>();
    private static final Map<Item, Double> OWN_AUTO_BY_ITEM  = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Double> PET_SPEED_BY_TYPE = new ConcurrentHashMap<>();

    /**
     * Per entity type, maps stat to affinity name to value; an empty map is cached for types that
     * have no entries.
     */
    private static final Map<EntityType<?>, Map<MajorStatType, Map<String, Double>>> PET_AFFINITY_BY_TYPE = new ConcurrentHashMap<>();

    private AutoAttackRules() {}

    public static void apply(Map<String, Double> values) {
        // Map.copyOf throws on null keys or values, so such a map fails here before any cache is
        // cleared.
        table = values == null ? Map.of() : Map.copyOf(values);
        // Every cache was built from the old table and would otherwise keep serving old values.
        PET_RATIO_BY_TYPE.clear();
        OWN_SPEED_BY_ITEM.clear();
        OWN_AUTO_BY_ITEM.clear();
        PET_SPEED_BY_TYPE.clear();
        PET_AFFINITY_BY_TYPE.clear();
    }

    /**
     * A mutable copy, so callers can edit it without touching the live table.
     */
    public static Map<String, Double> snapshot() {
        return new HashMap<>(table);
    }

    /**
     * True once apply has received a non-empty map.
     */
    public static boolean isLoaded() {
        return !table.isEmpty();
    }

    /**
     * Example: "ratio.class.warrior" = 80 gives 0.8, and a negative value clamps to 0. A null or
     * empty id reads ratio.no_class, and an id without its own key reads ratio.unknown_class; both
     * default to 30, giving 0.3.
     */
    public static double ratioForClass(String classId) {
        if (classId == null || classId.isEmpty()) return percent(RATIO_NO_CLASS, 30.0);
        Double v = table.get(RATIO_CLASS_PREFIX + classId);
        return (v != null) ? Math.max(0.0, v) / 100.0 : percent(RATIO_UNKNOWN_CLASS, 30.0);
    }

    /**
     * The id is used exactly as given, without normalizeKey, so it must match the key's case.
     */
    public static double ratioForPet(String entityTypeId) {
        Double v = (entityTypeId == null) ? null : table.get(RATIO_PET_PREFIX + entityTypeId);
        return (v != null) ? Math.max(0.0, v) / 100.0 : percent(RATIO_PET_DEFAULT, 50.0);
    }

    public static double unarmedRatio() {
        return percent(RATIO_UNARMED, 1.0);
    }

    /**
     * Order matters. Ranged weapons are never unarmed, even without damage values. A digging tool
     * with no weapon type counts as unarmed even if it carries damage, because that check comes
     * before the damage check. Otherwise any physical or magic damage means armed, and an item
     * with neither is armed only if the classifier calls it a weapon.
     */
    public static boolean isUnarmed(ItemStack held) {
        if (held == null || held.m_41619_()) return true;

        if (RPGItemClassifier.isRangedWeapon(held)) return false;

        if (isDiggingTool(held) && RPGWeaponTypeClassifier.getWeaponType(held) == null) {
            return true;
        }

        if (RPGItemNBTHelper.getPhysicalDamage(held) > 0.0 || RPGItemNBTHelper.getMagicDamage(held) > 0.0) {
            return false;
        }
        return !RPGItemClassifier.isWeapon(held);
    }

    /**
     * The axe test must come first because AxeItem is a subclass of DiggerItem and would otherwise
     * match below.
     */
    private static boolean isDiggingTool(ItemStack stack) {
        // Axes are treated as weapons, not as digging tools.
        if (stack.m_41720_() instanceof AxeItem || stack.canPerformAction(ToolActions.AXE_DIG)) {
            return false;
        }
        return stack.m_41720_() instanceof DiggerItem
                || stack.canPerformAction(ToolActions.PICKAXE_DIG)
                || stack.canPerformAction(ToolActions.SHOVEL_DIG)
                || stack.canPerformAction(ToolActions.HOE_DIG);
    }

    public static double unarmedSpeedPercent() {
        // The default of -50 makes bare-handed attacks half as fast, a weapon factor of 0.5 before
        // posture is added.
        return table.getOrDefault(SPEED_UNARMED, -50.0);
    }

    /**
     * Result cached per type until the next apply; a type with no registry key falls back to the
     * pet default ratio.
     */
    public static double ratioForPetType(EntityType<?> type) {
        if (type == null) return percent(RATIO_PET_DEFAULT, 50.0);
        Double cached = PET_RATIO_BY_TYPE.get(type);
        if (cached != null) return cached;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        double ratio = ratioForPet(key == null ? null : key.toString());
        PET_RATIO_BY_TYPE.put(type, ratio);
        return ratio;
    }

    /**
     * Reads keys shaped "affinity.pet.<entity id>|<stat>|<name>". The entity id is normalized, the
     * stat is matched ignoring case, and the name is kept as written. Entries with other than two
     * parts after the prefix, or with a null or zero value or an unknown stat, are skipped. The
     * whole table is scanned once per type and the result cached.
     */
    public static Map<MajorStatType, Map<String, Double>> petStatAffinities(EntityType<?> type) {
        if (type == null) return Map.of();
        Map<MajorStatType, Map<String, Double>> cached = PET_AFFINITY_BY_TYPE.get(type);
        if (cached != null) return cached;

        Map<MajorStatType, Map<String, Double>> result = Map.of();
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key != null) {
            // Only the entity id is normalized here; table keys are compared as stored, so a key
            // with upper-case letters never matches.
            String prefix = PET_AFFINITY_PREFIX + normalizeKey(key.toString()) + "|";
            Map<MajorStatType, Map<String, Double>> found = new EnumMap<>(MajorStatType.class);
            for (Map.Entry<String, Double> entry : table.entrySet()) {
                if (!entry.getKey().startsWith(prefix)) continue;
                String[] parts = entry.getKey().substring(prefix.length()).split("\\|");
                if (parts.length != 2 || entry.getValue() == null || entry.getValue() == 0.0) continue;
                MajorStatType stat = majorStatOf(parts[0]);
                if (stat == null) continue;
                found.computeIfAbsent(stat, s -> new HashMap<>()).put(parts[1], entry.getValue());
            }
            if (!found.isEmpty()) {
                // Inner maps become immutable copies and the outer map is wrapped, so one cached
                // result can be handed to every caller.
                found.replaceAll((s, m) -> Map.copyOf(m));
                result = Collections.unmodifiableMap(found);
            }
        }
        // An empty result is cached as well, so types without affinities skip the scan next time.
        PET_AFFINITY_BY_TYPE.put(type, result);
        return result;
    }

    private static MajorStatType majorStatOf(String name) {
        for (MajorStatType stat : MajorStatType.values()) {
            if (stat.name().equalsIgnoreCase(name)) return stat;
        }
        return null;
    }

    /**
     * Keys use the enum constant's exact name, e.g. "weapon.speed." followed by that name.
     */
    public static double weaponSpeedPercent(WeaponType type) {
        if (type == null) return 0.0;
        return table.getOrDefault(WEAPON_SPEED_PREFIX + type.name(), 0.0);
    }

    public static double weaponAutoDamagePercent(WeaponType type) {
        if (type == null) return 0.0;
        return table.getOrDefault(WEAPON_AUTO_PREFIX + type.name(), 0.0);
    }

    /**
     * An item's own entry wins even when it is 0; without one, the weapon type's percent is used,
     * and a stack with no weapon type gives 0.
     */
    public static double weaponSpeedPercentOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0.0;
        double own = ownBonus(stack.m_41720_(), ITEM_SPEED_PREFIX, OWN_SPEED_BY_ITEM);
        return Double.isNaN(own) ? weaponSpeedPercent(RPGWeaponTypeClassifier.getWeaponType(stack)) : own;
    }

    public static double weaponAutoDamagePercentOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0.0;
        double own = ownBonus(stack.m_41720_(), ITEM_AUTO_PREFIX, OWN_AUTO_BY_ITEM);
        return Double.isNaN(own) ? weaponAutoDamagePercent(RPGWeaponTypeClassifier.getWeaponType(stack)) : own;
    }

    // Returns NaN (also cached) when the item has no own entry in the table.
    private static double ownBonus(Item item, String prefix, Map<Item, Double> cache) {
        // Lookup order is the item's config id for RPGConfiguredItem, then its registry id.
        Double cached = cache.get(item);
        if (cached != null) return cached;
        // The table is read once, so both lookups and the check after caching use the same map.
        Map<String, Double> current = table;
        Double value = null;
        if (item instanceof RPGConfiguredItem rpg) {
            value = current.get(prefix + rpg.getItemConfigId());
        }
        if (value == null) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key != null) value = current.get(prefix + key.toString());
        }
        double result = (value != null) ? value : Double.NaN;
        cache.put(item, result);
        // A value derived from a table that apply has since replaced is dropped again.
        if (table != current) cache.remove(item, result);
        return result;
    }

    /**
     * Floors at 0.01 so a zero or negative setting can't reduce the attack speed to nothing.
     */
    public static double baseSpeedForClass(String classId) {
        if (classId == null || classId.isEmpty()) {
            return Math.max(0.01, table.getOrDefault(SPEED_NO_CLASS, 0.7));
        }
        Double v = table.get(SPEED_CLASS_PREFIX + classId);
        return Math.max(0.01, v != null ? v : table.getOrDefault(SPEED_UNKNOWN_CLASS, 0.7));
    }

    /**
     * Saturating curve max * raw / (raw + half). With defaults, 1000 points give raw 1000 and 300
     * * 1000 / 2000 = 150%; 3000 points give 225%; the bonus approaches but never reaches 300%. If
     * max or half is zero or less, raw is returned linearly and uncapped.
     */
    public static double statSpeedBonusPercent(double attackSpeedPoints) {
        double raw = Math.max(0.0, attackSpeedPoints) * table.getOrDefault(SPEED_PER_POINT, 1.0);
        double max = table.getOrDefault(SPEED_BONUS_MAX, 300.0);
        double half = table.getOrDefault(SPEED_BONUS_HALF, 1000.0);
        if (max <= 0.0 || half <= 0.0) return raw;
        return max * raw / (raw + half);
    }

    /**
     * A multiplier of 1.2 gives +20; a missing posture gives 0.
     */
    public static double posturePercent(String posture) {
        if (posture == null) return 0.0;
        Double multiplier = table.get(POSTURE_PREFIX + posture);
        return multiplier == null ? 0.0 : (multiplier - 1.0) * 100.0;
    }

    public static double attacksPerSecondHolding(String classId, double attackSpeedPoints, ItemStack held, String posture) {
        // Bare hands use the unarmed percent instead of any item or weapon type percent.
        double weaponPercent = isUnarmed(held) ? unarmedSpeedPercent() : weaponSpeedPercentOf(held);
        return computeAttacksPerSecond(classId, attackSpeedPoints, weaponPercent, posture);
    }

    public static double attacksPerSecond(String classId, double attackSpeedPoints, WeaponType heldType, String posture) {
        return computeAttacksPerSecond(classId, attackSpeedPoints, weaponSpeedPercent(heldType), posture);
    }

    /**
     * Example: base 0.7, 1000 points give statFactor 2.5, weapon +10 and posture -20 give
     * weaponFactor 0.9, so aps = 0.7 * 2.5 * 0.9 = 1.575, inside the default range 0.1 to 5.
     * weaponFactor floors at 0, which the minimum then lifts; the minimum is at least 0.01 and the
     * maximum is raised to the minimum if set lower.
     */
    private static double computeAttacksPerSecond(String classId, double attackSpeedPoints,
                                                  double weaponSpeedPercent, String posture) {
        double statFactor = 1.0 + statSpeedBonusPercent(attackSpeedPoints) / 100.0;
        double weaponFactor = Math.max(0.0, 1.0 + (weaponSpeedPercent + posturePercent(posture)) / 100.0);
        double aps = baseSpeedForClass(classId) * statFactor * weaponFactor;
        double min = Math.max(0.01, table.getOrDefault(SPEED_MIN, 0.1));
        double max = Math.max(min, table.getOrDefault(SPEED_MAX, 5.0));
        return Math.max(min, Math.min(max, aps));
    }

    /**
     * Same stat bonus and clamp as computeAttacksPerSecond, but applied to a given base with no
     * class, weapon or posture factor.
     */
    public static double attacksPerSecondFromBase(double base, double attackSpeedPoints) {
        double aps = Math.max(0.01, base) * (1.0 + statSpeedBonusPercent(attackSpeedPoints) / 100.0);
        double min = Math.max(0.01, table.getOrDefault(SPEED_MIN, 0.1));
        double max = Math.max(min, table.getOrDefault(SPEED_MAX, 5.0));
        return Math.max(min, Math.min(max, aps));
    }

    /**
     * Defaults are 0.5 for ranged and 1.0 for melee. The key appends the ResourceLocation's string
     * form as is, and a missing entry is cached as NaN so later calls use the fallback directly.
     */
    public static double baseSpeedForPetType(EntityType<?> type, boolean ranged) {
        double fallback = Math.max(0.01, table.getOrDefault(
                ranged ? SPEED_PET_RANGED_DEFAULT : SPEED_PET_MELEE_DEFAULT,
                ranged ? 0.5 : 1.0));
        if (type == null) return fallback;

        Double cached = PET_SPEED_BY_TYPE.get(type);
        if (cached == null) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            Double v = key == null ? null : table.get(SPEED_PET_PREFIX + key);
            cached = (v != null) ? v : Double.NaN;
            PET_SPEED_BY_TYPE.put(type, cached);
        }
        return Double.isNaN(cached) ? fallback : Math.max(0.01, cached);
    }

    /**
     * A missing, zero or negative setting gives 1.0, so drawSpeedFactor never divides by zero.
     */
    public static double bowDrawReference() {
        double v = table.getOrDefault(SPEED_BOW_REFERENCE, 1.0);
        return v > 0.0 ? v : 1.0;
    }

    /**
     * Example: 2 attacks per second against a reference of 1 gives 2.0. Zero, negative or NaN
     * input gives 1.0, since !(x > 0) is also true for NaN.
     */
    public static double drawSpeedFactor(double attacksPerSecond) {
        if (!(attacksPerSecond > 0.0)) return 1.0;
        return attacksPerSecond / bowDrawReference();
    }

    /**
     * Minecraft runs 20 ticks per second. Example: 1.575 attacks per second gives 20 / 1.575 =
     * 12.7, rounded to 13; 30 gives 0.67, rounded to 1. The result never drops below 1, and zero,
     * negative or NaN input gives 20.
     */
    public static int ticksBetweenAttacks(double attacksPerSecond) {
        if (!(attacksPerSecond > 0.0)) return 20;
        return Math.max(1, (int) Math.round(20.0 / attacksPerSecond));
    }

    /**
     * Null becomes ""; otherwise trimmed and lower-cased with Locale.ROOT so the result does not
     * depend on the system locale.
     */
    public static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Negative settings clamp to 0 before the percent becomes a fraction.
     */
    private static double percent(String key, double fallbackPercent) {
        return Math.max(0.0, table.getOrDefault(key, fallbackPercent)) / 100.0;
    }
}

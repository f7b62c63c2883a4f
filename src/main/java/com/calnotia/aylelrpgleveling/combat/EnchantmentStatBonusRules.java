package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.enchantment.EnchantmentCountLimitRules;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * <b>Separate store:</b> stat bonus rules from enchantments.
 *
 * <p>Per enchantment ID, a rule gives a percentage bonus per level to RPG stats - either
 * <b>unconditional</b> (condition {@code ""}) or <b>conditional</b> (projectile hits, explosions,
 * undead, arthropod or aquatic opponents), applying only to the matching hit.
 *
 * <p><b>Entry point:</b> {@link #applyUnconditional(LivingEntity, Map)} applies the unconditional
 * bonuses of the equipment in the stats pass. Conditional bonuses are applied per hit by
 * {@link #statAgainstHit}.
 *
 * <p>All bonuses are scaled by the stack's enchantment potency, see
 * {@link EnchantmentCountLimitRules#potencyOf}.
 */
public final class EnchantmentStatBonusRules {

    /** <b>Condition constants</b> recognized in rules. */
    public static final String CONDITION_NONE = "";
    public static final String CONDITION_PROJECTILE = "projectile";
    public static final String CONDITION_EXPLOSION = "explosion";
    public static final String CONDITION_TARGET_UNDEAD = "target_undead";
    public static final String CONDITION_TARGET_ARTHROPOD = "target_arthropod";
    public static final String CONDITION_TARGET_AQUATIC = "target_aquatic";
    /** Stat not taken from the weapon slot in the unconditional pass. */
    private static final String STAT_RANGED_DAMAGE = "ranged_damage";
    /** Marker {@code <stat>_enchant_percent} for clean division by final multiplier. */
    public static final String BONUS_PERCENT_SUFFIX = "_enchant_percent";

    /** A bonus rule: condition + percentage stat bonus per level. */
    public record Rule(String condition, Map<String, Double> percentPerLevel) {}

    /** Immutable; replaced as a whole by {@link #setRules}. */
    private static volatile Map<String, Rule> rules = Map.of();

    /** Thorns reflect percentage per Thorns level (never negative). */
    private static volatile double thornsReflectPercentPerLevel = 3.0;

    private static final String STAT_DROP_RATE = "drop_rate";
    private static final String STAT_ARMOR_PEN_PHYSICAL_PERCENT = "armor_pen_physical_percent";
    private static final String STAT_ARMOR_PEN_MAGICAL_PERCENT = "armor_pen_magical_percent";
    /**
     * Slot indices follow equipmentAt: 0 to 3 are armor, 4 is the offhand and 5 is the weapon.
     */
    private static final int EQUIPMENT_SLOT_COUNT = 6;
    private static final int WEAPON_SLOT = 5;

    public static void setThornsReflectPercentPerLevel(final double percent) {
        // Negative values are clamped to 0.
        thornsReflectPercentPerLevel = Math.max(0.0, percent);
    }

    public static double getThornsReflectPercentPerLevel() {
        return thornsReflectPercentPerLevel;
    }

    public static void setRules(final Map<String, Rule> newRules) {
        // A null or empty map clears every rule.
        if (newRules == null || newRules.isEmpty()) {
            rules = Map.of();
            return;
        }
        final Map<String, Rule> copy = new HashMap<>();
        newRules.forEach((id, rule) -> {
            // Null ids and null rules are silently dropped, and a null condition counts as
            // unconditional. Map.copyOf throws if a percent map is null or holds null keys or
            // values.
            if (id != null && rule != null) {
                copy.put(id, new Rule(
                        rule.condition() == null ? CONDITION_NONE : rule.condition(),
                        Map.copyOf(rule.percentPerLevel())));
            }
        });
        // The immutable snapshot is published with a single volatile write. Readers copy the
        // reference first, so one scan always sees one consistent rule set.
        rules = Map.copyOf(copy);
    }

    /** The currently active rules. */
    public static Map<String, Rule> getRules() {
        return rules;
    }

    /**
     * <b>Central entry point: unconditional bonuses in the stats pass.</b> Sums all
     * unconditional enchantment bonuses of the holder's equipment (via
     * {@link WornItemStatRules#virtualWornItems}, only usable pieces count) together with the
     * active effect percents, and multiplies each existing stat by the resulting factor. The
     * summed percent is stored as {@code <stat>_enchant_percent} so {@link #statAgainstHit}
     * can divide the factor out again.
     */
    public static void applyUnconditional(final LivingEntity entity, final Map<String, Double> stats) {
        if (entity == null || stats == null) return;
        final Map<String, Double> sums =
                sumUnconditionalPercents(entity, WornItemStatRules.virtualWornItems(entity));
        // Statuseffekt-Prozente multiplizieren als gemeinsamer Endterm mit den Ausruestungs-Faktoren
        // mit - so teilt sich {@link #statAgainstHit} unveraendert durch den vollen Endfaktor und
        // Hit-Konditionale multiplizieren beide Quellen konsistent mit auf.
        applySums(stats, MobEffectStatBonusRules.addActiveEffectPercents(entity, sums));
    }

    /**
     * Like {@link #applyUnconditional(LivingEntity, Map)}, but for exactly the given pieces:
     * no entity, therefore no usability check and no active effects.
     */
    public static void applyUnconditionalForPieces(final ItemStack[] pieces,
            final Map<String, Double> stats) {
        if (pieces == null || stats == null) return;
        applySums(stats, sumUnconditionalPercents(null, pieces));
    }

    /** Shared scan for both methods above: total percent per stat, or null if nothing matched. */
    private static Map<String, Double> sumUnconditionalPercents(
            final LivingEntity entity, final ItemStack[] virtual) {
        final Map<String, Rule> current = rules;
        Map<String, Double> sums = null;
        for (int slot = 0; slot < EQUIPMENT_SLOT_COUNT; slot++) {
            ItemStack stack = equipmentAt(entity, virtual, slot);
            if (stack.m_41619_() || current.isEmpty() || !stack.m_41793_()) continue;
            final double potency = potencyFactor(stack);
            final ListTag enchantments = stack.m_41785_();
            for (int i = 0; i < enchantments.size(); i++) {
                final CompoundTag tag = enchantments.m_128728_(i);
                final Rule rule = current.get(tag.m_128461_("id"));
                if (rule == null || !CONDITION_NONE.equals(rule.condition())) continue;
                // Levels of 0 or below add nothing in this pass.
                final int level = EnchantmentHelper.m_182438_(tag);
                if (level <= 0) continue;
                // sums stays null when nothing matches, so applySums does nothing and writes no
                // marker entries.
                if (sums == null) sums = new HashMap<>();
                for (final Map.Entry<String, Double> bonus : rule.percentPerLevel().entrySet()) {
                    // The weapon slot does not contribute ranged damage here.
                    if (slot == WEAPON_SLOT && STAT_RANGED_DAMAGE.equals(bonus.getKey())) continue;
                    // Example: 5 percent per level at level 3 with potency 1.2 adds 18 percent.
                    sums.merge(bonus.getKey(), bonus.getValue() * level * potency, Double::sum);
                }
            }
        }
        return sums;
    }

    /** Multiplicative final stage from summed percent values (see {@link #applyUnconditional}). */
    private static void applySums(final Map<String, Double> stats,
            final Map<String, Double> sums) {
        if (sums == null) return;
        for (final Map.Entry<String, Double> sum : sums.entrySet()) {
            // The drop rate is never changed here.
            if (STAT_DROP_RATE.equals(sum.getKey())) {
                continue;
            }
            // Armor penetration is a percentage, not a multiplier stat: both values are capped
            // to 0..100 and combined as 1 - (1 - a)(1 - b), without a marker entry.
            if (STAT_ARMOR_PEN_PHYSICAL_PERCENT.equals(sum.getKey()) || STAT_ARMOR_PEN_MAGICAL_PERCENT.equals(sum.getKey())) {
                final double current = Math.max(0.0, Math.min(100.0, stats.getOrDefault(sum.getKey(), 0.0)));
                final double added = Math.max(0.0, Math.min(100.0, sum.getValue()));
                // Example: 30 and 50 combine to 100 * (1 - 0.7 * 0.5) = 65, which never exceeds
                // 100.
                stats.put(sum.getKey(), 100.0 * (1.0 - (1.0 - current / 100.0) * (1.0 - added / 100.0)));
                continue;
            }
            final Double value = stats.get(sum.getKey());
            // Stats missing from the map are not created; only stats that already exist get
            // scaled.
            if (value == null) continue;
            stats.put(sum.getKey(), value * factor(sum.getValue()));
            // The marker holds the summed percent, not the factor. Example: 10 with 20 percent
            // becomes 12, and the marker is 20.
            stats.put(sum.getKey() + BONUS_PERCENT_SUFFIX, sum.getValue());
        }
    }

    /**
     * A stat's value for a single hit, including conditional enchantment bonuses. The
     * unconditional factor (stored in the {@code <stat>_enchant_percent} marker, see
     * {@link #applyUnconditional}) is divided out and replaced by the factor of unconditional
     * plus conditional percent, so both add up instead of compounding.
     */
    public static double statAgainstHit(final Map<String, Double> stats, final LivingEntity defender,
            final String stat, final DamageSource source) {
        return statAgainstHit(stats, defender, stat, source, null);
    }

    /**
     * Like {@link #statAgainstHit(Map, LivingEntity, String, DamageSource)}, but with an
     * explicit opponent, against whom the undead/arthropod/aquatic conditions are checked.
     */
    public static double statAgainstHit(final Map<String, Double> stats, final LivingEntity holder,
            final String stat, final DamageSource source, final LivingEntity opponent) {
        final double value = stats.getOrDefault(stat, 0.0);
        // Values of zero or below, and calls without a holder or source, are returned unchanged.
        if (value <= 0.0 || holder == null || source == null) return value;
        final double conditional = conditionalPercent(holder, stat, source, opponent);
        if (conditional == 0.0) return value;
        final double unconditional = stats.getOrDefault(stat + BONUS_PERCENT_SUFFIX, 0.0);
        final double baseFactor = factor(unconditional);
        // factor() clamps at 0. Once the unconditional percent reaches -100 or below the factor
        // cannot be divided out, so the value is kept.
        if (baseFactor <= 0.0) return value;
        // Example: base 10 with 20 percent unconditional is stored as 12. Adding 30 percent
        // conditional gives 12 / 1.2 * 1.5 = 15, not 12 * 1.3 = 15.6.
        return value / baseFactor * factor(unconditional + conditional);
    }

    /**
     * The unconditional enchantment percent of a single stack for a stat, scaled by its
     * potency - 0 without a matching enchantment.
     */
    public static double unconditionalPercentOnStack(final ItemStack stack, final String stat) {
        final Map<String, Rule> current = rules;
        if (current.isEmpty() || stack == null || stack.m_41619_() || !stack.m_41793_()) return 0.0;
        double total = 0.0;
        final ListTag enchantments = stack.m_41785_();
        for (int i = 0; i < enchantments.size(); i++) {
            final CompoundTag tag = enchantments.m_128728_(i);
            final Rule rule = current.get(tag.m_128461_("id"));
            if (rule == null || !CONDITION_NONE.equals(rule.condition())) continue;
            final Double percent = rule.percentPerLevel().get(stat);
            if (percent != null) {
                total += percent * EnchantmentHelper.m_182438_(tag);
            }
        }
        // Potenz gilt fuer das Stat-Aufgeld wie fuer alle Enchantment-Effekte.
        return total * potencyFactor(stack);
    }

    /** Enchantment potency factor: 1 plus {@link EnchantmentCountLimitRules#potencyOf}. */
    public static double potencyFactor(final ItemStack stack) {
        return 1.0 + EnchantmentCountLimitRules.potencyOf(stack);
    }

    /** Percent to multiplicative factor, never below 0. */
    public static double factor(final double percent) {
        // Example: 50 percent gives 1.5, and -150 percent gives 0 rather than -0.5.
        return Math.max(0, 1.0 + percent / 100.0);
    }

    /** Sums the conditional percents on the holder's equipment that apply to this hit. */
    private static double conditionalPercent(final LivingEntity defender, final String stat,
            final DamageSource source, final LivingEntity opponent) {
        final Map<String, Rule> current = rules;
        if (current.isEmpty()) return 0.0;
        final boolean projectile = source.m_7640_() instanceof Projectile;
        final boolean explosion = source.m_269533_(DamageTypeTags.f_268415_);
        // Without an opponent the undead, arthropod and aquatic conditions never apply. The
        // four-argument overload always passes null here.
        final MobType opponentType = opponent != null ? opponent.m_6336_() : null;
        final boolean undead = opponentType == MobType.f_21641_;
        final boolean arthropod = opponentType == MobType.f_21642_;
        final boolean aquatic = opponentType == MobType.f_21644_;
        // Returns before scanning the equipment when no condition can match this hit.
        if (!projectile && !explosion && !undead && !arthropod && !aquatic) return 0.0;

        double total = 0.0;
        final ItemStack[] virtual = WornItemStatRules.virtualWornItems(defender);
        for (int slot = 0; slot < EQUIPMENT_SLOT_COUNT; slot++) {
            final ItemStack stack = equipmentAt(defender, virtual, slot);
            if (stack.m_41619_() || !stack.m_41793_()) continue;
            final double potency = potencyFactor(stack);
            final ListTag enchantments = stack.m_41785_();
            for (int i = 0; i < enchantments.size(); i++) {
                final CompoundTag tag = enchantments.m_128728_(i);
                final Rule rule = current.get(tag.m_128461_("id"));
                if (rule == null) continue;
                final String condition = rule.condition();
                // Rules with the empty condition never match here, so unconditional percents are
                // not counted a second time.
                final boolean applies = (projectile && CONDITION_PROJECTILE.equals(condition))
                        || (explosion && CONDITION_EXPLOSION.equals(condition))
                        || (undead && CONDITION_TARGET_UNDEAD.equals(condition))
                        || (arthropod && CONDITION_TARGET_ARTHROPOD.equals(condition))
                        || (aquatic && CONDITION_TARGET_AQUATIC.equals(condition));
                if (!applies) continue;
                final Double percent = rule.percentPerLevel().get(stat);
                if (percent != null) {
                    total += percent * EnchantmentHelper.m_182438_(tag) * potency;
                }
            }
        }
        return total;
    }

    /**
     * Equipment in slot 0..5 (head, chest, legs, feet, offhand, weapon), taken from the virtual
     * pieces if given; filtered by usability when an entity is known.
     */
    private static ItemStack equipmentAt(final LivingEntity entity, final ItemStack[] virtual,
            final int slot) {
        ItemStack stack;
        if (virtual != null) {
            // When virtual pieces exist, they take precedence over the entity's own equipment.
            stack = WornItemStatRules.pieceAt(virtual, slot);
        } else if (entity != null) {
            stack = switch (slot) {
                case 0 -> entity.m_6844_(EquipmentSlot.HEAD);
                case 1 -> entity.m_6844_(EquipmentSlot.CHEST);
                case 2 -> entity.m_6844_(EquipmentSlot.LEGS);
                case 3 -> entity.m_6844_(EquipmentSlot.FEET);
                case 4 -> entity.m_6844_(EquipmentSlot.OFFHAND);
                // For players the weapon slot reads index 0 of m_150109_(), while other entities
                // use m_21205_().
                default -> entity instanceof Player player
                        ? player.m_150109_().m_8020_(0) : entity.m_21205_();
            };
        } else {
            // With neither pieces nor entity, the empty stack is returned, and callers skip it
            // through their emptiness check.
            return ItemStack.f_41583_;
        }
        // The usability filter needs an entity, so the pieces-only path counts every piece.
        return entity == null ? stack : WornItemStatRules.usableBy(entity, stack);
    }

    private EnchantmentStatBonusRules() {}
}

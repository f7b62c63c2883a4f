/*
 * Builds the tooltip lines for one major stat. First come a gold title and a player or pet header.
 * Next comes one line for each non-zero derived bonus, giving its per-point value. When points are
 * allocated, the total of each bonus for those points follows. Per-point values are the global
 * conversion for the stat plus any class extra, read from the client cache once it is loaded and
 * otherwise from the local config. The narrower build overloads fill in a null class map and the
 * default affinity label, then run the six-argument version.
 */
package com.calnotia.aylelrpgleveling.api.client;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Construit les lignes de tooltip des stats majeures : la valeur par point, puis,
 * si des points sont alloués, le total de chaque bonus dérivé.
 */
public final class MajorStatTooltipLines {

    private MajorStatTooltipLines() {}

    /**
     * Bonus dérivés affichés, toujours dans cet ordre.
     */
    private static final String[] DERIVED_ORDER = {
            "physical_damage",
            "magic_damage",
            "ranged_damage",
            "hp_max",
            "mana_max",
            "endurance",
            "physical_armor",
            "magic_armor",
            "block_score",
            "armor_pen_physical",
            "armor_pen_magical",
            "physical_precision",
            "magic_precision",
            "guard_break",
            "physical_dodge",
            "magic_dodge",
            "crit_rate",
            "crit_power",
            "attack_speed",
            "movement_speed",
            "alteration_resistance",
            "alteration_power",
            "endurance_regen_bonus",
            "mana_regen_bonus",
            "drop_rate"
    };

    /**
     * @param totalPoints   total des points de la stat
     * @param fromEquipment part des points venant de l'équipement
     * @param forPet        si vrai, libellés du compagnon
     */
    public static List<Component> build(MajorStatType major, int totalPoints, int fromEquipment, boolean forPet) {
        // With a null class map, every class extra is zero and no line gets an affinity marker.
        return build(major, totalPoints, fromEquipment, forPet, null);
    }

    /**
     * @param classConversions bonus de conversion apportés par la classe (peut être null) —
     *                         ajoutés aux conversions globales, marqués « class affinity ».
     */
    public static List<Component> build(MajorStatType major, int totalPoints, int fromEquipment, boolean forPet,
                                         Map<String, Double> classConversions) {
        // Uses the default class-affinity label for lines that a class boosts.
        return build(major, totalPoints, fromEquipment, forPet, classConversions,
                "aylelrpgleveling.stat_tooltip.class_affinity");
    }

    /**
     * @param affinityLabelKey libellé affiché à droite des conversions supplémentaires.
     */
    public static List<Component> build(MajorStatType major, int totalPoints, int fromEquipment, boolean forPet,
                                         Map<String, Double> classConversions, String affinityLabelKey) {
        List<Component> lines = new ArrayList<>();
        // The lowercase enum name is both the suffix of the header key and the stat key for
        // conversion lookups.
        String statKey = major.name().toLowerCase();

        lines.add(Component.m_237115_(major.getTranslationKey())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // The second fixed line uses a different key prefix for pets, so the wording can differ
        // for a companion.
        lines.add(Component.m_237115_(
                (forPet ? "aylelrpgleveling.stat_tooltip.header_pet." : "aylelrpgleveling.stat_tooltip.header.")
                        + statKey)
                .m_130940_(ChatFormatting.GRAY));

        // Set when attack or movement speed appears, so one diminishing-returns note is added at
        // the very end.
        boolean hasDiminishing = false;
        for (String derived : DERIVED_ORDER) {
            // The per-point value is the global and class conversions summed; for example, a
            // global 0.5 plus a class 0.25 shows as +0.75.
            double perPoint = conversion(statKey, derived) + classExtra(classConversions, derived);
            // Zero contributions are hidden; negative ones still get a line.
            if (perPoint == 0.0) continue;
            if ("attack_speed".equals(derived) || "movement_speed".equals(derived)) hasDiminishing = true;
            // Per-point lines use up to four decimals and are the only lines that carry the
            // affinity marker.
            lines.add(markClass(
                    bullet(signed(displayValue(derived, perPoint), 4) + percentSign(derived),
                            derived, ChatFormatting.AQUA, suffixKey(derived)),
                    classConversions, derived, affinityLabelKey));
        }
        // Exactly two lines here means no derived bonus is non-zero, so the placeholder line
        // replaces the totals and no diminishing note can follow.
        if (lines.size() == 2) {
            lines.add(Component.m_237115_("aylelrpgleveling.stat_tooltip.nothing")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return lines;
        }
        // Totals are skipped at zero or negative points, leaving only the per-point values.
        if (totalPoints > 0) {
            lines.add(Component.m_237119_());
            MutableComponent totalVal = Component.m_237113_(String.valueOf(totalPoints)).m_130940_(ChatFormatting.YELLOW);
            String totalKey = forPet ? "aylelrpgleveling.stat_tooltip.total_pet" : "aylelrpgleveling.stat_tooltip.total";
            // With gear points, the _with_gear key gets both the total and the equipment share as
            // arguments, for example 12 total with 4 from gear.
            lines.add(fromEquipment > 0
                    ? Component.m_237110_(totalKey + "_with_gear", totalVal,
                            Component.m_237113_(String.valueOf(fromEquipment)).m_130940_(ChatFormatting.YELLOW))
                            .m_130940_(ChatFormatting.GRAY)
                    : Component.m_237110_(totalKey, totalVal).m_130940_(ChatFormatting.GRAY));

            // Recomputes the same per-point values, so the totals list has the same order and
            // entries as the first list.
            for (String derived : DERIVED_ORDER) {
                double perPoint = conversion(statKey, derived) + classExtra(classConversions, derived);
                if (perPoint == 0.0) continue;
                // A linear total before any cap or speed rule: 0.75 per point times 12 points
                // gives 9.0.
                double total = perPoint * totalPoints;
                if ("attack_speed".equals(derived)) {
                    // The attack speed total goes through AutoAttackRules.statSpeedBonusPercent,
                    // and the result is printed with one decimal and a percent sign, without the
                    // raw suffix.
                    lines.add(bullet(signed(AutoAttackRules.statSpeedBonusPercent(total), 1) + " %",
                            derived, ChatFormatting.GREEN, null));
                } else if ("movement_speed".equals(derived)) {
                    // Movement speed likewise goes through
                    // PlayerMovementSpeedRules.statBonusPercent and is shown as a one-decimal
                    // percent.
                    double pct = PlayerMovementSpeedRules.statBonusPercent(total);
                    lines.add(bullet(signed(pct, 1) + " %", derived, ChatFormatting.GREEN, null));
                } else {
                    double cap = cap(derived);
                    // A cap of zero or below means no cap; only totals above a positive cap are
                    // clamped, so with cap 50 a total of 60 prints +50 and the red capped marker.
                    boolean capped = cap > 0 && total > cap;
                    double shownTotal = capped ? cap : total;
                    // The cap is compared on the stored value, before drop rate is scaled to a
                    // percentage.
                    MutableComponent line = bullet(signed(displayValue(derived, shownTotal), 3) + percentSign(derived),
                            derived, ChatFormatting.GREEN, suffixKey(derived));
                    if (capped) {
                        line.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237115_("aylelrpgleveling.stat_tooltip.capped")
                                .m_130940_(ChatFormatting.RED));
                    }
                    lines.add(line);
                }
            }
        }

        // Appended after the totals, or straight after the per-point lines when no points are
        // allocated.
        if (hasDiminishing) {
            lines.add(Component.m_237115_("aylelrpgleveling.stat_tooltip.diminishing")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        return lines;
    }

    /** Bonus de conversion apporté par la classe (0 sans classe ou sans bonus pour cette dérivée). */
    private static double classExtra(Map<String, Double> classConversions, String derived) {
        // A null map means no class, so every derived bonus gets zero extra.
        if (classConversions == null) return 0.0;
        Double v = classConversions.get(derived);
        return v == null ? 0.0 : v;
    }

    /** Ajoute le libellé d'affinité à une ligne si une classe booste cette dérivée. */
    private static MutableComponent markClass(MutableComponent line, Map<String, Double> classConversions,
                                              String derived, String labelKey) {
        // Only a non-zero class extra gets the label; a class entry of exactly 0.0 is treated like
        // no entry.
        if (classExtra(classConversions, derived) == 0.0) return line;
        return line.m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_(labelKey).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Layout: a white bullet, the coloured value, the white derived-name key built from the
     * derived id, then an optional dark gray unit suffix.
     */
    private static MutableComponent bullet(String value, String derived, ChatFormatting valueColor, String suffixKey) {
        MutableComponent line = Component.m_237113_("• ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(Component.m_237113_(value).m_130940_(valueColor))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_("aylelrpgleveling.stat_tooltip.derived." + derived)
                        .m_130940_(ChatFormatting.WHITE));
        if (suffixKey != null) {
            line.m_7220_(Component.m_237113_(" "))
                    .m_7220_(Component.m_237115_(suffixKey).m_130940_(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    /** Libellé d'unité d'une dérivée (null = aucun libellé). */
    private static String suffixKey(String derived) {
        // Precision, dodge, block, guard break and alteration values get the score unit; the two
        // speeds are marked raw on per-point lines.
        return switch (derived) {
            case "physical_precision", "magic_precision", "physical_dodge", "magic_dodge",
                 "block_score", "guard_break" ->
                    "aylelrpgleveling.stat_tooltip.score";
            case "alteration_resistance", "alteration_power" ->
                    "aylelrpgleveling.stat_tooltip.score";
            case "attack_speed", "movement_speed" -> "aylelrpgleveling.stat_tooltip.raw";
            default -> null;
        };
    }

    /** Signe « % » explicite pour les dérivées exprimées en taux. */
    private static String percentSign(String derived) {
        return switch (derived) {
            // Only these three rates carry an explicit percent sign.
            case "crit_rate", "crit_power", "drop_rate" -> " %";
            default -> "";
        };
    }

    /** Le taux de drop est stocké en décimal mais affiché en pourcentage. */
    private static double displayValue(String derived, double value) {
        // A drop rate of 0.02 is displayed as 2, giving +2 %.
        return "drop_rate".equals(derived) ? value * 100.0 : value;
    }

    private static String signed(double v, int maxDecimals) {
        // Four or more decimals use 0.####, three use 0.###, and anything lower uses one decimal;
        // trailing zeros are dropped and the decimal separator follows the default locale.
        java.text.DecimalFormat f = new java.text.DecimalFormat(
                maxDecimals >= 4 ? "0.####" : maxDecimals == 3 ? "0.###" : "0.#");
        String s = f.format(v);
        // Zero and positive values get an explicit plus, so 0.25 with four decimals prints +0.25,
        // while -1.5 stays -1.5.
        return v >= 0 ? "+" + s : s;
    }

    /** Lit le cache client si disponible, sinon la config locale. */
    private static double conversion(String statKey, String derivedKey) {
        // Client cache values take precedence once loaded; before that, the locally loaded config
        // is used.
        if (StatsConfigClientCache.isLoaded()) {
            return StatsConfigClientCache.getConversion(statKey, derivedKey);
        }
        return StatsConfigLoader.getConversion(statKey, derivedKey);
    }

    private static double cap(String derivedKey) {
        // Same source choice as conversion, so caps and conversions come from the same config.
        if (StatsConfigClientCache.isLoaded()) {
            return StatsConfigClientCache.getCap(derivedKey);
        }
        return StatsConfigLoader.getCap(derivedKey);
    }
}

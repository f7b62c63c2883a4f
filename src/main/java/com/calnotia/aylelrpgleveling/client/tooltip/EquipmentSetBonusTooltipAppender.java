/*
 * Appends set-bonus lines to an item tooltip. It finds the set the item belongs to, counts how
 * many of that set's pieces the local player has equipped, and writes a gold header followed by
 * every tier and its effects. A tier is coloured as active once enough pieces are equipped.
 * describe turns each effect into a translated line, and the number helpers format the values
 * passed into those translations.
 */
package com.calnotia.aylelrpgleveling.client.tooltip;

import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.stats.EquipmentSetDefinition;
import com.calnotia.aylelrpgleveling.stats.EquipmentSetEffect;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class EquipmentSetBonusTooltipAppender {
    private EquipmentSetBonusTooltipAppender() {
    }

    /**
     * Nothing is added when m_41619_ is true or the item belongs to no set.
     */
    public static void append(ItemStack stack, List<Component> lines) {
        if (stack.m_41619_()) return;
        EquipmentSetDefinition set = EquipmentSetBonusConfigLoader.getSetForItem(stack.m_41720_());
        if (set == null) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no f_91074_ the count is 0, so every tier requiring at least one piece shows as
        // inactive.
        int equipped = mc.f_91074_ == null ? 0 : PlayerEquipmentSetBonusTracker.getEquippedPieces(mc.f_91074_, set.getId());

        // An empty component separates the set block from the lines already in the tooltip.
        lines.add(Component.m_237119_());
        lines.add(Component.m_237110_(
                "tooltip.aylelrpgleveling.set.header",
                Component.m_237115_(set.getNameKey()),
                equipped,
                set.getPieceCount()
        ).m_130940_(ChatFormatting.GOLD));

        for (EquipmentSetDefinition.Tier tier : set.getTiers()) {
            // For example, with 2 pieces equipped, a tier requiring 2 is green while a tier
            // requiring 4 is dark gray, and so are its effects.
            boolean active = equipped >= tier.requiredPieces();
            MutableComponent tierLine = Component.m_237113_(" (" + tier.requiredPieces() + ") ");
            // The tier name is appended only when its key is non-null and non-empty; otherwise the
            // line is just the piece count in brackets.
            if (tier.nameKey() != null && !tier.nameKey().isEmpty()) tierLine.m_7220_(Component.m_237115_(tier.nameKey()));
            lines.add(tierLine.m_130940_(active ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

            for (EquipmentSetEffect effect : tier.effects()) {
                Component effectLine = describe(effect);
                // Effects that describe cannot render are dropped rather than shown as blank
                // lines.
                if (effectLine == null) continue;
                lines.add(Component.m_237113_("     ").m_7220_(effectLine).m_130940_(active ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
            }
        }
    }

    /**
     * Builds the key as the prefix plus the type name, with arguments taken from value() or from
     * named numbers with defaults. It returns null for an unrecognised type, and for element
     * effects whose element is null.
     */
    private static Component describe(EquipmentSetEffect effect) {
        String prefix = "tooltip.aylelrpgleveling.set_effect.";
        return switch (effect.getType()) {
            case "water_breathing" -> Component.m_237115_(prefix + "water_breathing");
            case "underwater_vision" -> Component.m_237115_(prefix + "underwater_vision");
            case "swim_speed_percent" -> Component.m_237110_(prefix + "swim_speed_percent", signedPercent(effect.value()));
            case "element_damage_percent" -> effect.getElement() == null ? null :
                    Component.m_237110_(prefix + "element_damage_percent", signedPercent(effect.value()), element(effect));
            case "element_resistance_percent" -> effect.getElement() == null ? null :
                    Component.m_237110_(prefix + "element_resistance_percent", signedPercent(effect.value()), element(effect));
            // The doubled_in_water_or_rain flag only switches the translation key; the percentage
            // argument stays the same.
            case "mana_regen_percent" -> Component.m_237110_(
                    prefix + (effect.flag("doubled_in_water_or_rain", false) ? "mana_regen_percent_doubled" : "mana_regen_percent"),
                    signedPercent(effect.value()));
            case "alteration_power" -> Component.m_237110_(prefix + "alteration_power", signedNumber(effect.value()));
            case "slow_attacker_on_hit" -> Component.m_237110_(prefix + "slow_attacker_on_hit", number(effect.number("seconds", 0.0)));
            // Missing numbers fall back to 30 and 15 percent and 0 seconds.
            case "low_health_absorption_shield" -> Component.m_237110_(
                    prefix + "low_health_absorption_shield",
                    number(effect.number("health_threshold_percent", 30.0)),
                    number(effect.number("shield_max_health_percent", 15.0)),
                    number(effect.number("cooldown_seconds", 0.0)));
            case "spell_hit_slow" -> Component.m_237110_(prefix + "spell_hit_slow", number(effect.number("seconds", 0.0)));
            case "spell_beam" -> describeBeam(prefix, effect);
            default -> null;
        };
    }

    /**
     * Chooses one of four keys from the only_spells flag and whether an element is set. The
     * element variants take the element as the second argument, right after the cooldown, so their
     * argument order differs from the no-element ones. The slow suffix is added unless
     * slow_while_beamed is explicitly false.
     */
    private static Component describeBeam(String prefix, EquipmentSetEffect effect) {
        boolean onlySpells = effect.flag("only_spells", false);
        String cooldown = number(effect.number("cooldown_seconds", 0.0));
        String duration = number(effect.number("duration_seconds", 2.5));
        String base = number(effect.number("base_damage", 0.0));
        String ratio = number(effect.number("ratio_percent", 0.0));
        MutableComponent component = effect.getElement() == null
                ? Component.m_237110_(prefix + (onlySpells ? "spell_beam_only_spells_no_element" : "spell_beam_no_element"), cooldown, duration, base, ratio)
                : Component.m_237110_(prefix + (onlySpells ? "spell_beam_only_spells" : "spell_beam"), cooldown, element(effect), duration, base, ratio);
        if (effect.flag("slow_while_beamed", true)) component.m_7220_(Component.m_237115_(prefix + "spell_beam_slow_suffix"));
        return component;
    }

    private static Component element(EquipmentSetEffect effect) {
        return Component.m_237115_("element.aylelrpgleveling." + effect.getElement());
    }

    /**
     * A value of 10 gives "+10 %" and -2.5 gives "-2.5 %". Zero gets a plus sign, and the minus
     * sign comes from number itself.
     */
    private static String signedPercent(double value) {
        return (value >= 0.0D ? "+" : "") + number(value) + " %";
    }

    private static String signedNumber(double value) {
        return (value >= 0.0D ? "+" : "") + number(value);
    }

    /**
     * Whole values print without decimals, so 3.0 gives "3", and others print with one decimal, so
     * 2.5 gives "2.5". String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}

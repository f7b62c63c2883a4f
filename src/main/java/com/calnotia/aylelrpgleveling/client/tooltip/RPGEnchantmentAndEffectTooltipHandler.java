/*
 * Adds stat-bonus lines to item tooltips on the client, placing them by finding lines already in
 * the tooltip by their plain text. For stacks with a tag, each enchantment at level 1 or more gets
 * its bonus lines under its own name line, scaled by 1 plus the stack's Enchant Potency.
 * Over-enchanted lines then get a marker, and the Enchant Potency and Enchant Slots lines go after
 * the last enchantment block. Potion effects with rules get bonus lines after that. Every step
 * edits the same tooltip list in order, so later anchors depend on text and colors that earlier
 * steps left.
 */
package com.calnotia.aylelrpgleveling.client.tooltip;

import com.calnotia.aylelrpgleveling.api.DerivedStatDisplayTable;
import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.MobEffectStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.MultiTargetAttackRules;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.calnotia.aylelrpgleveling.enchantment.EnchantmentCountLimitRules;
import com.calnotia.aylelrpgleveling.enchantment.MendingTimedRepairRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds the data-driven tooltips for every enchantment and potion effect.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class RPGEnchantmentAndEffectTooltipHandler {
    /**
     * Prefix of every translation key used here; each line appends its own suffix.
     */
    private static final String KEY = "tooltip.aylelrpgleveling.bonus.";
    private static final String OVER_ENCHANT_MARK = "✦ ";

    /**
     * LOW priority makes this run after handlers at higher priorities, so the enchantment and
     * effect lines it anchors on are normally already present.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) {
            return;
        }
        List<Component> tooltip = event.getToolTip();

        // Stacks without a tag only get the slot line, and the early return below also skips the
        // effect bonuses.
        if (stack.m_41782_()) {
            boolean book = stack.m_41720_() instanceof EnchantedBookItem;
            ListTag ench = book ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
            // Enchant Potency (count limit) scales every enchantment, so fold
            // it into the multiplier the per-enchant lines are computed with.
            double enchantPotency = book ? 0.0 : EnchantmentCountLimitRules.potencyOf(stack);
            // Holds the text of the last enchantment line that was found, including the marker if
            // one was added, as the anchor for the potency and slot lines.
            String lastEnchantRoot = null;
            for (int j = 0; j < ench.size(); ++j) {
                CompoundTag tag = ench.m_128728_(j);
                String id = tag.m_128461_("id");
                // Levels of 0 or below are skipped: they get no bonus lines, no marker and no
                // anchor update.
                int level = EnchantmentHelper.m_182438_(tag);
                if (level > 0) {
                    Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(ResourceLocation.m_135820_(id));
                    // The enchantment's display name at this level as plain text, or null for an
                    // unregistered id; with null, insertAfter appends the lines at the end.
                    String root = enchantment != null ? enchantment.m_44700_(level).getString() : null;
                    // Example: potency 0.25 gives a multiplier of 1.25, so a rule of 4% per level
                    // at level 3 shows 4 × 3 × 1.25 = "+15". Books pass a potency of 0, so their
                    // multiplier is 1.
                    List<Component> lines = describeEnchantment(id, level, 1.0 + enchantPotency);
                    if (!lines.isEmpty()) {
                        // Stat bonuses attach right under the enchantment's line.
                        insertAfter(tooltip, root, false, lines);
                    }
                    // Over Enchant marker: prefix the enchantment's line itself.
                    if (!book && root != null && EnchantmentCountLimitRules.isOverEnchant(stack, id)) {
                        // This runs after insertAfter because that call matched the unmarked text;
                        // root is then updated so that later exact-text anchors still find the
                        // marked line.
                        markOverEnchantLine(tooltip, root);
                        root = OVER_ENCHANT_MARK + root;
                    }
                    if (root != null) {
                        lastEnchantRoot = root;
                    }
                }
            }
            // Enchant Potency line: after the last enchant line and its bonus block.
            Component potencyLine = null;
            // Skipped when no enchantment line was found, so the potency line is never left
            // floating at the end.
            if (enchantPotency > 0.0 && lastEnchantRoot != null) {
                // Shown as a percent: a potency of 0.125 reads "12.5".
                potencyLine = Component.m_237110_(KEY + "enchant_potency", format(enchantPotency * 100.0))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE);
                insertAfterBlock(tooltip, lastEnchantRoot, potencyLine);
            }
            // Enchant Slots line, books excluded. Per-enchant lines are all
            // present by now, so anchor on the last enchant line and slot
            // ahead of the Enchant Potency line.
            if (!book) {
                // The potency line is passed in so the slot line can go directly above it.
                addEnchantSlotsLine(stack, tooltip, lastEnchantRoot, potencyLine);
            }
        } else {
            // Items without NBT can still show the slot line; it goes under the item name.
            addEnchantSlotsLine(stack, tooltip, null, null);
            return;
        }

        // Effect bonuses apply only when rules are loaded.
        Map<String, Map<String, Double>> effectRules = MobEffectStatBonusRules.getRules();
        if (effectRules.isEmpty()) {
            return;
        }
        double potency = PotionPotencyRules.potencyOf(stack, true);
        for (MobEffectInstance instance : PotionUtils.m_43547_(stack)) {
            ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
            if (effectId == null) {
                continue;
            }
            Map<String, Double> percents = effectRules.get(effectId.toString());
            if (percents == null) {
                continue;
            }
            // Level is the amplifier plus 1. Example: amplifier 1 gives level 2, and in MAGNITUDE
            // mode a potency of 0.5 raises it to 3.
            double level = instance.m_19564_() + 1;
            if (potency > 0.0
                    && PotionPotencyRules.modeOf(instance.m_19544_(), true) == PotionPotencyRules.PotencyMode.MAGNITUDE) {
                level *= 1.0 + potency;
            }
            // The empty condition adds no condition suffix to the lines.
            List<Component> lines = describeStatPercents(percents, level, "");
            if (lines.isEmpty()) {
                continue;
            }
            String effectName = Component.m_237115_(instance.m_19576_()).getString();
            // The match is by substring because an effect line can hold more than the bare name.
            insertAfter(tooltip, effectName, true, lines);
        }
    }

    /**
     * The slot indicator line for the enchant count limit: one icon per slot up
     * to the display maximum (or the used count, if higher), gold when used,
     * green when open and dark gray when locked. Skipped for enchanted books and
     * for items that are neither enchanted nor enchantable and have no bonus slots.
     */
    private static void addEnchantSlotsLine(ItemStack stack, List<Component> tooltip, String lastAnchor, Component above) {
        if (EnchantmentCountLimitRules.isEnchantedBook(stack)) {
            return;
        }
        if (!(stack.m_41793_() || stack.m_41720_().m_8120_(stack))
                && EnchantmentCountLimitRules.bonusSlotsOf(stack) <= 0) {
            return;
        }
        // Example: max 5, open 3, used 4 shows four gold ◆ and one dark gray ◇, since index 4 is
        // not below open. The used count can exceed open, and the loop then runs past max.
        int max = EnchantmentCountLimitRules.displayMaxLimit();
        int open = EnchantmentCountLimitRules.displayLimitFor(stack);
        int used = EnchantmentCountLimitRules.countLimited(stack);
        MutableComponent line = Component.m_237115_(KEY + "enchant_slots").m_130940_(ChatFormatting.GRAY);
        for (int i = 0; i < Math.max(max, used); i++) {
            ChatFormatting color = i < used
                    ? ChatFormatting.GOLD
                    : i < open ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
            // ◆ used, ◇ free or locked (told apart by color).
            String icon = i < used ? "◆" : "◇";
            // Icons are joined by single spaces, with none before the first one.
            line.m_7220_(Component.m_237113_((i == 0 ? "" : " ") + icon).m_130940_(color));
        }
        // Above the Enchant Potency line when present, else after the last
        // enchant line's block, else right under the item name.
        int aboveIndex = above != null ? tooltip.indexOf(above) : -1;
        // indexOf returns -1 when the potency line is not in the list, and the code then falls
        // through to the anchor or the top of the tooltip.
        if (aboveIndex >= 0) {
            tooltip.add(aboveIndex, line);
        } else if (lastAnchor != null) {
            insertAfterBlock(tooltip, lastAnchor, line);
        } else {
            // Index 1 is just below the item name; an empty tooltip gets the line at index 0.
            tooltip.add(Math.min(1, tooltip.size()), line);
        }
    }

    /**
     * Rule lines and the mending percent are scaled by potency. The sweeping and thorns lines use
     * the raw level, so Enchant Potency does not change them.
     */
    private static List<Component> describeEnchantment(String id, int level, double potency) {
        List<Component> lines = new ArrayList<>();
        EnchantmentStatBonusRules.Rule rule = EnchantmentStatBonusRules.getRules().get(id);
        if (rule != null) {
            lines.addAll(describeStatPercents(rule.percentPerLevel(), level * potency, rule.condition()));
        }
        if ("minecraft:sweeping".equals(id)) {
            int targets = MultiTargetAttackRules.getSweepingExtraTargets(level);
            double percent = MultiTargetAttackRules.getSweepingDamagePercent(level);
            if (targets > 0) {
                lines.add(Component.m_237110_(KEY + "sweeping", targets, format(percent)).m_130940_(ChatFormatting.BLUE));
            }
        }
        if ("minecraft:mending".equals(id)) {
            double percent = MendingTimedRepairRules.getClientRepairPercent();
            double seconds = MendingTimedRepairRules.getClientIntervalSeconds();
            if (percent > 0.0 && seconds > 0.0) {
                // Seconds are shown as minutes: 90 seconds reads "1.5".
                lines.add(Component.m_237110_(KEY + "mending", format(percent * potency), format(seconds / 60.0)).m_130940_(ChatFormatting.BLUE));
            }
        }
        if ("minecraft:thorns".equals(id)) {
            double percent = EnchantmentStatBonusRules.getThornsReflectPercentPerLevel() * level;
            if (percent > 0.0) {
                lines.add(Component.m_237110_(KEY + "thorns", format(percent)).m_130940_(ChatFormatting.BLUE));
            }
        }
        return lines;
    }

    /**
     * Stats are listed in display-table order first, then any other keys in map iteration order.
     * The done list stops a stat from being listed twice.
     */
    private static List<Component> describeStatPercents(Map<String, Double> percents, double level, String condition) {
        List<Component> lines = new ArrayList<>();
        List<String> done = new ArrayList<>();
        for (DerivedStatDisplayTable.DerivedStatDisplay row : DerivedStatDisplayTable.getRows()) {
            Double percent = percents.get(row.statName());
            if (percent == null) {
                continue;
            }
            done.add(row.statName());
            addLine(lines, row.statName(), percent * level, condition);
        }
        for (Map.Entry<String, Double> entry : percents.entrySet()) {
            if (!done.contains(entry.getKey())) {
                addLine(lines, entry.getKey(), entry.getValue() * level, condition);
            }
        }
        return lines;
    }

    private static void addLine(List<Component> lines, String stat, double value, String condition) {
        // Zero values give no line, so a 0% rule or a level of 0 shows nothing.
        if (value == 0.0) {
            return;
        }
        // Only positive values need an explicit "+", since format already keeps the minus sign.
        String signed = (value > 0.0 ? "+" : "") + format(value);
        MutableComponent line = Component.m_237110_(KEY + "stat_percent", signed, statName(stat));
        if (condition != null && !condition.isEmpty()) {
            line.m_7220_(Component.m_237115_(KEY + "condition." + condition));
        }
        // Blue marks gains and red marks losses; insertAfterBlock uses exactly these two colors to
        // find where a bonus block ends.
        lines.add(line.m_130940_(value > 0.0 ? ChatFormatting.BLUE : ChatFormatting.RED));
    }

    /**
     * Name lookup order: a tooltip-specific key if a translation exists for it, then the display
     * table's key, then the raw stat id.
     */
    private static Component statName(String stat) {
        String tooltipKey = KEY + "stat." + stat;
        if (I18n.m_118936_(tooltipKey)) {
            return Component.m_237115_(tooltipKey);
        }
        for (DerivedStatDisplayTable.DerivedStatDisplay row : DerivedStatDisplayTable.getRows()) {
            if (row.statName().equals(stat)) {
                return Component.m_237115_(row.translationKey());
            }
        }
        return Component.m_237113_(stat);
    }

    private static String format(double value) {
        // Rounds to two decimals, then drops trailing zeros: 2.0 gives "2", 1.5 gives "1.5" and
        // 0.333 gives "0.33". String.format uses the default locale, so the decimal separator can
        // vary.
        value = Math.round(value * 100.0) / 100.0;
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        if (value * 10.0 == Math.rint(value * 10.0)) {
            return String.format("%.1f", value);
        }
        return String.format("%.2f", value);
    }

    private static void insertAfter(List<Component> tooltip, String anchor, boolean contains, List<Component> lines) {
        if (anchor != null) {
            // A substring search starts below the item name, which may contain the anchor text.
            for (int i = contains ? 1 : 0; i < tooltip.size(); i++) {
                String text = tooltip.get(i).getString();
                // Lines go only after the first match.
                if (contains ? text.contains(anchor) : text.equals(anchor)) {
                    tooltip.addAll(i + 1, lines);
                    return;
                }
            }
        }
        // Anchor not found: append rather than drop the information.
        tooltip.addAll(lines);
    }

    /** Prefixes the enchant line carrying {@code root} with the marker, keeping the original component (and its color) as a sibling. */
    private static void markOverEnchantLine(List<Component> tooltip, String root) {
        // Only the first exact match is marked; if there is no match, the tooltip is left
        // unchanged.
        for (int i = 0; i < tooltip.size(); i++) {
            Component line = tooltip.get(i);
            if (line.getString().equals(root)) {
                tooltip.set(i, Component.m_237113_(OVER_ENCHANT_MARK).m_130940_(ChatFormatting.GOLD).m_7220_(line));
                return;
            }
        }
    }

    /** Like {@link #insertAfter}, but skips any contiguous block of our own blue/red bonus lines following the anchor. */
    private static void insertAfterBlock(List<Component> tooltip, String anchor, Component line) {
        // The anchor must equal the whole line text.
        for (int i = 0; i < tooltip.size(); i++) {
            if (!tooltip.get(i).getString().equals(anchor)) {
                continue;
            }
            int at = i + 1;
            // Any run of blue or red lines after the anchor is skipped, including lines from other
            // sources that use those colors. Lines with no color stop the scan.
            while (at < tooltip.size()
                    && tooltip.get(at).m_7383_().m_131135_() != null
                    && (tooltip.get(at).m_7383_().m_131135_().equals(TextColor.m_131270_(ChatFormatting.BLUE))
                            || tooltip.get(at).m_7383_().m_131135_().equals(TextColor.m_131270_(ChatFormatting.RED)))) {
                at++;
            }
            tooltip.add(at, line);
            return;
        }
        // If the anchor is missing, the line is appended at the end.
        tooltip.add(line);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RPGEnchantmentAndEffectTooltipHandler() {
    }
}

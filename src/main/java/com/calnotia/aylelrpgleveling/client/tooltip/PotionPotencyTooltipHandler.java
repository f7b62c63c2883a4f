package com.calnotia.aylelrpgleveling.client.tooltip;

import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds lines to potion tooltips that explain what each effect really does, and how
 * the potion's potency boosts its magnitude or duration.
 *
 * <p>{@link PotionPotencyRules} is the arithmetic; this is presentation.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class PotionPotencyTooltipHandler {

    private static final String KEY = "tooltip.aylelrpgleveling.potency.";

    private static final String DETAIL_KEY = "tooltip.aylelrpgleveling.potion.";

    /** A player with no bonus health takes vanilla's amount. */
    private static final double VANILLA_MAX_HP = 20.0;

    /** Vanilla jump power without any boost. */
    private static final double BASE_JUMP_POWER = 0.42;

    private PotionPotencyTooltipHandler() {
    }

    /**
     * LOWEST priority, so the lines searched and rewritten below are already in the list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_() || !stack.m_41782_()) {
            return;
        }
        boolean drink = stack.m_150930_(Items.f_42589_);
        boolean splash = stack.m_150930_(Items.f_42736_);
        boolean lingering = stack.m_150930_(Items.f_42739_);
        if (!drink && !splash && !lingering) {
            return;
        }
        List<MobEffectInstance> effects = PotionUtils.m_43547_(stack);
        if (effects.isEmpty()) {
            return;
        }
        List<Component> tooltip = event.getToolTip();
        double potency = PotionPotencyRules.potencyOf(stack, true);
        // A lingering cloud applies a quarter of the bottle's duration.
        float durationFactor = lingering ? 0.25F : 1.0F;
        Player viewer = event.getEntity();
        // Registry id of the bottle's base potion, if any.
        ResourceLocation potionKey = ForgeRegistries.POTIONS.getKey(PotionUtils.m_43579_(stack));
        // Null when the base potion has no registry key. poisonRecipe then receives null.
        String potionId = potionKey == null ? null : potionKey.toString();
        // The floor of 1 keeps the percentage divisions below finite. With no viewer, 20 health is
        // assumed.
        double maxHp = viewer == null ? VANILLA_MAX_HP : Math.max(1.0, viewer.m_21233_());
        for (MobEffectInstance instance : effects) {
            MobEffect effect = instance.m_19544_();
            // With no potency every effect is NONE. Magnitude and duration stay 1, and only the
            // description lines are added.
            PotionPotencyRules.PotencyMode mode = potency > 0.0
                    ? PotionPotencyRules.modeOf(effect, true)
                    : PotionPotencyRules.PotencyMode.NONE;
            // Example: potency 0.25 gives magnitude 1.25, and the magnitude line reads 25.
            double magnitude = mode == PotionPotencyRules.PotencyMode.MAGNITUDE ? 1.0 + potency : 1.0;
            double durationBoost = mode == PotionPotencyRules.PotencyMode.DURATION ? 1.0 + potency : 1.0;
            List<Component> lines = new ArrayList<>();
            // Example for a lingering potion in duration mode at potency 0.5: 1.5 × 0.25 = 0.375.
            describeEffect(lines, instance, magnitude, durationBoost * durationFactor,
                    maxHp, potionId, drink, splash, lingering);
            // Poison's vanilla line is redrawn with the duration its recipe really lasts.
            if (effect == MobEffects.f_19614_ && !instance.m_267577_()) {
                // recipe[1] is in seconds and is turned into ticks at 20 per second.
                // describeEffect uses recipe[0] as the per-second amount.
                double[] recipe = PotionPotencyRules.poisonRecipe(potionId, instance.m_19564_(), true);
                // This runs before insertAfter. The rebuilt line still contains the effect's name,
                // so the inserted lines still land beneath it.
                replaceEffectLine(tooltip, instance, new MobEffectInstance(effect,
                        (int) Math.round(recipe[1] * 20.0), instance.m_19564_()));
            }
            if (mode == PotionPotencyRules.PotencyMode.MAGNITUDE) {
                lines.add(Component.m_237110_(KEY + "magnitude", new Object[]{format(potency * 100.0)})
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
                // Vanilla's attribute lines are edited in place. They are not part of lines.
                fixAttributeLines(tooltip, effect, instance.m_19564_(), potency);
            } else if (mode == PotionPotencyRules.PotencyMode.DURATION
                    && !effect.m_8093_() && !instance.m_267577_()) {
                // Example: 3600 ticks at potency 0.5 becomes 5400. The result is capped one below
                // Integer.MAX_VALUE.
                int extended = (int) Math.min(Integer.MAX_VALUE - 1L,
                        Math.round(instance.m_19557_() * (1.0 + potency)));
                MobEffectInstance shown = new MobEffectInstance(effect, extended, instance.m_19564_());
                lines.add(Component.m_237110_(KEY + "duration", new Object[]{format(potency * 100.0),
                        MobEffectUtil.m_267641_(shown, durationFactor)})
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            // Effects with neither a description nor a potency line leave the tooltip as it is.
            if (lines.isEmpty()) {
                continue;
            }
            // Anchored by the effect's translated name, so the lines land beneath its own line.
            insertAfter(tooltip, Component.m_237115_(instance.m_19576_()).getString(), lines);
        }
    }

    /** Adds the lines explaining what this effect does at the given strength. */
    private static void describeEffect(List<Component> lines, MobEffectInstance instance, double magnitude,
                                       double durationFactor, double maxHp, String potionId,
                                       boolean drink, boolean splash, boolean lingering) {
        MobEffect effect = instance.m_19544_();
        // A negative amplifier counts as level one.
        int amplifier = Math.max(0, instance.m_19564_());
        if (effect == MobEffects.f_19601_) {
            // The shift is capped at 20. Example: amplifier 1 gives 8 when drunk or splashed, and
            // 4 in a cloud.
            double vanilla = lingering ? 2 << Math.min(amplifier, 20) : 4 << Math.min(amplifier, 20);
            // Scaled up for viewers with more than vanilla's max health.
            double healed = vanilla * PotionPotencyRules.healingLevelFactor(amplifier, true)
                    * magnitude * Math.max(1.0, maxHp / VANILLA_MAX_HP);
            // Drunk, splashed and cloud healing each have their own line.
            String key = lingering ? "heal_cloud" : splash ? "heal_splash" : "heal";
            // Shown as a percentage of max health, then as a raw amount. Example: 10 healed on 40
            // max health reads 25 and 10.
            lines.add(detail(key, format(healed / maxHp * 100.0), format(healed)));
        } else if (effect == MobEffects.f_19602_) {
            // A cloud deals half, both in the base damage and in the magic-power share.
            double share = lingering ? 0.5 : 1.0;
            String base = format(PotionPotencyRules.harmingBase(amplifier, true) * share * magnitude);
            String ratio = format(
                    PotionPotencyRules.harmingMagicPowerPercent(amplifier, true) * share * magnitude);
            // Drunk, the damage lands on the drinker.
            String key = drink ? "harm_spell_self" : lingering ? "harm_spell_cloud" : "harm_spell";
            lines.add(detail(key, base, ratio));
        } else if (effect == MobEffects.f_19605_) {
            // The interval halves with each level and has a floor of one tick. Amplifier 0 gives
            // 50 ticks (2.5 s), 1 gives 25 and 2 gives 12.
            int interval = Math.max(1, 50 >> amplifier);
            double healed = 1.0 * magnitude
                    * PotionPotencyRules.regenerationFactorForPotion(true)
                    * Math.max(1.0, maxHp / VANILLA_MAX_HP);
            String seconds = format(interval / 20.0);
            // Drunk, the whole duration is known, so the total healing is shown too.
            if (drink && !instance.m_267577_()) {
                long ticks = Math.round(instance.m_19557_() * durationFactor);
                // ticks / interval is long division, so a partial last interval adds nothing.
                // Example: 910 ticks at 50 gives 18 heals.
                double total = healed * (ticks / interval);
                lines.add(detail("regen_total", format(healed / maxHp * 100.0), seconds,
                        format(healed), format(total / maxHp * 100.0)));
            } else {
                lines.add(detail("regen", format(healed / maxHp * 100.0), seconds, format(healed)));
            }
        } else if (effect == MobEffects.f_19614_) {
            // recipe[0] is damage per second and recipe[1] is seconds. Their product is the total
            // shown.
            double[] recipe = PotionPotencyRules.poisonRecipe(potionId, amplifier, true);
            String perSecond = format(recipe[0] * magnitude);
            // Whether this poison can kill is stated separately from the numbers.
            Component outcome = Component.m_237115_(DETAIL_KEY + (PotionPotencyRules.poisonCanKill(true)
                    ? "poison_can_kill" : "poison_never_kills"));
            lines.add(detail(drink ? "poison_recipe_self" : "poison_recipe",
                    format(recipe[1]), perSecond, format(recipe[0] * magnitude * recipe[1]), outcome));
        } else if (effect == MobEffects.f_19603_) {
            // Each level adds 0.1 launch power, scaled by magnitude.
            double extra = 0.1 * (amplifier + 1) * magnitude;
            // Both heights come from the same simulation, so the boosted and base figures are
            // comparable.
            lines.add(detail("jump", format(jumpHeight(BASE_JUMP_POWER + extra)),
                    format(jumpHeight(BASE_JUMP_POWER)), "" + (amplifier + 1)));
        } else if (effect == MobEffects.f_19596_ || effect == MobEffects.f_19597_) {
            for (Map.Entry<Attribute, AttributeModifier> entry : effect.m_19485_().entrySet()) {
                if (entry.getKey() != Attributes.f_22279_) {
                    continue;
                }
                double value = effect.m_7048_(amplifier, entry.getValue()) * magnitude;
                // Only multiplied speed can be shown as a percentage.
                if (entry.getValue().m_22217_() == AttributeModifier.Operation.ADDITION) {
                    continue;
                }
                // The sign picks the wording and the amount is shown without it. Example: -0.15
                // reads 15 under speed_down.
                lines.add(detail(value >= 0.0 ? "speed_up" : "speed_down",
                        format(Math.abs(value) * 100.0)));
            }
        } else if (effect == MobEffects.f_19611_) {
            lines.add(detail("night_vision"));
        } else if (effect == MobEffects.f_19609_) {
            lines.add(detail("invisibility"));
        } else if (effect == MobEffects.f_19608_) {
            lines.add(detail("water_breathing"));
        } else if (effect == MobEffects.f_19607_) {
            lines.add(detail("fire_resistance"));
        } else if (effect == MobEffects.f_19591_) {
            lines.add(detail("slow_falling"));
        }
    }

    /** Replaces the tooltip line naming this effect with one built from {@code real}. */
    private static void replaceEffectLine(List<Component> tooltip, MobEffectInstance vanilla,
                                          MobEffectInstance real) {
        String anchor = Component.m_237115_(vanilla.m_19576_()).getString();
        // Line 0 is the item's title, which can also contain the effect's name.
        for (int i = 1; i < tooltip.size(); i++) {
            if (!tooltip.get(i).getString().contains(anchor)) {
                continue;
            }
            MutableComponent line = Component.m_237115_(real.m_19576_());
            if (real.m_19564_() > 0) {
                line = Component.m_237110_("potion.withAmplifier", new Object[]{line,
                        Component.m_237115_("potion.potency." + real.m_19564_())});
            }
            if (real.m_19557_() > 20) {
                line = Component.m_237110_("potion.withDuration", new Object[]{line,
                        MobEffectUtil.m_267641_(real, 1.0F)});
            }
            tooltip.set(i, line.m_130940_(real.m_19544_().m_19483_().m_19497_()));
            return;
        }
    }

    private static Component detail(String key, Object... args) {
        return Component.m_237110_(DETAIL_KEY + key, args).m_130940_(ChatFormatting.GRAY);
    }

    /** How high one jump with the given launch power carries, in blocks. */
    private static double jumpHeight(double power) {
        double height = 0.0;
        double velocity = power;
        // The 200-tick cap bounds the loop for any power. Example: 0.42 rises for six ticks, about
        // 1.25 blocks.
        for (int tick = 0; tick < 200 && velocity > 0.0; tick++) {
            height += velocity;
            // Gravity 0.08 and drag 0.98 per tick.
            velocity = (velocity - 0.08) * 0.98;
        }
        return height;
    }

    /**
     * Rewrites the attribute modifier lines vanilla drew for this effect so they show
     * the amount boosted by the potency.
     *
     * <p>Each line is found by its translation key, its formatted amount and its
     * attribute name.
     */
    private static void fixAttributeLines(List<Component> tooltip, MobEffect effect, int amplifier, double potency) {
        for (Map.Entry<Attribute, AttributeModifier> entry : effect.m_19485_().entrySet()) {
            AttributeModifier template = entry.getValue();
            double vanilla = effect.m_7048_(amplifier, template);
            // A zero modifier gets no line, and its sign could not choose between plus and take.
            if (vanilla == 0.0) {
                continue;
            }
            String key = vanilla > 0.0 ? "attribute.modifier.plus." : "attribute.modifier.take.";
            key = key + template.m_22217_().m_22235_();
            // This must match the text the tooltip's line holds exactly, because the search below
            // compares the strings.
            String vanillaText = ItemStack.f_41584_.format(shownAmount(vanilla, template));
            String boostedText = ItemStack.f_41584_.format(
                    shownAmount(vanilla * (1.0 + potency), template));
            String attributeKey = entry.getKey().m_22087_();
            for (int i = 0; i < tooltip.size(); i++) {
                Component line = tooltip.get(i);
                if (!(line.m_214077_() instanceof TranslatableContents contents)
                        || !key.equals(contents.m_237508_())) {
                    continue;
                }
                Object[] args = contents.m_237523_();
                // Both the amount and the attribute name must match, so modifiers that share a
                // translation key are told apart.
                if (args.length < 2 || !vanillaText.equals(String.valueOf(args[0]))
                        || !(args[1] instanceof Component name)
                        || !(name.m_214077_() instanceof TranslatableContents nameContents)
                        || !attributeKey.equals(nameContents.m_237508_())) {
                    continue;
                }
                tooltip.set(i, Component.m_237110_(key, new Object[]{boostedText, name})
                        .m_130948_(line.m_7383_()));
                // Only the first matching line is rewritten for each modifier.
                break;
            }
        }
    }

    /**
     * The figure vanilla draws for a modifier: bare for ADDITION, a percentage for the
     * two multiply operations, always without sign.
     */
    private static double shownAmount(double amount, AttributeModifier template) {
        double shown = template.m_22217_() == AttributeModifier.Operation.ADDITION
                ? amount : amount * 100.0;
        return Math.abs(shown);
    }

    private static void insertAfter(List<Component> tooltip, String anchor, List<Component> lines) {
        // Line 0 is the item's title, which can also contain the effect's name.
        for (int i = 1; i < tooltip.size(); i++) {
            // The first line whose text contains the anchor wins, even when the name sits inside a
            // longer line.
            if (tooltip.get(i).getString().contains(anchor)) {
                tooltip.addAll(i + 1, lines);
                return;
            }
        }
        // No anchor line found: append at the end.
        tooltip.addAll(lines);
    }

    /** Rounds to two decimals and drops trailing zeros. */
    private static String format(double value) {
        // Examples: 1.234 shows as 1.23, 12.5 as 12.5 and 3.0 as 3.
        value = Math.round(value * 100.0) / 100.0;
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        if (value * 10.0 == Math.rint(value * 10.0)) {
            // String.format uses the default locale, so the decimal separator follows it.
            return String.format("%.1f", value);
        }
        return String.format("%.2f", value);
    }
}

package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.combat.AlterationEffectManager;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Potion-harming and potion-poison spells.
 *
 * {@link #onLivingAttack} (HIGHEST): a player's Harming potion (thrown, cloud, or drunk
 * by the player) has its vanilla magic hit cancelled and re-dealt as spell damage: the
 * base damage and magic-power percent for the amplifier, both scaled by the vanilla
 * damage / vanilla-max fraction and by the potion's magnitude factor.
 *
 * {@link #onPoisonAddedSetDuration} / {@link #onPoisonAddedStartAlteration}: Poison
 * applied by a player's potion (splash, lingering cloud, or drinking) gets its duration
 * from the poison recipe and its damage driven by {@link AlterationEffectManager}.
 * Poison from other sources keeps vanilla behavior.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PotionHarmingAndPoisonSpellHandler {

    /**
     * The class holds only static event handlers and is not meant to be instantiated.
     */
    private PotionHarmingAndPoisonSpellHandler() {}

    // ─── Scaled instant-health hits (thrown potion / cloud / drunk potion) ───

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        DamageSource src = event.getSource();
        if (!src.m_276093_(DamageTypes.f_268530_)) return;
        // Spell hits already dealt by the canonical path pass through instead of looping.
        if (RPGCombatHandler.isSpellHit(src)) return;
        // Damage dealt during the alteration tick dispatcher is left alone.
        if (AlterationEffectManager.isTickInProgress()) return;
        if (!(src.m_7639_() instanceof Player player)) return;

        // The entity that dealt it and the potency of its potion.
        double potency;
        List<MobEffectInstance> effects;
        Entity immediate = src.m_7640_();
        if (immediate instanceof ThrownPotion tp) {
            ItemStack stack = tp.m_7846_();
            effects = PotionUtils.m_43547_(stack);
            potency = PotionPotencyRules.potencyOf(stack, false);
        } else if (immediate instanceof AreaEffectCloud cloud) {
            effects = cloud.m_146791_().m_43488_();
            potency = PotionPotencyEffectApplicationHandler.cloudPotency(cloud);
        } else if (immediate == player && player == target && target.m_6117_()) {
            // The player is drinking the Harming potion themselves.
            ItemStack drunk = target.m_21211_();
            if (!(drunk.m_41720_() instanceof PotionItem)) return;
            effects = PotionUtils.m_43547_(drunk);
            potency = PotionPotencyRules.potencyOf(drunk, false);
        } else {
            return;
        }

        MobEffect harming = target.m_21222_() ? MobEffects.f_19601_ : MobEffects.f_19602_;
        int amplifier = PotionPotencyEffectApplicationHandler.amplifierOf(effects, harming);
        // A negative amplifier means the potion does not hold the chosen effect, and vanilla
        // damage is kept.
        if (amplifier < 0) return;

        // Vanilla dmg/vanilla-max fraction (6 << amp).
        double vanillaMax = 6 << Math.min(amplifier, 20);
        // The fraction is clamped to [0, 1]. For example, 6 vanilla damage at amplifier 1 gives 6
        // / 12 = 0.5, so half the base damage and half the magic-power percent are dealt.
        double frac = Math.max(0.0, Math.min(1.0, event.getAmount() / vanillaMax));
        // A zero or negative amount returns before cancelling, so the vanilla hit is left as it
        // is.
        if (frac <= 0.0) return;
        double scale = magnitude(harming, potency);
        // Cancel the vanilla hit and deal it as spell damage instead.
        event.setCanceled(true);
        CalnotiaRPGAPI.dealSpellDamage(player, target,
                immediate,
                PotionPotencyRules.harmingBase(amplifier, false) * frac * scale,
                PotionPotencyRules.harmingMagicPowerPercent(amplifier, false) * frac * scale,
                false, null);
    }

    // ─── Poison: duration retime + spell-damage state ───

    /** Caster, potion id and potency for one applied-Poison effect, found from its source. */
    private record PoisonCast(Player caster, String potionId, double potency) {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPoisonAddedSetDuration(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        MobEffectInstance added = event.getEffectInstance();
        if (added == null || added.m_19544_() != MobEffects.f_19614_) return;
        // Instances for which m_267577_ holds keep their vanilla timing.
        if (added.m_267577_()) return;
        PoisonCast cast = poisonCastOf(target, event.getEffectSource());
        if (cast == null) return; // untracked source → vanilla behavior
        // Duration from the recipe (seconds → ticks), set early at HIGH priority.
        double[] recipe = PotionPotencyRules.poisonRecipe(cast.potionId(),
                added.m_19564_(), false);
        // Math.round returns a long, and the floor of 1 keeps very short recipes from giving a
        // zero duration. For example, 2.5 s gives 50 ticks, and 0.01 s rounds to 0 and becomes 1.
        AlterationEffectManager.setInstanceDuration(added,
                (int) Math.max(1L, Math.round(recipe[1] * 20.0)));
    }

    /**
     * This runs after the HIGH handler has set the instance duration, so the duration passed to
     * startPotionPoison is the one taken from the recipe.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPoisonAddedStartAlteration(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        MobEffectInstance added = event.getEffectInstance();
        if (added == null || added.m_19544_() != MobEffects.f_19614_) return;
        if (added.m_267577_()) return;
        PoisonCast cast = poisonCastOf(target, event.getEffectSource());
        if (cast == null) return;
        // Only start a new alteration when the added effect replaces the active one.
        if (!replacesActiveEffect(event.getOldEffectInstance(), added)) return;
        double[] recipe = PotionPotencyRules.poisonRecipe(cast.potionId(),
                added.m_19564_(), false);
        // recipe[0] is the percent of the caster's magic-power hit dealt per second.
        double mp = RPGCombatHandler.magicPowerHitWithoutCrit(cast.caster(), target);
        // For example, a magic-power hit of 40 with recipe[0] = 25 gives 10 per second. With a
        // MAGNITUDE potency of 0.5 it gives 15.
        double damagePerSecond = mp * recipe[0] / 100.0
                * magnitude(MobEffects.f_19614_, cast.potency());
        AlterationEffectManager.startPotionPoison(target, cast.caster(), damagePerSecond,
                added.m_19557_(), added.m_19564_(),
                PotionPotencyRules.poisonCanKill(false));
    }

    /** Resolves the tracked poisoning context for an applied-Poison effect, or null. */
    private static PoisonCast poisonCastOf(LivingEntity target, Entity source) {
        // A cloud source is checked before the splash window. Its owner must be a Player,
        // otherwise the poison stays vanilla.
        if (source instanceof AreaEffectCloud cloud) {
            if (!(cloud.m_19749_() instanceof Player caster)) return null;
            return new PoisonCast(caster, potionId(cloud.m_146791_()),
                    PotionPotencyEffectApplicationHandler.cloudPotency(cloud));
        }
        // A splash potion containing Poison is being applied right now.
        if (PotionPotencyEffectApplicationHandler.isSplashWindowOpen()
                && PotionPotencyEffectApplicationHandler.amplifierOf(
                        PotionPotencyEffectApplicationHandler.getSplashEffects(),
                        MobEffects.f_19614_) >= 0) {
            if (!(source instanceof Player thrower)) return null;
            ItemStack bottle = PotionPotencyEffectApplicationHandler.getSplashStack();
            return new PoisonCast(thrower, potionId(PotionUtils.m_43579_(bottle)),
                    PotionPotencyRules.potencyOf(bottle, false));
        }
        // Drinking: the drinker is the caster and the potion in use is the config.
        if (target instanceof Player drinker && drinker.m_6117_()) {
            ItemStack stack = drinker.m_21211_();
            if (!(stack.m_41720_() instanceof PotionItem)) return null;
            if (PotionPotencyEffectApplicationHandler.amplifierOf(
                    PotionUtils.m_43547_(stack), MobEffects.f_19614_) < 0) return null;
            return new PoisonCast(drinker, potionId(PotionUtils.m_43579_(stack)),
                    PotionPotencyRules.potencyOf(stack, false));
        }
        return null;
    }

    private static String potionId(Potion potion) {
        // A null potion or an unregistered one gives a null id, which is passed to poisonRecipe
        // unchanged.
        ResourceLocation key = potion == null ? null
                : ForgeRegistries.POTIONS.getKey(potion);
        return key == null ? null : key.toString();
    }

    /**
     * Whether the added effect replaces the previously active one: true when there was
     * none, when the amplifier is higher, or, at the same amplifier, when the old effect
     * is not infinite and the new one is infinite or lasts longer.
     */
    private static boolean replacesActiveEffect(MobEffectInstance old,
                                                MobEffectInstance added) {
        if (old == null) return true;
        if (added.m_19564_() > old.m_19564_()) return true;
        if (added.m_19564_() < old.m_19564_()) return false;
        if (old.m_267577_()) return false;
        return added.m_267577_() || old.m_19557_() < added.m_19557_();
    }

    /** Magnitude factor: 1 + potency when the effect scales by magnitude, otherwise 1. */
    private static double magnitude(MobEffect effect, double potency) {
        // A potency of zero or less gives a factor of 1, so the factor is never below 1. For
        // example, a MAGNITUDE potency of 0.5 gives 1.5.
        if (potency <= 0.0) return 1.0;
        if (PotionPotencyRules.modeOf(effect, false)
                != PotionPotencyRules.PotencyMode.MAGNITUDE) return 1.0;
        return 1.0 + potency;
    }
}

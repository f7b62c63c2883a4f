package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Alterations, in both directions: harmful conditions can be lessened
 * (Resistance) or made worse (Power).
 *
 * Harmful potion effects get their duration scaled when they start:
 * duration × C / (C + net), where net = resistance − power, never less than
 * one tick. Excluded effect ids are left untouched.
 *
 * Power also lengthens beneficial effects: duration × (C + power) / C.
 *
 * Burn, Poison and Wither have their vanilla ticks replaced by per-target
 * states kept here:
 *
 *   BURN   20-tick interval, lethal.
 *   POISON Routed through PoisonEffectManager.
 *   WITHER 40-tick interval scaled down by amplifier, lethal.
 *
 * A reapply replaces the target's state. Non-lethal ticks keep the target
 * above 1 HP.
 *
 * Element resistance lowers incoming elemental damage, capped at the
 * configured maximum percent.
 *
 * configure() clamps its inputs; a non-positive duration constant falls back
 * to the default.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class AlterationEffectManager {

    public static final String STAT_RESISTANCE = "alteration_resistance";
    public static final String STAT_POWER = "alteration_power";

    private static volatile double durationConstant = 100.0;
    private static volatile Set<String> excludedEffects = Set.of("minecraft:bad_omen");
    private static volatile double mobRecipePercentPerSecond = 5.0;
    private static volatile int mobRecipeDurationTicks = 200;
    private static volatile Set<String> mobRecipeExcludedMobs = Set.of();
    private static volatile double elementResistanceMaxPercent = 75.0;

    private AlterationEffectManager() {
    }

    public static void configure(double constant, Collection<String> excluded,
                                 double recipePercentPerSecond, double recipeDurationSeconds,
                                 Collection<String> recipeExcludedMobs,
                                 double elementResistanceMaxPercent) {
        // A NaN constant also fails the test and falls back to 100.
        durationConstant = constant > 0.0 ? constant : 100.0;
        excludedEffects = excluded == null
                ? Set.of()
                : Set.copyOf(excluded);
        mobRecipePercentPerSecond = Math.max(0.0, recipePercentPerSecond);
        // Seconds become ticks, so 10 s gives 200. Negative input clamps to 0, which turns the mob
        // recipe off.
        mobRecipeDurationTicks = (int) Math.max(0L, Math.round(recipeDurationSeconds * 20.0));
        mobRecipeExcludedMobs = recipeExcludedMobs == null
                ? Set.of()
                : Set.copyOf(recipeExcludedMobs);
        AlterationEffectManager.elementResistanceMaxPercent =
                Math.max(0.0, Math.min(100.0, elementResistanceMaxPercent));
    }

    /** Net Alteration: target resistance minus source power, never negative. */
    public static double getEffectiveResistance(LivingEntity target, LivingEntity source) {
        if (target == null) {
            return 0.0;
        }
        double resistance = RPGCombatHandler.getCombatStats(target)
                .getOrDefault(STAT_RESISTANCE, 0.0);
        // This form also returns 0 for NaN resistance.
        if (!(resistance > 0.0)) {
            return 0.0;
        }
        double power = source != null
                ? RPGCombatHandler.getCombatStats(source).getOrDefault(STAT_POWER, 0.0)
                : 0.0;
        // Negative power counts as zero, so power can only subtract from resistance.
        return Math.max(0.0, resistance - Math.max(0.0, power));
    }

    /** duration × C / (C + net), never below one tick. */
    public static int scaleDuration(int duration, LivingEntity target, LivingEntity source) {
        if (duration <= 0) {
            return duration;
        }
        double effective = getEffectiveResistance(target, source);
        if (effective <= 0.0) {
            return duration;
        }
        double constant = durationConstant;
        // For example, 200 ticks with C 100 and net 50 give 200 × 100/150 = 133.3, rounded to 133.
        // The floor of 1 keeps the effect from being erased.
        return (int) Math.max(1L, Math.round(duration * constant / (constant + effective)));
    }

    /** A beneficial effect's duration lengthens by power: duration × (C +
     *  power) / C, capped at Integer.MAX_VALUE. */
    public static int extendBeneficialDuration(int duration, LivingEntity source) {
        if (duration <= 0 || source == null) {
            return duration;
        }
        double power = Math.max(0.0, RPGCombatHandler.getCombatStats(source)
                .getOrDefault(STAT_POWER, 0.0));
        if (!(power > 0.0)) {
            return duration;
        }
        double constant = durationConstant;
        // For example, 200 ticks with power 50 and C 100 give 200 × 150/100 = 300. The cap is
        // applied before the int cast, so very large results cannot wrap.
        return (int) Math.min(Integer.MAX_VALUE, Math.round(duration * (constant + power) / constant));
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }

        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null || instance.m_267577_() || instance.m_19571_()) {
            return;
        }
        MobEffect effect = instance.m_19544_();

        if (effect.m_19483_() != MobEffectCategory.HARMFUL) {
            return;
        }

        // Chill effects keep their duration unscaled here.
        if (effect == FrostEffectManager.chill()
                || effect == SnowBurialEffectManager.chill()) {
            return;
        }

        // The custom poison effect is owned by PoisonEffectManager.
        if (effect == PoisonEffectManager.effect()) {
            return;
        }

        ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (effectId != null && excludedEffects.contains(effectId.toString())) {
            return;
        }

        LivingEntity source = event.getEffectSource() instanceof LivingEntity living
                ? living
                : null;

        DotKind dotKind = effect == MobEffects.f_19614_ ? DotKind.POISON
                : effect == MobEffects.f_19615_ ? DotKind.WITHER
                : null;
        // For a qualifying mob, the configured recipe duration replaces the incoming duration
        // before resistance scaling. A zero recipe duration turns this path off.
        boolean mobRecipeCandidate = dotKind != null && mobRecipeDurationTicks > 0
                && qualifiesForMobRecipe(source);
        int baseDuration = mobRecipeCandidate
                ? mobRecipeDurationTicks
                : instance.m_19557_();
        int scaled = scaleDuration(baseDuration, target, source);
        // Writes only when the value changed. setDuration does nothing if the field was not found.
        if (scaled != instance.m_19557_()) {
            setDuration(instance, scaled);
        }
        if (mobRecipeCandidate) {
            // Reads the duration back from the instance. If the duration field was never found,
            // this is the unscaled duration.
            startMobRecipe(dotKind, target, source, instance.m_19557_(), instance.m_19564_());
        }
    }

    // ---------------------------------------------------------------------------
    // Burn / Poison / Wither
    // ---------------------------------------------------------------------------

    private enum DotKind {
        /** Fire tick: 20-tick interval, lethal. */
        BURN(20, true, false),
        /** Poison: 25-tick interval shortened by amplifier, non-lethal. */
        POISON(25, false, true),
        /** Wither: 40-tick interval shortened by amplifier, lethal. */
        WITHER(40, true, true);

        final int baseInterval;
        final boolean lethal;
        final boolean scalesWithAmplifier;

        DotKind(int baseInterval, boolean lethal, boolean scalesWithAmplifier) {
            this.baseInterval = baseInterval;
            this.lethal = lethal;
            this.scalesWithAmplifier = scalesWithAmplifier;
        }

        int interval(int amplifier) {
            if (!this.scalesWithAmplifier) {
                return this.baseInterval;
            }
            // The interval halves per amplifier level. For Wither, 40 ticks at amplifier 0, 20 at
            // 1, 10 at 2, and 1 once the shift reaches 0 (amplifier 6 and up).
            int scaled = this.baseInterval >> amplifier;
            return scaled > 0 ? scaled : 1;
        }
    }

    private static final class DotState {
        double damagePerTick;
        int ticksLeft;
        long expiresAt;
        LivingEntity attacker;
        boolean lethal;
    }

    // Per-target DoT state, one map per kind.
    private static final Map<LivingEntity, DotState> BURNS = new WeakHashMap<>();
    private static final Map<LivingEntity, DotState> POISONS = new WeakHashMap<>();
    private static final Map<LivingEntity, DotState> WITHERS = new WeakHashMap<>();

    private static Map<LivingEntity, DotState> statesOf(DotKind kind) {
        return switch (kind) {
            case BURN -> BURNS;
            case POISON -> POISONS;
            case WITHER -> WITHERS;
        };
    }

    private static final class TickContext {
        boolean inProgress;
        double amount;
    }

    private static final ThreadLocal<TickContext> TICK = ThreadLocal.withInitial(TickContext::new);

    /** Re-entrancy guard: true while one of our own ticks is being dealt. */
    public static boolean isTickInProgress() {
        return TICK.get().inProgress;
    }

    /** Magnitude of the tick being applied. */
    public static double getTickAmount() {
        return TICK.get().amount;
    }

    /**
     * Mob recipe starter for Poison and Wither. The amount is
     * magicPowerHitWithoutCrit × percent/100 per second, converted to a
     * per-tick value for the effect's interval.
     */
    private static void startMobRecipe(DotKind kind, LivingEntity target,
                                       LivingEntity source, int duration, int amplifier) {
        double perSecond = mobRecipePercentPerSecond;
        double base = mobRecipeBase(source, target);
        if (kind == DotKind.POISON) {
            // Poison is handed to PoisonEffectManager as one application.
            statesOf(kind).remove(target);
            PoisonEffectManager.queueConversion(target, source,
                    base * perSecond / 100.0, duration, kind.lethal,
                    PoisonEffectManager.keyOf("mob", source));
            return;
        }
        int interval = kind.interval(amplifier);
        int ticks = duration / interval;
        // For example, base 20, 5 %/s and interval 40 give 20 × 0.05 × 40/20 = 2.0 per tick. A
        // duration of 200 gives 200/40 = 5 ticks, expiring at now + 240.
        double perTick = base * perSecond / 100.0 * interval / 20.0;
        // Clears any earlier state instead of leaving an older DoT running.
        if (ticks <= 0 || perTick <= 0.0) {
            statesOf(kind).remove(target);
            return;
        }
        putState(statesOf(kind), target, source, perTick, ticks,
                target.m_9236_().m_46467_() + duration + interval, kind.lethal);
    }

    /**
     * Potion poison at a given amount per second: handed to
     * PoisonEffectManager (see PoisonEffectManager.queueConversion).
     */
    public static void startPotionPoison(LivingEntity target, LivingEntity source,
                                         double damagePerSecond, int duration, int amplifier,
                                         boolean lethal) {
        if (target == null || target.m_9236_().m_5776_()) {
            return;
        }
        Map<LivingEntity, DotState> poisons = statesOf(DotKind.POISON);
        poisons.remove(target);
        PoisonEffectManager.queueConversion(target, source, damagePerSecond,
                duration, lethal, PoisonEffectManager.keyOf("potion", source));
    }

    private static void putState(Map<LivingEntity, DotState> states,
                                 LivingEntity target, LivingEntity attacker, double perTick,
                                 int duration, long expiresAt, boolean lethal) {
        // The state object is reused. A reapply overwrites every field, attacker included.
        DotState state = states.get(target);
        if (state == null) {
            state = new DotState();
            states.put(target, state);
        }
        state.damagePerTick = perTick;
        state.ticksLeft = duration;
        state.expiresAt = expiresAt;
        state.lethal = lethal;
        // A self-inflicted DoT records no attacker.
        state.attacker = attacker == target ? null : attacker;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Fast path: with no stored states, no attack needs inspecting.
        if (BURNS.isEmpty() && POISONS.isEmpty() && WITHERS.isEmpty()) {
            return;
        }
        if (isTickInProgress()) {
            return; // our own tick passes
        }
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        DotKind kind = vanillaTickKind(event.getSource(), target);
        if (kind == null) {
            return;
        }
        Map<LivingEntity, DotState> states = statesOf(kind);
        DotState state = states.get(target);
        if (state == null) {
            return;
        }
        // The tick count and the game-time deadline both end a state. The deadline carries one
        // extra interval of slack.
        if (target.m_9236_().m_46467_() > state.expiresAt || state.ticksLeft <= 0) {
            states.remove(target);
            return; // expired: vanilla behaviour resumes
        }
        // The vanilla tick is cancelled, so only the stored amount is dealt.
        event.setCanceled(true);
        double amount = state.damagePerTick;
        LivingEntity attacker = state.attacker != null && !state.attacker.m_213877_()
                ? state.attacker
                : null;
        // The amount was read above, so removing the state here still lets this last tick land.
        state.ticksLeft--;
        if (state.ticksLeft <= 0) {
            states.remove(target);
        }
        if (!state.lethal) {
            // At 1 HP or below the cap is zero or negative. No damage is dealt, but the vanilla
            // tick is still cancelled and a tick is still used up.
            amount = Math.min(amount, target.m_21223_() - 1.0);
        }
        if (amount > 0.0) {
            dealTick(target, attacker, amount);
        }
    }

    /** Maps a vanilla tick's damage source back to the DoT it represents;
     *  poison only counts without a causing entity and while poisoned. */
    private static DotKind vanillaTickKind(DamageSource source, LivingEntity target) {
        if (source.m_276093_(DamageTypes.f_268468_)) {
            return DotKind.BURN;
        }
        if (source.m_276093_(DamageTypes.f_268493_)) {
            return DotKind.WITHER;
        }
        if (source.m_276093_(DamageTypes.f_268515_) && source.m_7639_() == null
                && target.m_21023_(MobEffects.f_19614_)) {
            return DotKind.POISON;
        }
        return null;
    }

    /**
     * Lands one tick with invulnerability temporarily zeroed. The hit itself
     * is nominal; the real amount is exposed through getTickAmount() while
     * the tick is in progress.
     */
    private static boolean dealTick(LivingEntity target, LivingEntity attacker, double amount) {
        DamageSource source = target.m_269291_().m_269104_(null, attacker);
        TickContext tick = TICK.get();
        int savedInvulnerability = target.f_19802_;
        tick.inProgress = true;
        // The flag and amount must be set before the nested damage call, so that onLivingAttack,
        // onLivingDamage and onKnockBack see this tick as ours while it runs.
        tick.amount = amount;
        try {
            target.f_19802_ = 0;
            return target.m_6469_(source, 1.0F);
        } finally {
            tick.inProgress = false;
            tick.amount = 0.0;
            target.f_19802_ = savedInvulnerability;
        }
    }

    /** For other DoT managers: deals one tick through the same path, unless a
     *  tick is already in progress. */
    public static boolean dealExternalTick(LivingEntity target, LivingEntity attacker, double amount) {
        if (target == null || target.m_9236_().m_5776_() || !target.m_6084_()
                || amount <= 0.0 || isTickInProgress()) {
            return false;
        }
        return dealTick(target, attacker == target ? null : attacker, amount);
    }

    /** DoT ticks cause no knockback. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockBack(LivingKnockBackEvent event) {
        // Cancels only the knockback from our own ticks; other hits keep theirs.
        if (isTickInProgress()) {
            event.setCanceled(true);
        }
    }

    // ---------------------------------------------------------------------------
    // Applications: player fire-aspect burn, mob ignites
    // ---------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        DamageSource damageSource = event.getSource();
        if (!(damageSource.m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Stops our own tick damage from starting a new Burn.
        if (target.m_9236_().m_5776_() || isTickInProgress()) {
            return;
        }

        Entity direct = damageSource.m_7640_();
        if (RPGCombatHandler.isSpellHit(damageSource)) {
            return;
        }
        if (attacker instanceof Player) {
            // Only a direct hit applies the player's fire aspect; projectile hits do not.
            if (direct != attacker) {
                return;
            }
            int level = EnchantmentHelper.m_44914_(attacker);
            if (level <= 0) {
                return;
            }
            double percent = StatsConfigLoader.getPlayerFireAspectPercentPerSecondPerLevel() * level;
            // For example, 10 %/s per level and 4 s per level at level 2 give 20 % of the hit per
            // second for 4 × 2 × 20 = 160 ticks.
            int duration = (int) Math.round(
                    StatsConfigLoader.getPlayerFireAspectDurationSecondsPerLevel() * level * 20.0);
            if (percent > 0.0 && duration > 0) {
                double damage = RPGCombatHandler.magicPowerHitWithoutCrit(attacker, target);
                applyBurn(attacker, target, damage * percent / 100.0, duration);
            }
            return;
        }

        // Mobs ignite through a small fireball or a direct hit with fire aspect.
        boolean ignite = (direct instanceof SmallFireball)
                || (direct == attacker && EnchantmentHelper.m_44914_(attacker) > 0);
        // A zero recipe duration turns mob ignites off.
        if (!ignite || mobRecipeDurationTicks <= 0) {
            return;
        }
        if (!qualifiesForMobRecipe(attacker)) {
            return;
        }
        applyBurn(attacker, target,
                mobRecipeBase(attacker, target) * mobRecipePercentPerSecond / 100.0,
                mobRecipeDurationTicks);
    }

    private static boolean qualifiesForMobRecipe(LivingEntity attacker) {
        if (attacker == null || attacker instanceof Player) {
            return false;
        }
        if (!MobLevelOnSpawnHandler.isRpgScaledMob(attacker)) {
            return false;
        }
        // The contains check is skipped when the exclusion list is empty.
        return mobRecipeExcludedMobs.isEmpty()
                || !mobRecipeExcludedMobs.contains(MobLevelOnSpawnHandler.getEntityId(attacker));
    }

    /** Base amount for the mob recipe: a magic power hit without crit. */
    private static double mobRecipeBase(LivingEntity attacker, LivingEntity target) {
        return RPGCombatHandler.magicPowerHitWithoutCrit(attacker, target);
    }

    /**
     * Starts a Burn: skipped for fire-immune targets, targets in water and
     * targets in powder snow. The duration is scaled by resistance, the
     * target is set on fire for at least that long, and the per-second
     * amount is dealt by our own tick handling.
     */
    public static boolean applyBurn(LivingEntity attacker, LivingEntity target,
                                    double damagePerSecond, int duration) {
        if (target == null || target.m_9236_().m_5776_() || !target.m_6084_()
                || damagePerSecond <= 0.0 || duration <= 0) {
            return false;
        }
        if (target.m_5825_() || target.m_20071_() || target.f_146808_) {
            return false;
        }
        int scaled = scaleDuration(duration, target, attacker);
        // Any remainder is dropped. A scaled duration of 39 gives 1 tick, and under 20 starts
        // nothing.
        int ticks = scaled / DotKind.BURN.baseInterval;
        if (ticks <= 0) {
            return false;
        }
        // The Burn interval is 20 ticks, one second, so the per-second amount is also the per-tick
        // amount.
        putState(BURNS, target, attacker, damagePerSecond, ticks,
                target.m_9236_().m_46467_() + scaled + DotKind.BURN.baseInterval,
                DotKind.BURN.lethal);
        if (target.m_20094_() < scaled) {
            target.m_7311_(scaled);
        }
        return true;
    }

    // ---------------------------------------------------------------------------
    // Elemental resistance
    // ---------------------------------------------------------------------------

    /** Damage multiplier for an element from the target's effect resistances. */
    public static double elementDamageMultiplier(LivingEntity target, String element) {
        return elementDamageMultiplier(target, element, 0.0);
    }

    /** Effect and equipment resistances add, then the max-resistance cap
     *  applies once to the sum. */
    public static double elementDamageMultiplier(LivingEntity target, String element,
                                                 double gearResistancePercent) {
        if (target == null || element == null || element.isEmpty()) {
            return 1.0;
        }
        double effectPercent = MobEffectStatBonusRules.getElementResistancePercent(target, element)
                + gearResistancePercent;
        // With no resistance from either source, the damage multiplier is left at 1.0.
        if (effectPercent == 0.0) {
            return 1.0;
        }
        // Only the upper bound is capped. A negative sum raises damage, so −25 % gives 1.25. For
        // example, 30 + 20 gives 0.5, and 90 capped at 75 gives 0.25.
        effectPercent = Math.min(effectPercent, elementResistanceMaxPercent);
        return Math.max(0.0, 1.0 - effectPercent / 100.0);
    }

    // ---------------------------------------------------------------------------
    // Reflection: MobEffectInstance duration
    // ---------------------------------------------------------------------------

    /**
     * Sets an instance's duration in place. Returns false when the instance
     * is null or the duration field could not be found.
     */
    public static boolean setInstanceDuration(MobEffectInstance instance, int duration) {
        // Returns false without touching the instance when the field is unavailable.
        if (instance == null || findDurationField() == null) {
            return false;
        }
        setDuration(instance, duration);
        return true;
    }

    private static void setDuration(MobEffectInstance instance, int duration) {
        Field field = findDurationField();
        if (field == null) {
            return;
        }
        try {
            field.setInt(instance, duration);
        } catch (IllegalAccessException ignored) {
            // the field was made accessible when it was found
        }
    }

    private static volatile Field durationField;
    private static volatile boolean durationFieldSearched;

    /**
     * The probe uses a distinctive duration and amplifier 3, so no other int field should hold
     * this value. The first matching field is taken.
     */
    private static final int PROBE_DURATION = 1234567;

    /**
     * Finds the duration field by value: a probe instance is built with a
     * distinctive duration and each non-static int field is compared to it.
     * The result is cached after the first search.
     */
    private static Field findDurationField() {
        // Double-checked fast path. The search runs at most once, and a failed search is cached
        // too, so it is never retried.
        if (durationFieldSearched) {
            return durationField;
        }
        synchronized (AlterationEffectManager.class) {
            if (durationFieldSearched) {
                return durationField;
            }
            Field found = null;
            try {
                MobEffectInstance probe = new MobEffectInstance(
                        MobEffects.f_19614_, PROBE_DURATION, 3);
                for (Field candidate : MobEffectInstance.class.getDeclaredFields()) {
                    if (candidate.getType() == int.class
                            && !Modifier.isStatic(candidate.getModifiers())) {
                        candidate.setAccessible(true);
                        if (candidate.getInt(probe) == PROBE_DURATION) {
                            found = candidate;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                CalnotiaRPGLevelingMod.LOGGER.error(
                        "[CalnotiaRPGLeveling] Duree des effets inaccessible", e);
            }
            if (found == null) {
                CalnotiaRPGLevelingMod.LOGGER.error(
                        "[CalnotiaRPGLeveling] Duree des effets introuvable : la "
                                + "resistance aux alterations ne raccourcira pas les effets.");
            }
            durationField = found;
            // Written after durationField, so a thread that sees durationFieldSearched as true
            // through the volatile read also sees the field. Swapping these two lines would let
            // the unsynchronized fast path return null before the search has finished.
            durationFieldSearched = true;
            return found;
        }
    }
}

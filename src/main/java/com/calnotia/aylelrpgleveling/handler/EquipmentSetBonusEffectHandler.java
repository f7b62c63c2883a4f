package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSpellBeamEffect;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncEquipmentSetDefinitions;
import com.calnotia.aylelrpgleveling.stats.EquipmentSetEffect;
import com.calnotia.aylelrpgleveling.stats.PlayerActiveEquipmentSetBonuses;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side behaviour for worn-set effects that need live combat context (hit events, damage
 * intake). This handler provides:
 * <ul>
 *   <li>water breathing (lets the wearer breathe whenever they otherwise could not)</li>
 *   <li>slow-attacker (applies slowness to whoever attacks the wearer)</li>
 *   <li>low-health absorption shield (raises the wearer's absorption when a hit drops them below
 *       a health threshold, on a cooldown)</li>
 *   <li>spell-hit slow (applies slowness to the target whenever the wearer lands a spell hit)</li>
 *   <li>spell beam (deals damage in pulses to a target over a short duration, with a visible
 *       beam on clients)</li>
 * </ul>
 * Player bonuses come from {@link com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker},
 * other entities' bonuses from {@link com.calnotia.aylelrpgleveling.stats.WornItemStatRules#wornSetBonuses}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class EquipmentSetBonusEffectHandler {
    private EquipmentSetBonusEffectHandler() {
    }

    // --- Cooldowns (server game time) -------------------------------------------------------

    private static final Map<UUID, Long> SHIELD_READY_AT = new HashMap<>();
    /**
     * Each map holds the tick at which the effect may trigger again. A missing entry means the
     * effect is ready.
     */
    private static final Map<UUID, Long> BEAM_READY_AT = new HashMap<>();

    // --- Login / logout lifecycle -----------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                PacketServerToClientSyncEquipmentSetDefinitions.fromConfig());
        // The tracker entry is dropped on logout, so bonuses are recomputed on login and again on
        // respawn.
        PlayerEquipmentSetBonusTracker.refresh(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        PlayerEquipmentSetBonusTracker.forget(player);
        SHIELD_READY_AT.remove(player.m_20148_());
        BEAM_READY_AT.remove(player.m_20148_());
        // This removes only beams this player is casting. Beams aimed at this player end through
        // canBeamContinue once the target is gone.
        forgetBeam(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerEquipmentSetBonusTracker.refresh(player);
        }
    }

    // --- Passive(ish) survival: water breathing ---------------------------------------------

    @SubscribeEvent
    public static void onLivingBreathe(LivingBreatheEvent event) {
        // This handler only ever turns breathing on, never off.
        if (event.canBreathe()) {
            return;
        }
        if (event.getEntity() instanceof Player player) {
            if (PlayerEquipmentSetBonusTracker.get(player).hasWaterBreathing()) {
                event.setCanBreathe(true);
            }
        } else if (WornItemStatRules.wornSetBonuses(event.getEntity()).hasWaterBreathing()) {
            event.setCanBreathe(true);
        }
    }

    // --- Damage taken: slow-attacker, shield, incoming damage ------------------------------

    /**
     * Runs at a low priority so it sees the final post-mitigation damage amount; we key the
     * shield off the wearer dipping below the threshold as a result of this hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Cancelled hits and zero or negative damage trigger no set effect.
        if (event.isCanceled() || event.getAmount() <= 0.0f) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        DamageSource source = event.getSource();

        // Worn-set effect reacting to being hit.
        PlayerActiveEquipmentSetBonuses wearerBonuses = target instanceof ServerPlayer wearerPlayer
                ? PlayerEquipmentSetBonusTracker.get(wearerPlayer)
                : WornItemStatRules.wornSetBonuses(target);
        // This is an identity comparison, so only the exact NONE instance skips the wearer
        // effects.
        if (wearerBonuses != PlayerActiveEquipmentSetBonuses.NONE) {
            applySlowAttacker(target, wearerBonuses.getSlowAttackerOnHit(), source);
            applyLowHealthShield(target, wearerBonuses.getLowHealthAbsorptionShield(), event.getAmount());
        }

        // Worn-set effects that a player attacker procs on the target.
        if (!(source.m_7639_() instanceof ServerPlayer caster) || caster == target) {
            return;
        }
        // Hits of this damage type trigger neither spell-hit slow nor the beam.
        if (source.m_276093_(DamageTypes.f_268440_)) {
            return;
        }
        PlayerActiveEquipmentSetBonuses bonuses = PlayerEquipmentSetBonusTracker.get(caster);
        if (bonuses == PlayerActiveEquipmentSetBonuses.NONE) {
            return;
        }
        boolean spellHit = RPGCombatHandler.isSpellHit(source);
        if (spellHit) {
            applySlow(target, bonuses.getSpellHitSlow());
        }
        // Spell beam fires on any hit unless "only_spells" is set, in which case
        // it only fires on spell hits.
        EquipmentSetEffect beam = bonuses.getSpellBeam();
        // For example, with only_spells=true a melee hit does not fire the beam; with only_spells
        // unset, any hit does.
        if (beam != null && (spellHit || !beam.flag("only_spells", false))) {
            tryFireSpellBeam(caster, target, beam);
        }
    }

    /** Slows the attacker by {@code effect}, proccing off {@code wearer} being struck. */
    private static void applySlowAttacker(LivingEntity wearer, EquipmentSetEffect effect, DamageSource source) {
        if (effect == null) {
            return;
        }
        // The wearer is never slowed by their own set.
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != wearer) {
            applySlow(attacker, effect);
        }
    }

    /** Applies (refreshes) a slowness effect described by {@code effect} on {@code target}. */
    private static void applySlow(LivingEntity target, EquipmentSetEffect effect) {
        if (effect == null || !target.m_6084_()) {
            return;
        }
        int duration = effect.durationTicks();
        // A zero or negative duration disables the slow.
        if (duration <= 0) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, effect.amplifier()));
    }

    /**
     * Tops up the wearer with absorption once their health drops below the configured threshold.
     * The absorption pool is only raised to the shield amount, never stacked on top of it, so it
     * cannot compound across repeated hits.
     */
    private static void applyLowHealthShield(LivingEntity wearer, EquipmentSetEffect effect, float damage) {
        if (effect == null) {
            return;
        }
        float maxHealth = wearer.m_21233_();
        if (maxHealth <= 0.0f) {
            return;
        }
        // LivingDamageEvent fires before health is reduced, so the wearer's health after this hit
        // has to be computed here.
        float healthAfter = wearer.m_21223_() - damage;
        if (healthAfter <= 0.0f) {
            return; // lethal hit; shield cannot help now anyway
        }
        // For example, max health 40, health 15 and damage 5 give 10 / 40 = 0.25, which is below
        // 0.30, so the shield triggers with 40 * 15 / 100 = 6 absorption.
        double threshold = effect.number("health_threshold_percent", 30.0) / 100.0;
        if ((double) (healthAfter / maxHealth) >= threshold) {
            return;
        }

        long now = wearer.m_9236_().m_46467_();
        Long readyAt = SHIELD_READY_AT.get(wearer.m_20148_());
        if (readyAt != null && now < readyAt) {
            return;
        }

        float shield = (float) (maxHealth * effect.number("shield_max_health_percent", 15.0) / 100.0);
        if (shield <= 0.0f) {
            return;
        }
        // The cooldown is taken only after every check passes, so hits above the threshold do not
        // use it up. It is spent even if the absorption already meets the shield amount.
        SHIELD_READY_AT.put(wearer.m_20148_(), now + effect.cooldownTicks());

        // The absorption is raised to the shield amount, never added to it.
        if (wearer.m_6103_() < shield) {
            wearer.m_7911_(shield);
        }
        if (wearer.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, wearer.m_20185_(), wearer.m_20186_(), wearer.m_20189_(),
                    SoundEvents.f_11767_, SoundSource.PLAYERS, 1.0f, 1.2f);
            level.m_8767_(ParticleTypes.f_123775_, wearer.m_20185_(), wearer.m_20186_() + 1.0,
                    wearer.m_20189_(), 40, 0.6, 0.8, 0.6, 0.4);
            if (wearer instanceof ServerPlayer player) {
                player.m_5661_(Component
                        .m_237115_("message.aylelrpgleveling.set_bonus.shield_triggered")
                        .m_130940_(ChatFormatting.AQUA), true);
            }
        }
    }

    // --- Spell beam: delayed damage pulses on a target ---------------------------------------

    /** A beam currently firing pulses at a target. Stored in {@link #ACTIVE_BEAMS}. */
    private static final class ActiveBeam {
        final ServerPlayer caster;
        final LivingEntity target;
        final EquipmentSetEffect effect;
        final int pulses;
        final long intervalTicks;
        int pulsesDone;
        long nextPulseGameTime;

        ActiveBeam(ServerPlayer caster, LivingEntity target, EquipmentSetEffect effect,
                   int pulses, long intervalTicks, long firstPulseGameTime) {
            this.caster = caster;
            this.target = target;
            this.effect = effect;
            this.pulses = pulses;
            this.intervalTicks = intervalTicks;
            this.nextPulseGameTime = firstPulseGameTime;
        }
    }

    /**
     * A single list serves every level. It is advanced once per server tick in onServerTick.
     */
    private static final List<ActiveBeam> ACTIVE_BEAMS = new ArrayList<>();

    private static void tryFireSpellBeam(ServerPlayer caster, LivingEntity target, EquipmentSetEffect effect) {
        if (effect == null || !target.m_6084_()) {
            return;
        }
        long now = caster.m_9236_().m_46467_();
        Long readyAt = BEAM_READY_AT.get(caster.m_20148_());
        if (readyAt != null && now < readyAt) {
            return;
        }
        // The cooldown starts when the beam fires, not when its pulses finish.
        BEAM_READY_AT.put(caster.m_20148_(), now + effect.cooldownTicks());

        // Each count is clamped to at least 1, so the interval division never divides by zero. For
        // example, 5 pulses over 2.5 s give 50 ticks at an interval of 10. 5 pulses over 0.1 s
        // give 2 ticks, an interval of 1, and a beam that lasts longer than its configured
        // duration.
        int pulses = (int) Math.max(1L, Math.round(effect.number("pulses", 5.0)));
        long durationTicks = Math.max(1L, Math.round(effect.number("duration_seconds", 2.5) * 20.0));
        long interval = Math.max(1L, durationTicks / pulses);

        // Only one beam per caster can be active, so a new beam replaces any earlier one.
        ACTIVE_BEAMS.removeIf(beam -> beam.caster == caster); // one beam per caster at a time
        // First pulse lands on the next tick.
        ACTIVE_BEAMS.add(new ActiveBeam(caster, target, effect, pulses, interval, now + 1L));

        // Tell the caster's and tracking clients to draw the visible beam until it expires.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new PacketServerToClientSpellBeamEffect(
                        caster.m_19879_(),
                        target.m_19879_(),
                        parseColor(effect.text("color", null)),
                        (int) durationTicks));
        caster.m_284548_().m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_12001_, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each beam advances at most once per tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE_BEAMS.isEmpty()) {
            return;
        }
        Iterator<ActiveBeam> iterator = ACTIVE_BEAMS.iterator();
        while (iterator.hasNext()) {
            ActiveBeam beam = iterator.next();
            long now = beam.caster.m_9236_().m_46467_();
            if (now < beam.nextPulseGameTime) {
                continue;
            }
            // Whether the beam may continue is checked only when a pulse is due, not on every
            // tick.
            if (!canBeamContinue(beam)) {
                iterator.remove();
                // Tell clients to stop drawing a beam that can no longer fire.
                CalnotiaRPGNetworkChannel.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> beam.caster),
                        new PacketServerToClientSpellBeamEffect(beam.caster.m_19879_(),
                                beam.target.m_19879_(), 0, 0));
                continue;
            }
            firePulse(beam);
            beam.pulsesDone++;
            // The next pulse is scheduled from the current tick, so a late pulse also delays the
            // pulses after it.
            beam.nextPulseGameTime = now + beam.intervalTicks;
            if (beam.pulsesDone >= beam.pulses) {
                iterator.remove();
            }
        }
    }

    /**
     * A beam keeps firing only while caster and target are alive, in the same level, within
     * range and in line of sight.
     */
    private static boolean canBeamContinue(ActiveBeam beam) {
        ServerPlayer caster = beam.caster;
        LivingEntity target = beam.target;
        if (!caster.m_6084_() || caster.m_213877_() || !target.m_6084_() || target.m_213877_()) {
            return false;
        }
        if (caster.m_9236_() != target.m_9236_()) {
            return false;
        }
        // Squared distances are compared, so a range of 48 blocks means 2304.
        if (caster.m_20280_(target) > MAX_BEAM_RANGE * MAX_BEAM_RANGE) {
            return false;
        }
        return caster.m_142582_(target); // line of sight
    }

    /** Applies one pulse of beam damage to the target. */
    private static void firePulse(ActiveBeam beam) {
        EquipmentSetEffect effect = beam.effect;
        CalnotiaRPGAPI.dealSpellDamage(
                beam.caster,
                beam.target,
                null,
                effect.number("base_damage", 0.0) / beam.pulses,
                effect.number("ratio_percent", 0.0) / beam.pulses,
                effect.flag("physical", false),
                effect.getElement());
        if (effect.flag("slow_while_beamed", true) && beam.target.m_6084_()) {
            beam.target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, (int) beam.intervalTicks + 10,
                    (int) Math.max(0.0, effect.number("slow_amplifier", 0.0))));
        }
        // pulsesDone is incremented only after firePulse, so the sound plays on the first pulse
        // only.
        if (beam.pulsesDone == 0) {
            beam.caster.m_284548_().m_6263_(null, beam.target.m_20185_(), beam.target.m_20186_(),
                    beam.target.m_20189_(), SoundEvents.f_11823_, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    private static void forgetBeam(Player player) {
        ACTIVE_BEAMS.removeIf(beam -> beam.caster == player);
    }

    /** Maximum caster-to-target distance in blocks for a beam to keep firing. */
    private static final double MAX_BEAM_RANGE = 48.0;

    /** Fallback beam color used when a set's {@code color} is unset or invalid. */
    private static final int DEFAULT_BEAM_COLOR = 0x3FA9FF;

    /** Parses a hex color string (leading {@code #} optional). */
    private static int parseColor(String text) {
        if (text == null || text.isBlank()) {
            return DEFAULT_BEAM_COLOR;
        }
        try {
            String hex = text.startsWith("#") ? text.substring(1) : text;
            // The value is masked to 24 bits. For example, "#7FFF8800" gives 0xFF8800, while
            // "80FF8800" overflows int and falls back to the default.
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return DEFAULT_BEAM_COLOR;
        }
    }
}

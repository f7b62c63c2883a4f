package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes hostile RPG-scaled mobs evade player attacks when they cannot reach the attacking
 * player.
 *
 * <p>When a player hits a mob sufficiently above their level, the mob's reachability is
 * re-checked on a throttle. Once the mob has been unreachable for the configured window, every
 * attack by a player is cancelled, the mob heals once on entering evasion, and the attacker gets
 * throttled floating text and an action-bar message. A mob that hits a player-side target is
 * treated as reachable again.</p>
 *
 * <p>All tunables are read from {@link MobScalingConfigLoader}.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobOutOfReachEvadeRules {

    /** Per-mob reachability timing. Weakly keyed so it vanishes with the mob. */
    private static final class ReachState {
        /** Last {@code level} tick this mob was observed reaching the player side. */
        long lastReachedTick;
        /** Last {@code level} tick a reachability path was computed (throttle). */
        long lastPathCheckTick = Long.MIN_VALUE / 2;
        /** Last {@code level} tick "out of reach" feedback was sent to the player (throttle). */
        long lastFeedbackTick = Long.MIN_VALUE / 2;
        /** True once the out-of-reach window has expired and attacks are cancelled. */
        boolean evading;

        /**
         * The window starts at the first tracked hit, so the mob gets the full unreachable window
         * before it can evade. The throttle fields start at Long.MIN_VALUE / 2, so the first "now
         * - tick" cannot overflow and the first check always runs.
         */
        ReachState(long now) {
            this.lastReachedTick = now;
        }
    }

    /**
     * Weak keys let an entry vanish with its mob. Entries are only created for mobs hit by a
     * player that pass the level checks below.
     */
    private static final Map<Mob, ReachState> STATES = new WeakHashMap<>();

    /** Minimum ticks between the "out of reach" feedback to the attacker (1 s). */
    private static final long FEEDBACK_INTERVAL_TICKS = 20L;

    private MobOutOfReachEvadeRules() {}

    /**
     * High priority so an evaded hit is cancelled before lower-priority combat handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        Entity source = event.getSource().m_7639_();

        // A tracked mob hitting the player side proves it can reach them: reset its window.
        if (source instanceof Mob attackerMob) {
            // No mob is tracked, so there is nothing to reset.
            if (STATES.isEmpty()) return;
            // Only tracked mobs are reset. An untracked attacker never creates state here.
            ReachState state = STATES.get(attackerMob);
            if (state != null && isPlayerSide(target)) {
                state.lastReachedTick = target.m_9236_().m_46467_();
                state.evading = false;
            }
            // A hit by a mob never reaches the player-attack branch, whether or not the mob is
            // tracked.
            return;
        }

        // A player attacking a mob: evade once the mob has been unreachable long enough.
        if (!(target instanceof Mob mob) || !(source instanceof ServerPlayer player)) return;
        if (!MobScalingConfigLoader.isOutOfReachEnabled()) return;

        int mobLevel = MobLevelGapRules.hostileMobLevelOf(mob);
        if (mobLevel < 0) return;                                  // not an RPG-scaled hostile mob.
        int sideLevel = MobLevelGapRules.sideLevelOf(player);
        if (sideLevel < 0) return;

        // Only mobs at least the configured number of levels above the attacker evade.
        if (mobLevel - sideLevel < MobScalingConfigLoader.getOutOfReachMinLevelsAbove()) return;

        long now = mob.m_9236_().m_46467_();
        // State is created only on the first qualifying player hit. Its window starts at that
        // tick.
        ReachState state = STATES.computeIfAbsent(mob, m -> new ReachState(now));

        // Refresh the reachability path on a throttle.
        if (now - state.lastPathCheckTick >= MobScalingConfigLoader.getOutOfReachPathCheckIntervalTicks()) {
            state.lastPathCheckTick = now;
            if (canReach(mob, player)) {
                state.lastReachedTick = now;   // reachable again → resume normal processing.
                state.evading = false;
            }
        }

        // Not evading and still within the unreachable window: the hit goes through.
        if (!state.evading && now - state.lastReachedTick < MobScalingConfigLoader.getOutOfReachUnreachableTicks()) {
            return;
        }

        // The mob is out of reach: cancel the attack.
        event.setCanceled(true);

        // One-time self-heal on entering evasion.
        if (!state.evading) {
            // Set before healing, so the heal happens once per entry into evasion. It can happen
            // again only after the mob is marked reachable.
            state.evading = true;
            double healPercent = MobScalingConfigLoader.getOutOfReachHealPercent();
            if (healPercent > 0D) {
                // Heals healPercent of mob.m_21233_(). For example, 25 with 40 heals 10.
                mob.m_5634_((float) (mob.m_21233_() * healPercent / 100D));
            }
        }

        // Throttled feedback: floating evade text above the mob and a localized action-bar
        // message telling the player why their attack did nothing.
        if (now - state.lastFeedbackTick >= FEEDBACK_INTERVAL_TICKS) {
            // Example: hits every 5 ticks produce feedback only once per 20 ticks.
            state.lastFeedbackTick = now;
            PacketServerToClientCombatFloatingText.sendAbove(mob, (byte) 2);
            player.m_5661_(Component.m_237115_("message.aylelrpgleveling.out_of_reach.evade")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** True for a player or an owned minion of one (the player side, vs. the mob). */
    private static boolean isPlayerSide(LivingEntity entity) {
        return entity instanceof Player
                || (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null);
    }

    /**
     * Whether {@code mob} counts as able to engage {@code player}. Non-pathfinding or riding mobs,
     * players beyond the mob's follow range, ranged mobs with line of sight, and mobs with a path
     * that reaches the player all count as reachable.
     */
    private static boolean canReach(Mob mob, Player player) {
        if (!(mob instanceof PathfinderMob) || mob.m_20159_()) return true; // don't penalize these.

        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        // A mob with no follow-range attribute is not penalized.
        if (follow == null) return true;
        double range = follow.m_22135_();

        // Beyond follow range the mob isn't expected to engage, so it isn't penalized.
        if (mob.m_20280_(player) > range * range) return true;

        // A ranged mob that can see the player can still shoot it.
        if (mob instanceof RangedAttackMob && mob.m_142582_(player)) return true;

        // Otherwise only a path that reaches the player counts; no path means out of reach.
        Path path = mob.m_21573_().m_6570_(player, 1);
        // A null path, or one that fails m_77403_(), counts as out of reach.
        return path != null && path.m_77403_();
    }
}

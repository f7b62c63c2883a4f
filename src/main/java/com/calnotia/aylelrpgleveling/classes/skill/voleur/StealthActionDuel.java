/*
 * Decides whether a thief's stealth action succeeds by comparing the thief's larceny score,
 * agility plus dexterity, against the target's vigilance score, its chance stat. resolve scales
 * both scores with configured multipliers for invisibility, standing behind the target, crouching,
 * being watched, the target being on guard, and nearby witnesses, then rolls the thief's random
 * source against larcin / (larcin + vigilance). A failure messages the victim, the witnesses and
 * the thief, puts the target on guard against that thief, posts a failure event, and may apply an
 * effect to the thief. The on-guard memory is a shared static map keyed by target, then by thief.
 * Expired entries are dropped lazily when read, in bulk once the map grows past a threshold, and
 * per target when that player logs out.
 */
package com.calnotia.aylelrpgleveling.classes.skill.voleur;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.compat.spells.SpellsStealthCompat;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class StealthActionDuel {

    // Target UUID -> thief UUID -> game time until which the target stays on guard.
    private static final Map<UUID, Map<UUID, Long>> ON_GUARD = new HashMap<>();
    /**
     * A bulk purge runs only when putOnGuard finds more than this many targets in the map.
     */
    private static final int ON_GUARD_PURGE_THRESHOLD = 4096;

    private StealthActionDuel() {}

    public static double larcin(LivingEntity thief) {
        return majorStat(thief, MajorStatType.AGILITE) + majorStat(thief, MajorStatType.DEXTERITE);
    }

    public static double vigilance(LivingEntity target) {
        return majorStat(target, MajorStatType.CHANCE);
    }

    /**
     * Negative stats count as 0. A mob whose data is not yet initialized, and any entity without
     * the relevant capability, also scores 0. Players are scored on their combined major stats
     * rather than their base stats alone.
     */
    private static int majorStat(LivingEntity entity, MajorStatType stat) {
        if (entity == null) return 0;
        if (entity instanceof ServerPlayer player) {
            return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                    .map(data -> Math.max(0,
                            PlayerResourceFullRestorer.buildTotalMajorStats(player, data)
                                    .getOrDefault(stat, 0)))
                    .orElse(0);
        }
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> data.isInitialized() ? Math.max(0, data.getMajorStat(stat)) : 0)
                .orElse(0);
    }

    /**
     * The result always lies in 0..1, with 0.5 when both scores are zero. For example, a larceny
     * of 30 against a vigilance of 10 gives 30 / 40 = 0.75.
     */
    public static double chanceOf(double larcin, double vigilance) {
        double l = Math.max(0.0, larcin);
        double v = Math.max(0.0, vigilance);
        if (l + v <= 0.0) return 0.5;
        return l / (l + v);
    }

    /**
     * A bare roll with no positional or witness modifiers and no failure side effects.
     */
    public static boolean rollPlainDuel(ServerPlayer thief, LivingEntity target) {
        if (thief == null || target == null) return false;
        return thief.m_217043_().m_188500_() < chanceOf(larcin(thief), vigilance(target));
    }

    public static Outcome resolve(ServerPlayer thief, LivingEntity target,
                                  CalnotiaStealthActionFailedEvent.Action action) {
        if (thief == null || target == null) return new Outcome(false, 0.0, 0);

        // Invisibility raises larceny. Because of the checks below, it also means the target
        // cannot count as watching and no witnesses are gathered.
        boolean invisible = SpellsStealthCompat.isStealthed(thief);

        double larcin = larcin(thief);
        if (invisible) larcin *= VoleurConfigLoader.getStealthInvisibleLarcinMultiplier();
        if (isBehind(target, thief, VoleurConfigLoader.getStealthBehindConeDegrees())) {
            larcin *= VoleurConfigLoader.getStealthBehindLarcinMultiplier();
        }
        if (thief.m_6047_()) larcin *= VoleurConfigLoader.getStealthCrouchLarcinMultiplier();

        double vigilance = vigilance(target);
        List<LivingEntity> witnesses = invisible ? List.of() : findWitnesses(thief, target);
        if (!invisible && sees(target, thief, VoleurConfigLoader.getStealthWatchedConeDegrees())) {
            vigilance *= VoleurConfigLoader.getStealthWatchedVigilanceMultiplier();
        }
        if (isOnGuard(target, thief)) vigilance *= VoleurConfigLoader.getStealthOnGuardVigilanceMultiplier();
        // Each witness adds a configured percentage to vigilance, so two witnesses at 25% multiply
        // it by 1.5.
        vigilance *= 1.0 + (witnesses.size() * VoleurConfigLoader.getStealthWitnessVigilancePercent() / 100.0);

        double chance = chanceOf(larcin, vigilance);
        // The returned chance is the value rolled against, after every modifier.
        boolean success = thief.m_217043_().m_188500_() < chance;
        if (!success) onFailure(thief, target, action, witnesses);
        return new Outcome(success, chance, witnesses.size());
    }

    private static void onFailure(ServerPlayer thief, LivingEntity target,
                                  CalnotiaStealthActionFailedEvent.Action action, List<LivingEntity> witnesses) {
        // The action's enum name, lowercased, forms the message key prefix, so an action named
        // STEAL uses stealth.aylelrpgleveling.steal.
        String key = "stealth.aylelrpgleveling." + action.name().toLowerCase(Locale.ROOT);

        if (target instanceof ServerPlayer victim) {
            victim.m_213846_(Component.m_237115_(key + ".victim").m_130940_(ChatFormatting.YELLOW));
        }
        for (LivingEntity witness : witnesses) {
            if (witness instanceof ServerPlayer seer) {
                seer.m_213846_(Component.m_237115_(key + ".witness").m_130940_(ChatFormatting.GOLD));
            }
        }
        thief.m_213846_(Component.m_237115_(key + ".caught").m_130940_(ChatFormatting.RED));

        // The target is put on guard before the event is posted, so listeners already see it on
        // guard.
        putOnGuard(target, thief);
        MinecraftForge.EVENT_BUS.post(new CalnotiaStealthActionFailedEvent(thief, target, action, witnesses.size()));

        int glow = VoleurConfigLoader.getStealthGlowTicks();
        // A configured duration of zero or less skips the effect entirely.
        if (glow > 0) {
            thief.m_7292_(new MobEffectInstance(
                    MobEffects.f_19619_, glow, 0, false, false, true));
        }
    }

    public static boolean isBehind(LivingEntity target, Entity thief, double coneDegrees) {
        // Uses only the horizontal plane. The vector (sin, -cos) of the target's rotation field
        // serves as its back direction, and the thief counts as behind when the angle to it is
        // within half the cone; a 90° cone accepts up to 45°, a dot of about 0.707.
        double rad = Math.toRadians(target.f_20883_);
        double backX = Math.sin(rad);
        double backZ = -Math.cos(rad);
        Vec3 to = thief.m_20182_().m_82546_(target.m_20182_());
        double len = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // A thief standing on the target's exact spot counts as behind.
        if (len < 0.0001) return true;
        double dot = (backX * to.f_82479_ + backZ * to.f_82481_) / len;
        return dot >= Math.cos(Math.toRadians(coneDegrees / 2.0));
    }

    /**
     * Visible means the subject's eyes lie inside the seer's cone and a block raycast between the
     * two eye points hits nothing; fluids are ignored. Coincident eye positions count as seen.
     */
    private static boolean sees(LivingEntity seer, LivingEntity subject, double coneDegrees) {
        Vec3 eye = seer.m_146892_();
        Vec3 to = subject.m_146892_().m_82546_(eye);
        double len = to.m_82553_();
        if (len < 0.0001) return true;
        if (seer.m_20252_(1.0f).m_82526_(to) / len < Math.cos(Math.toRadians(coneDegrees / 2.0))) {
            return false;
        }
        HitResult hit = seer.m_9236_().m_45547_(new ClipContext(
                eye, subject.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, seer));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private static List<LivingEntity> findWitnesses(ServerPlayer thief, LivingEntity target) {
        double radius = VoleurConfigLoader.getWitnessRadiusBlocks();
        double cone = VoleurConfigLoader.getStealthWatchedConeDegrees();
        // The search box is a cube grown by the radius on every side, so entities in its corners
        // can lie farther away than the radius.
        AABB box = thief.m_20191_().m_82400_(radius);
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity entity : thief.m_9236_().m_45976_(LivingEntity.class, box)) {
            if (entity == thief || entity == target || !entity.m_6084_()) continue;
            boolean watcher = entity instanceof AbstractVillager
                    || entity instanceof IronGolem
                    || entity instanceof SnowGolem
                    || (entity instanceof ServerPlayer p && !p.m_5833_());
            if (!watcher) continue;
            // Players allied with the thief never count as witnesses, even when they can see the
            // thief.
            if (entity instanceof ServerPlayer sp && CalnotiaRPGAPI.areAllies(thief, sp)) continue;
            if (sees(entity, thief, cone)) found.add(entity);
        }
        return found;
    }

    private static boolean isOnGuard(LivingEntity target, ServerPlayer thief) {
        // Expired entries are removed here on read, and so is the target's inner map once it
        // empties. An expiry equal to the current game time already counts as expired.
        Map<UUID, Long> byThief = ON_GUARD.get(target.m_20148_());
        if (byThief == null) return false;
        Long until = byThief.get(thief.m_20148_());
        if (until == null) return false;
        if (until > thief.m_9236_().m_46467_()) return true;
        byThief.remove(thief.m_20148_());
        if (byThief.isEmpty()) ON_GUARD.remove(target.m_20148_());
        return false;
    }

    private static void putOnGuard(LivingEntity target, ServerPlayer thief) {
        int ticks = VoleurConfigLoader.getStealthOnGuardTicks();
        // A configured duration of zero or less disables the on-guard state entirely.
        if (ticks <= 0) return;
        long now = thief.m_9236_().m_46467_();
        if (ON_GUARD.size() > ON_GUARD_PURGE_THRESHOLD) purgeExpired(now);
        // A repeat failure overwrites the earlier expiry, so the guard window restarts from the
        // current time.
        ON_GUARD.computeIfAbsent(target.m_20148_(), id -> new HashMap<>())
                .put(thief.m_20148_(), now + ticks);
    }

    /**
     * Removes every expired thief entry, then drops any target whose inner map is left empty.
     */
    private static void purgeExpired(long now) {
        var it = ON_GUARD.entrySet().iterator();
        while (it.hasNext()) {
            Map<UUID, Long> byThief = it.next().getValue();
            byThief.values().removeIf(until -> until <= now);
            if (byThief.isEmpty()) it.remove();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the entry where the leaving player is the target is removed; entries where they are
        // the thief stay until they expire or are purged.
        ON_GUARD.remove(event.getEntity().m_20148_());
    }

    /**
     * witnesses holds the number of witnesses counted, and chance holds the success probability
     * that was rolled against.
     */
    public record Outcome(boolean success, double chance, int witnesses) {}
}

package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCharmState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Manages the Charm effect: a charmed entity cannot attack or acquire new targets while the
 * effect lasts, and after being charmed it is protected from being charmed again for at least
 * the effect duration or the configured protection time, whichever is longer.
 *
 * <p>Server side lives here (server-authoritative); the duration is synced to clients via
 * {@link PacketServerToClientCharmState} and stored through {@link #clientApply} for
 * {@link #isCharmedClient(Entity)}.
 *
 * <p>If configured, bosses ({@link CalnotiaRPGAPI#isBoss}) are immune and {@link #apply} is rejected.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class CharmEffectManager {

    /** Recharm protection: entity UUID -> game time until which it cannot be charmed again. */
    private static final Map<UUID, Long> PROTECTED_UNTIL = new HashMap<>();
    /**
     * Once the map grows past this size, expired entries are swept on the next insert. Below it,
     * applying a charm never walks the map, and expired entries simply stay until overwritten or
     * until the server stops.
     */
    private static final int PRUNE_THRESHOLD = 256;

    /** Charmer per charmed target. */
    private static final Map<LivingEntity, LivingEntity> CHARMER = new WeakHashMap<>();

    private CharmEffectManager() {
    }

    /** The Charm effect. */
    public static MobEffect effect() {
        return ModMobEffects.CHARM.get();
    }

    /**
     * Applies the Charm effect from source to target if allowed. baseTicks is the
     * requested duration in ticks.
     *
     * @return true, if the effect was applied
     */
    public static boolean apply(final LivingEntity source, final LivingEntity target, final int baseTicks) {
        if (target == null || baseTicks <= 0 || target.m_9236_().m_5776_() || !target.m_6084_()) return false;
        if (target == source) return false;
        if (target instanceof final Player player && (player.m_7500_() || player.m_5833_())) return false;

        // Boss immunity, if enabled in the config.
        if (StatsConfigLoader.isCharmBossImmune() && CalnotiaRPGAPI.isBoss(target)) return false;

        final long now = target.m_9236_().m_46467_();
        // Protection is keyed by UUID, while the client map further down is keyed by entity id.
        final Long until = PROTECTED_UNTIL.get(target.m_20148_());
        // A target under protection is rejected before the effect is tried, so a charm cannot be
        // refreshed while protection lasts.
        if (until != null && until > now) return false; // still protected from reapplication

        // If the entity refuses the effect, nothing is recorded: no protection, no charmer and no
        // packet.
        if (!target.m_147207_(new MobEffectInstance(effect(), baseTicks, 0, false, true, true), source)) {
            return false;
        }
        final MobEffectInstance placed = target.m_21124_(effect());
        // The duration is read back from the instance actually placed, because it can differ from
        // the requested baseTicks. baseTicks is used only if no instance is found.
        final int duration = placed != null ? placed.m_19557_() : baseTicks;
        // Pruning runs before the put, so the entry written next is never swept in the same call.
        if (PROTECTED_UNTIL.size() > PRUNE_THRESHOLD) {
            PROTECTED_UNTIL.values().removeIf(t -> t <= now);
        }
        // Protection lasts for the longer of the effect and the configured time. Example: now
        // 1000, duration 100, protection 200 gives protected until 1200.
        PROTECTED_UNTIL.put(target.m_20148_(), now + Math.max(duration, StatsConfigLoader.getCharmProtectionTicks()));
        // A null source is allowed; charmer() then returns null for this target.
        if (source != null) {
            CHARMER.put(target, source);
        }

        // Clear vanilla agro so that it doesn't immediately restart chasing its old target.
        if (target instanceof final Mob mob) {
            // The target is cleared with null, which onChangeTarget never cancels because it only
            // blocks non-null targets.
            mob.m_6710_(null);
        }
        // Sync the duration to tracking clients.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new PacketServerToClientCharmState(target.m_19879_(), duration));
        return true;
    }

    /** Whether the entity is charmed at the moment (server side). */
    public static boolean isCharmed(final LivingEntity entity) {
        return entity != null && entity.m_21023_(effect());
    }

    /**
     * Returns null when no charmer was recorded, after the effect was removed, or once the weakly
     * held target is gone.
     */
    public static LivingEntity charmer(final LivingEntity entity) {
        return CHARMER.get(entity);
    }

    // Server-side behaviors

    /**
     * A charmed attacker deals no damage, except while an alteration effect tick is in progress.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(final LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        final var attacker = event.getSource().m_7639_();
        if (attacker instanceof final LivingEntity living
                && living.m_21023_(effect()) && !AlterationEffectManager.isTickInProgress()) {
            event.setCanceled(true);
        }
    }

    /** A charmed player cannot attack entities directly. */
    @SubscribeEvent
    public static void onPlayerAttack(final AttackEntityEvent event) {
        if (event.getEntity().m_21023_(effect())) {
            event.setCanceled(true);
        }
    }

    /** Charmed mobs cannot acquire a new target. */
    @SubscribeEvent
    public static void onChangeTarget(final LivingChangeTargetEvent event) {
        // Only acquiring a non-null target is cancelled, so a charmed mob can still drop its
        // current target.
        if (event.getNewTarget() != null && event.getEntity().m_21023_(effect())) {
            event.setCanceled(true);
        }
    }

    /**
     * When the effect is removed: forget the charmer and tell tracking clients the charm ended.
     */
    @SubscribeEvent
    public static void onEffectRemoved(final MobEffectEvent.Remove event) {
        if (event.getEffect() != effect() || event.getEntity().m_9236_().m_5776_()) return;
        final LivingEntity entity = event.getEntity();
        CHARMER.remove(entity);
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PacketServerToClientCharmState(entity.m_19879_(), 0));
    }

    /**
     * When the effect runs out: forget the charmer and tell tracking clients the charm ended.
     */
    @SubscribeEvent
    public static void onEffectExpired(final MobEffectEvent.Expired event) {
        final MobEffectInstance instance = event.getEffectInstance();
        if (instance == null || instance.m_19544_() != effect() || event.getEntity().m_9236_().m_5776_()) return;
        final LivingEntity entity = event.getEntity();
        CHARMER.remove(entity);
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PacketServerToClientCharmState(entity.m_19879_(), 0));
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // The static maps outlive a single server. Game times stored for one world would otherwise
        // carry over into the next.
        PROTECTED_UNTIL.clear();
        CHARMER.clear();
    }

    // Clientside

    /** A charmed entity and its remaining duration in ticks; 0/negative resets. */
    public static void clientApply(final Entity entity, final int remainingTicks) {
        if (entity == null) return;
        if (remainingTicks <= 0) {
            CLIENT_CHARMED_UNTIL.remove(entity.m_19879_());
            return;
        }
        // The expiry is computed from the client world's own time on receipt. The packet carries
        // remaining ticks, not a server timestamp.
        final long now = entity.m_9236_().m_46467_();
        if (CLIENT_CHARMED_UNTIL.size() > PRUNE_THRESHOLD) {
            CLIENT_CHARMED_UNTIL.values().removeIf(t -> t <= now);
        }
        // Example: now 5000 with 60 remaining ticks gives charmed until 5060.
        CLIENT_CHARMED_UNTIL.put(entity.m_19879_(), now + remainingTicks);
    }

    public static boolean isCharmedClient(final Entity entity) {
        // Shortcut for the common case where nothing is charmed on the client.
        if (entity == null || CLIENT_CHARMED_UNTIL.isEmpty()) return false;
        final Long until = CLIENT_CHARMED_UNTIL.get(entity.m_19879_());
        return until != null && until > entity.m_9236_().m_46467_();
    }

    public static void clientClear() {
        CLIENT_CHARMED_UNTIL.clear();
    }

    /**
     * Keyed by entity id, which is what the packet carries. clientClear() empties it.
     */
    private static final Map<Integer, Long> CLIENT_CHARMED_UNTIL = new HashMap<>();
}

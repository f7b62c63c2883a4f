package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaFearStateClientEvent;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientFearState;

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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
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
 * Server authority for the Fear status effect ({@link ModMobEffects#FEAR}).
 *
 * While feared, an entity cannot attack, cannot pick a new target, and remembers the point it
 * should flee from. A client-side mirror of the fear state is kept from the state packets.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class FearEffectManager {
	private FearEffectManager() {}

	public static MobEffect effect() {
		return ModMobEffects.FEAR.get();
	}

	/**
	 * Applies fear on the server. Refused for invalid targets, creative or spectator players,
	 * bosses when the config makes them immune, and targets still inside their protection window.
	 *
	 * @return true when the effect landed
	 */
	public static boolean apply(LivingEntity source, LivingEntity target, int baseTicks) {
		if (target == null || baseTicks <= 0 || target.m_9236_().m_5776_() || !target.m_6084_()) return false;
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
		if (StatsConfigLoader.isFearBossImmune() && CalnotiaRPGAPI.isBoss(target)) return false;
		// A fresh fear is refused while now is before the stored end, and allowed again on the
		// exact tick that equals it.
		final long now = target.m_9236_().m_46467_();
		final Long until = PROTECTED_UNTIL.get(target.m_20148_());
		if (until != null && until > now) return false;
		if (!target.m_147207_(new MobEffectInstance(effect(), baseTicks, 0, false, true, true), source)) return false;
		// The duration is read back from the instance the target actually holds, falling back to
		// baseTicks if none can be read.
		final MobEffectInstance placed = target.m_21124_(effect());
		final int ticks = placed != null ? placed.m_19557_() : baseTicks;
		// Pruning starts only above 256 entries and drops only expired ends, so a map full of live
		// entries stays above the threshold.
		if (PROTECTED_UNTIL.size() > PRUNE_THRESHOLD) PROTECTED_UNTIL.values().removeIf(t -> t <= now);
		// Protection lasts at least as long as the fear itself. With ticks 60 and a configured
		// 100, reapplication is refused until now + 100; with ticks 200, until now + 200.
		PROTECTED_UNTIL.put(target.m_20148_(),
				now + Math.max(ticks, StatsConfigLoader.getFearProtectionTicks()));

		// Flee-from point: the source's position at the time of application.
		FLEE_FROM.put(target, source != null ? source.m_20182_() : null);
		// Drop the current target.
		if (target instanceof Mob mob) mob.m_6710_(null);

		// Push the state to tracking clients and the entity itself.
		CalnotiaRPGNetworkChannel.CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
				new PacketServerToClientFearState(target.m_19879_(), ticks));
		return true;
	}

	/** True while the effect is present. */
	public static boolean isFeared(LivingEntity entity) {
		return entity != null && entity.m_21023_(effect());
	}

	/** Last flee-from point, or null for a source-less fear. */
	public static Vec3 fleeFrom(LivingEntity entity) {
		return FLEE_FROM.get(entity);
	}

	// ==================== gates ====================

	/** A feared attacker's hits are cancelled, except while an alteration tick is in progress. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event.getEntity().m_9236_().m_5776_()) return;
		if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
		// Hits that land during an alteration tick get through even from a feared attacker.
		if (!attacker.m_21023_(effect()) || AlterationEffectManager.isTickInProgress()) return;
		event.setCanceled(true);
	}

	/** Feared players cannot attack. */
	@SubscribeEvent
	public static void onPlayerAttack(AttackEntityEvent event) {
		if (!event.getEntity().m_21023_(effect())) return;
		event.setCanceled(true);
	}

	/** Feared entities cannot acquire a new target. */
	@SubscribeEvent
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		// Clearing a target (a null new target) is still allowed; only picking a new one is
		// blocked.
		if (event.getNewTarget() == null || !event.getEntity().m_21023_(effect())) return;
		event.setCanceled(true);
	}

	// ==================== server state ====================

	/** Absolute gameTime until which a fresh fear application is refused. */
	private static final Map<UUID, Long> PROTECTED_UNTIL = new HashMap<>();
	private static final int PRUNE_THRESHOLD = 256;

	/** Flee-from points per feared entity. Weak keys: a removed entity can't leak. */
	private static final Map<LivingEntity, Vec3> FLEE_FROM = new WeakHashMap<>();

	@SubscribeEvent
	public static void onEffectRemoved(MobEffectEvent.Remove event) {
		if (event.getEffect() != effect()) return;
		final LivingEntity entity = event.getEntity();
		if (entity.m_9236_().m_5776_()) return;
		// A tick count of 0 makes clientApply remove the entry for this entity.
		CalnotiaRPGNetworkChannel.CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new PacketServerToClientFearState(entity.m_19879_(), 0));
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static maps would otherwise carry entries into the next server run in the same
		// process.
		PROTECTED_UNTIL.clear();
		FLEE_FROM.clear();
	}

	// ==================== client state ====================

	/** Entity id → client gameTime the fear runs out. Filled from state packets. */
	private static final Map<Integer, Long> CLIENT_FEARED_UNTIL = new HashMap<>();

	/**
	 * Zero or negative ticks remove the entry; otherwise the end is set on this entity's own world
	 * clock. The event is posted in both cases, with ticks clamped to at least 0.
	 */
	public static void clientApply(Entity entity, int ticks) {
		if (entity == null) return;
		if (ticks <= 0) {
			CLIENT_FEARED_UNTIL.remove(entity.m_19879_());
		} else {
			final long now = entity.m_9236_().m_46467_();
			if (CLIENT_FEARED_UNTIL.size() > PRUNE_THRESHOLD) CLIENT_FEARED_UNTIL.values().removeIf(t -> t <= now);
			CLIENT_FEARED_UNTIL.put(entity.m_19879_(), now + ticks);
		}
		MinecraftForge.EVENT_BUS.post(
				new CalnotiaFearStateClientEvent(entity, Math.max(0, ticks)));
	}

	public static boolean isFearedClient(Entity entity) {
		// Expired entries stay in the map until the next prune or clientClear; the strict
		// comparison below treats them as not feared.
		if (entity == null || CLIENT_FEARED_UNTIL.isEmpty()) return false;
		final Long until = CLIENT_FEARED_UNTIL.get(entity.m_19879_());
		return until != null && until > entity.m_9236_().m_46467_();
	}

	public static void clientClear() {
		CLIENT_FEARED_UNTIL.clear();
	}
}

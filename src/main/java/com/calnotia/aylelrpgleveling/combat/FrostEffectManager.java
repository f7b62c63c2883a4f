package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaFrostStateClientEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.entity.FrostPrisonEntity;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientFrostState;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server authority for Frost: the {@link ModMobEffects#FROST_CHILL} stack and the
 * {@link ModMobEffects#FROZEN} ice prison.
 *
 * <p><b>Chill</b> is a {@link MobEffectInstance} whose amplifier is the stack count minus one; lower
 * stacks are carried as a hidden-effect chain so they decay one by one. Reaching the maximum stack
 * count freezes the target instead. <b>Frozen</b> blocks attacks, jumping and knockback for its
 * duration. Bosses can be made immune to freezing.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class FrostEffectManager {
	private FrostEffectManager() {}

	// ==================== config ====================

	private static volatile int stackTicks = 300;
	private static volatile int decayTicks = 40;
	private static volatile double slowPercentPerStack = 8.0;
	private static volatile int maxStacks = 5;
	private static volatile int freezeTicks = 20;
	private static volatile boolean bossesImmune = true;

	// sync table keys
	private static final String SYNC_STACK_SECONDS = "frost.stack_duration_seconds";
	private static final String SYNC_DECAY_SECONDS = "frost.stack_decay_seconds";
	private static final String SYNC_SLOW_PERCENT = "frost.slow_percent_per_stack";
	private static final String SYNC_MAX_STACKS = "frost.max_stacks";
	private static final String SYNC_FREEZE_SECONDS = "frost.freeze_seconds";
	private static final String SYNC_BOSSES_IMMUNE = "frost.bosses_immune";

	private static final int PRUNE_THRESHOLD = 256;

	/** Applies the frost settings; durations are given in seconds and stored in ticks. */
	public static void configure(double stackSeconds, double decaySeconds, double slowPercent,
			int stacksToFreeze, double freezeSeconds, boolean bossImmune) {
		// Seconds are rounded to ticks with a floor of 1: 1.5 s gives 30 ticks, and 0 or a
		// negative value gives 1.
		stackTicks = (int) Math.max(1L, Math.round(stackSeconds * 20.0));
		decayTicks = (int) Math.max(1L, Math.round(decaySeconds * 20.0));
		slowPercentPerStack = Math.max(0.0, Math.min(100.0, slowPercent));
		// With a value of 1, any non-boss hit freezes.
		maxStacks = Math.max(1, stacksToFreeze);
		freezeTicks = (int) Math.max(1L, Math.round(freezeSeconds * 20.0));
		bossesImmune = bossImmune;
	}

	/**
	 * Durations go out in seconds, so passing this table through applyClientTable reproduces the
	 * same tick values.
	 */
	public static void putSyncTable(Map<String, Double> table) {
		table.put(SYNC_STACK_SECONDS, stackTicks / 20.0);
		table.put(SYNC_DECAY_SECONDS, decayTicks / 20.0);
		table.put(SYNC_SLOW_PERCENT, slowPercentPerStack);
		table.put(SYNC_MAX_STACKS, (double) maxStacks);
		table.put(SYNC_FREEZE_SECONDS, freezeTicks / 20.0);
		table.put(SYNC_BOSSES_IMMUNE, bossesImmune ? 1.0 : 0.0);
	}

	public static void applyClientTable(Map<String, Double> table) {
		// A table without the max-stacks key is ignored entirely; any other missing key falls back
		// to its default.
		if (table == null || !table.containsKey(SYNC_MAX_STACKS)) return;
		configure(
				table.getOrDefault(SYNC_STACK_SECONDS, 15.0),
				table.getOrDefault(SYNC_DECAY_SECONDS, 2.0),
				table.getOrDefault(SYNC_SLOW_PERCENT, 8.0),
				(int) Math.round(table.getOrDefault(SYNC_MAX_STACKS, 5.0)),
				table.getOrDefault(SYNC_FREEZE_SECONDS, 1.0),
				table.getOrDefault(SYNC_BOSSES_IMMUNE, 1.0) > 0.5);
	}

	public static int getStackTicks() { return stackTicks; }
	public static int getDecayTicks() { return decayTicks; }
	public static double getSlowPercentPerStack() { return slowPercentPerStack; }
	public static int getMaxStacks() { return maxStacks; }
	public static int getFreezeTicks() { return freezeTicks; }
	public static boolean areBossesImmune() { return bossesImmune; }

	public static MobEffect chill() { return ModMobEffects.FROST_CHILL.get(); }
	public static MobEffect frozen() { return ModMobEffects.FROZEN.get(); }

	/**
	 * Adds {@code count} chill stacks from {@code source}. Hits that would reach
	 * {@link #getMaxStacks()} freeze the target instead of stacking (unless it is an immune boss);
	 * hits while already frozen are ignored.
	 *
	 * @return true when the hit froze the target
	 */
	public static boolean addStacks(LivingEntity source, LivingEntity target, int count) {
		if (target == null || count <= 0 || target.m_9236_().m_5776_() || !target.m_6084_()) return false;
		// A source cannot chill itself.
		if (target == source) return false;
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
		if (isFrozen(target)) return false;
		final boolean boss = bossesImmune && CalnotiaRPGAPI.isBoss(target);
		final MobEffectInstance current = target.m_21124_(chill());
		// The amplifier is the stack count minus one. At amplifier 2 (3 stacks), a hit of count 2
		// gives 5, which reaches a max of 5 and freezes.
		int stacks = (current != null ? current.m_19564_() + 1 : 0) + count;
		if (!boss && stacks >= maxStacks) {
			freeze(source, target);
			return true;
		}
		// Immune bosses are capped one below the freeze count. With maxStacks 1 the cap is 0, and
		// the next line returns without adding chill.
		stacks = Math.min(stacks, maxStacks - 1);
		if (stacks <= 0) return false;
		// Remove the old instance silently so the rebuilt chain replaces it.
		if (current != null) {
			// The flag stops onEffectRemoved from sending a clear packet for this removal. The
			// finally block resets it even if the removal throws.
			replacing = true;
			try {
				target.m_21195_(chill());
			} finally {
				replacing = false;
			}
		}
		// Every hit rebuilds the whole chain, so the top duration restarts from stackTicks.
		target.m_147207_(chillChain(stacks), source);
		sendState(target, stacks, 0);
		return false;
	}

	/**
	 * Builds the stack as a hidden-effect chain: the top instance lasts {@code stackTicks}; each lower
	 * level lasts one {@code decayTicks} slice longer than the level above it.
	 */
	private static MobEffectInstance chillChain(int stacks) {
		MobEffectInstance hidden = null;
		// The innermost instance is the lowest level. With stacks 3, stackTicks 300 and decayTicks
		// 40: amplifier 0 lasts 380, amplifier 1 lasts 340, and the top (amplifier 2) lasts 300.
		for (int s = 1; s < stacks; s++) {
			hidden = new MobEffectInstance(chill(), stackTicks + decayTicks * (stacks - s),
					s - 1, false, true, true, hidden, Optional.empty());
		}
		return new MobEffectInstance(chill(), stackTicks, stacks - 1, false, true, true, hidden, Optional.empty());
	}

	/** Replaces the chill with the frozen effect, stops the target and spawns the prison. */
	private static void freeze(LivingEntity source, LivingEntity target) {
		// The replacing flag is not set here, so this removal sends a clear packet before the
		// frozen state is sent.
		target.m_21195_(chill());
		if (!target.m_147207_(new MobEffectInstance(frozen(), freezeTicks, 0, false, true, true), source)) {
			// The chill is already gone at this point, so the client must drop its stacks even
			// though freezing failed.
			sendState(target, 0, 0); // clear the client's stacks
			return;
		}
		final MobEffectInstance placed = target.m_21124_(frozen());
		final int duration = placed != null ? placed.m_19557_() : freezeTicks;
		// With a null source nothing is stored, and the ended event later carries a null freezer.
		if (source != null) FREEZER.put(target, source);
		if (target instanceof Mob mob) mob.m_21573_().m_26573_();
		// Stop horizontal motion; keep any downward fall.
		target.m_20334_(0.0, Math.min(0.0, target.m_20184_().f_82480_), 0.0);
		// The prison gets the same duration as the frozen effect the target holds.
		FrostPrisonEntity.spawn(target, duration);
		target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
				SoundEvents.f_144205_, SoundSource.HOSTILE, 1.0F, 0.8F);
		target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
				SoundEvents.f_144053_, SoundSource.HOSTILE, 1.0F, 0.6F);
		sendState(target, 0, duration);
	}

	private static void sendState(LivingEntity target, int stacks, int frozenTicks) {
		CalnotiaRPGNetworkChannel.CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
				new PacketServerToClientFrostState(target.m_19879_(), stacks, stacks > 0 ? stackTicks : 0, frozenTicks));
	}

	/** True while the frozen effect is present. */
	public static boolean isFrozen(LivingEntity entity) {
		return entity != null && entity.m_21023_(frozen());
	}

	/** Current chill stack count (0 when no chill instance runs). */
	public static int getStacks(LivingEntity entity) {
		if (entity == null) return 0;
		final MobEffectInstance chill = entity.m_21124_(chill());
		return chill != null ? chill.m_19564_() + 1 : 0;
	}

	// ==================== gates ====================

	/** A frozen attacker's hits are cancelled, except while an alteration tick is in progress. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event.getEntity().m_9236_().m_5776_()) return;
		if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
		if (!attacker.m_21023_(frozen()) || AlterationEffectManager.isTickInProgress()) return;
		event.setCanceled(true);
	}

	/**
	 * This gate has no side check and cancels the attack wherever the event fires.
	 */
	@SubscribeEvent
	public static void onPlayerAttack(AttackEntityEvent event) {
		if (!event.getEntity().m_21023_(frozen())) return;
		event.setCanceled(true);
	}

	/** Frozen entities cannot jump: horizontal motion is removed, a downward component is kept. */
	@SubscribeEvent
	public static void onJump(LivingEvent.LivingJumpEvent event) {
		final LivingEntity entity = event.getEntity();
		if (!entity.m_21023_(frozen())) return;
		final Vec3 motion = entity.m_20184_();
		entity.m_20334_(0.0, Math.min(0.0, motion.f_82480_), 0.0);
	}

	/** Frozen entities take no knockback. */
	@SubscribeEvent
	public static void onKnockBack(LivingKnockBackEvent event) {
		if (!event.getEntity().m_21023_(frozen())) return;
		event.setCanceled(true);
	}

	// ==================== server state ====================

	/** The entity that froze each prisoner. Set when the prison is applied; cleared when it ends. */
	private static final Map<LivingEntity, LivingEntity> FREEZER = new WeakHashMap<>();

	/** True while addStacks replaces the chill instance; that removal sends no state packet. */
	private static boolean replacing;

	/** Posts {@link CalnotiaFrozenEndedEvent} when the frozen effect runs out naturally. */
	@SubscribeEvent
	public static void onEffectExpired(MobEffectEvent.Expired event) {
		final MobEffectInstance instance = event.getEffectInstance();
		// The false flag marks a natural expiry; removal in onEffectRemoved posts true.
		if (instance == null || instance.m_19544_() != frozen() || event.getEntity().m_9236_().m_5776_()) return;
		final LivingEntity entity = event.getEntity();
		MinecraftForge.EVENT_BUS.post(
				new CalnotiaFrozenEndedEvent(
						entity, FREEZER.remove(entity), false));
	}

	/**
	 * Handles removal of chill or frozen: a removed prison posts {@link CalnotiaFrozenEndedEvent}, and
	 * clients are told the frost state is cleared.
	 */
	@SubscribeEvent
	public static void onEffectRemoved(MobEffectEvent.Remove event) {
		final MobEffect effect = event.getEffect();
		final LivingEntity entity = event.getEntity();
		if (entity.m_9236_().m_5776_()) return;
		if (effect != frozen() && effect != chill()) return;
		// Only the chill removal done inside addStacks is silenced; a frozen removal is never
		// skipped.
		if (replacing && effect == chill()) return;
		if (effect == frozen()) {
			MinecraftForge.EVENT_BUS.post(
					new CalnotiaFrozenEndedEvent(
							entity, FREEZER.remove(entity), true));
		}
		// All-zero values make clientApply remove the entity's whole entry. This is sent for chill
		// removals as well as frozen ones.
		CalnotiaRPGNetworkChannel.CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new PacketServerToClientFrostState(entity.m_19879_(), 0, 0, 0));
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		FREEZER.clear();
	}

	// ==================== client state ====================

	/**
	 * Client mirror fed by state packets: stacks decay locally, one level per {@link #decayTicks}
	 * after the first {@link #stackTicks}.
	 */
	private static final class ClientFrost {
		int stacks;
		long stacksSetAt; // client game time the packet set the stack
		long stacksUntil; // time by which every stack has decayed
		long frozenUntil;
	}
	private static final Map<Integer, ClientFrost> CLIENT = new HashMap<>();

	public static void clientApply(Entity entity, int stacks, int stackTicks, int frozenTicks) {
		if (entity == null) return;
		if (stacks <= 0 && frozenTicks <= 0) {
			CLIENT.remove(entity.m_19879_());
		} else {
			final long now = entity.m_9236_().m_46467_();
			// Entries are pruned only once every timer in them has run out, and only above 256
			// entries.
			if (CLIENT.size() > PRUNE_THRESHOLD) CLIENT.values().removeIf(f -> f.stacksUntil <= now && f.frozenUntil <= now);
			final ClientFrost frost = CLIENT.computeIfAbsent(entity.m_19879_(), id -> new ClientFrost());
			frost.stacks = Math.max(0, stacks);
			frost.stacksSetAt = now;
			// The top stack lasts stackTicks, each lower one a further decayTicks.
			frost.stacksUntil = stacks > 0 ? now + stackTicks + (long) decayTicks * (stacks - 1) : 0L;
			frost.frozenUntil = frozenTicks > 0 ? now + frozenTicks : 0L;
		}
		MinecraftForge.EVENT_BUS.post(
				new CalnotiaFrostStateClientEvent(
						entity, Math.max(0, stacks), Math.max(0, frozenTicks)));
	}

	/** Stack count after local decay. */
	public static int getStacksClient(Entity entity) {
		if (entity == null || CLIENT.isEmpty()) return 0;
		final ClientFrost frost = CLIENT.get(entity.m_19879_());
		if (frost == null || frost.stacks <= 0) return 0;
		final long elapsed = entity.m_9236_().m_46467_() - frost.stacksSetAt;
		// This uses the synced static stackTicks, not the value carried by the packet.
		if (elapsed < stackTicks) return frost.stacks;
		// With 3 stacks, stackTicks 300 and decayTicks 40: elapsed 299 gives 3, 300 gives 2, 340
		// gives 1, and 380 gives 0.
		return Math.max(0, frost.stacks - (1 + (int) ((elapsed - stackTicks) / Math.max(1, decayTicks))));
	}

	public static boolean isFrozenClient(Entity entity) {
		if (entity == null || CLIENT.isEmpty()) return false;
		final ClientFrost frost = CLIENT.get(entity.m_19879_());
		return frost != null && frost.frozenUntil > entity.m_9236_().m_46467_();
	}

	public static boolean hasClientEntries() {
		return !CLIENT.isEmpty();
	}

	public static Set<Integer> clientEntityIds() {
		// This is the live key view, so removing an id through it also removes that entity's
		// entry.
		return CLIENT.keySet();
	}

	public static void clientPrune(long now) {
		if (CLIENT.isEmpty()) return;
		CLIENT.values().removeIf(f -> f.stacksUntil <= now && f.frozenUntil <= now);
	}

	public static void clientClear() {
		CLIENT.clear();
	}
}

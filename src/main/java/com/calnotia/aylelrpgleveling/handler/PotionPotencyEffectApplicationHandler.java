/*
 * Scales potion effects by a potency value that is read from where each effect came from.
 * Duration-mode effects get a longer duration, and magnitude-mode effects get appended attribute
 * modifiers that are tracked in PotionPotencyActiveEffectStore. A splash impact opens a one-tick
 * window held in static fields, and clouds spawned or effects added during that tick read its
 * potency and effect list. Clouds are tagged in persistent data, and those carrying f_19601_ or
 * f_19602_ go into a weak map. Each record change ends with a queued snapshot sent to the affected
 * player, and login, respawn and dimension change send one right away.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.combat.AlterationEffectManager;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyActiveEffectStore;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncActivePotionPotencies;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PotionPotencyEffectApplicationHandler {

	/**
	 * NBT_CLOUD names a compound tag kept in the cloud's persistent data. The other three are keys
	 * inside that tag: one for the potency double and two for the int amplifiers.
	 */
	static final String NBT_CLOUD = "aylelrpg_potion_potency_cloud";
	static final String NBT_CLOUD_POTENCY = "p";
	static final String NBT_CLOUD_HEAL_AMP = "heal_amp";
	static final String NBT_CLOUD_HARM_AMP = "harm_amp";

	/**
	 * Every appended modifier carries this name, but removal goes by the UUID from bonusId, so the
	 * name plays no part in finding it.
	 */
	private static final String ATTRIBUTE_BONUS_NAME = "aylelrpg potion potency";

	// last splash window, captured at projectile impact
	private static ThrownPotion splashPotion;
	/**
	 * The splash fields are shared static state, written by onProjectileImpact and reset by
	 * closeSplashWindow. splashGameTime is not reset on close, but isSplashWindowOpen also needs
	 * splashPotion to be non-null.
	 */
	private static ItemStack splashStack = ItemStack.f_41583_;
	private static double splashPotency;
	/**
	 * An empty list makes amplifierOf return -1, so a closed window matches no effect.
	 */
	private static List<MobEffectInstance> splashEffects = List.of();
	private static long splashGameTime;

	// clouds carrying healing or harming, mapped to {healAmp, harmAmp} (-1 when absent)
	static final Map<AreaEffectCloud, int[]> HEALING_CLOUDS = new WeakHashMap<>();

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private PotionPotencyEffectApplicationHandler() {
	}

	// ── splash window ────────────────────────────────────────────────────────

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onProjectileImpact(final ProjectileImpactEvent event) {
		// Each potion impact overwrites the previous window, so a second splash in the same tick
		// replaces the first one's potency and effects.
		if (event.getProjectile() instanceof ThrownPotion potion) {
			if (potion.m_9236_().m_5776_()) {
				return;
			}

			final ItemStack stack = potion.m_7846_();
			splashPotion = potion;
			splashStack = stack;
			splashPotency = PotionPotencyRules.potencyOf(stack, false);
			splashEffects = PotionUtils.m_43547_(stack);
			// The game time is stored so the window closes once the level's time moves past the
			// impact tick, even if the potion never leaves the level.
			splashGameTime = potion.m_9236_().m_46467_();
		}
	}

	@SubscribeEvent
	public static void onEntityLeaveLevel(final EntityLeaveLevelEvent event) {
		// Only the leaving of the potion that opened the window clears it; any other entity
		// leaving has no effect.
		if (splashPotion != null && event.getEntity() == splashPotion) {
			closeSplashWindow();
		}
	}

	private static void closeSplashWindow() {
		splashPotion = null;
		splashStack = ItemStack.f_41583_;
		splashPotency = 0D;
		splashEffects = List.of();
	}

	/** The splash window stays open only during the game tick of the impact. */
	static boolean isSplashWindowOpen() {
		final ThrownPotion potion = splashPotion;
		// For example, an impact at time 1200 means a cloud joining at 1200 sees the window open,
		// while one joining at 1201 sees it closed even though the fields still hold values.
		return potion != null && potion.m_9236_().m_46467_() == splashGameTime;
	}

	/**
	 * Returns the last captured value without checking the window; potencyOfSource and
	 * onEntityJoinLevel check isSplashWindowOpen before reading it.
	 */
	static double getSplashPotency() {
		return splashPotency;
	}

	static List<MobEffectInstance> getSplashEffects() {
		return splashEffects;
	}

	static ItemStack getSplashStack() {
		// Returns the empty stack f_41583_ once the window is closed, unlike the two getters
		// above.
		return isSplashWindowOpen() ? splashStack : ItemStack.f_41583_;
	}

	// ── lingering clouds ─────────────────────────────────────────────────────
	// clouds spawned during an open splash window are tagged with its potency and
	// healing/harming amplifiers

	@SubscribeEvent
	public static void onEntityJoinLevel(final EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()) {
			return;
		}

		final Entity entity = event.getEntity();
		if (entity instanceof AreaEffectCloud cloud) {
			final CompoundTag data = cloud.getPersistentData();
			// Only clouds without the compound tag (type 10) are tagged, so a cloud that already
			// carries one keeps its stored values instead of taking the current window's. A window
			// potency of 0 leaves the cloud untagged.
			if (!data.m_128425_(NBT_CLOUD, 10) && isSplashWindowOpen() && splashPotency > 0D) {
				final CompoundTag tag = new CompoundTag();
				tag.m_128347_(NBT_CLOUD_POTENCY, splashPotency);
				// amplifierOf stores -1 when the splash carried no such effect.
				tag.m_128405_(NBT_CLOUD_HEAL_AMP, amplifierOf(splashEffects, MobEffects.f_19601_));
				tag.m_128405_(NBT_CLOUD_HARM_AMP, amplifierOf(splashEffects, MobEffects.f_19602_));
				data.m_128365_(NBT_CLOUD, tag);
			}

			final int healAmp;
			final int harmAmp;
			// Tagged clouds take their amplifiers from the tag, while untagged clouds read them
			// from the list given by m_146791_().m_43488_().
			if (data.m_128425_(NBT_CLOUD, 10)) {
				final CompoundTag tag = data.m_128469_(NBT_CLOUD);
				healAmp = tag.m_128451_(NBT_CLOUD_HEAL_AMP);
				harmAmp = tag.m_128451_(NBT_CLOUD_HARM_AMP);
			} else {
				final List<MobEffectInstance> effects = cloud.m_146791_().m_43488_();
				healAmp = amplifierOf(effects, MobEffects.f_19601_);
				harmAmp = amplifierOf(effects, MobEffects.f_19602_);
			}

			// For example, a tag of heal 1 and harm -1 stores {1, -1}, while -1 for both leaves
			// the cloud untracked. The weak keys let a discarded cloud drop out of the map.
			if (healAmp >= 0 || harmAmp >= 0) {
				HEALING_CLOUDS.put(cloud, new int[]{healAmp, harmAmp});
			}

			// Returning here keeps clouds out of the living-entity branch below.
			return;
		}

		// entity (re)joined a level: re-apply attribute append for any tracked magnitude effect
		if (entity instanceof LivingEntity living
				&& PotionPotencyActiveEffectStore.hasAnyRecord(living)) {
			// Modifiers are re-added by id, so an entity that still carries some appends ends up
			// with one of each rather than two.
			reapplyAttributeBonuses(living);
		}
	}

	/** Potency stored on a tagged cloud, or 0. */
	static double cloudPotency(final Entity entity) {
		// Returns 0 for non-clouds, untagged clouds and negative stored values (clamped by
		// Math.max), which makes potencyOfSource move on to its next source.
		if (entity instanceof AreaEffectCloud cloud) {
			final CompoundTag data = cloud.getPersistentData();
			if (!data.m_128425_(NBT_CLOUD, 10)) {
				return 0D;
			}

			return Math.max(0D, data.m_128469_(NBT_CLOUD).m_128459_(NBT_CLOUD_POTENCY));
		}

		return 0D;
	}

	/**
	 * Returns the live entry set's iterator, so Iterator.remove drops a cloud from tracking.
	 */
	static Iterator<Map.Entry<AreaEffectCloud, int[]>> healingCloudIterator() {
		return HEALING_CLOUDS.entrySet().iterator();
	}

	// ── effect added: duration apply ─────────────────────────────────────────

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onEffectAddedExtendDuration(final MobEffectEvent.Added event) {
		final LivingEntity target = event.getEntity();
		if (target.m_9236_().m_5776_()) {
			return;
		}

		final MobEffectInstance added = event.getEffectInstance();
		if (added == null || added.m_267577_()) {
			return;
		}

		final MobEffect effect = added.m_19544_();
		if (effect.m_8093_()) {
			// instant effects have no duration to extend
			return;
		}

		final double potency = potencyOfSource(target, effect, event.getEffectSource());
		if (potency <= 0D) {
			return;
		}

		// Only effects whose mode is DURATION are extended; MAGNITUDE effects are handled by
		// onEffectAddedRecordPotency.
		if (PotionPotencyRules.modeOf(effect, false) != PotionPotencyRules.PotencyMode.DURATION) {
			return;
		}

		// For example, a duration of 3600 with potency 0.5 gives round(3600 × 1.5) = 5400. The
		// long result is clamped to the range 1 to Integer.MAX_VALUE - 1 before the int cast, so
		// it cannot overflow.
		final long extended = Math.round(added.m_19557_() * (1D + potency));
		AlterationEffectManager.setInstanceDuration(added, (int) Math.max(1, Math.min(Integer.MAX_VALUE - 1, extended)));
	}

	// ── effect added: tracking + attribute apply (runs after the event is final) ─

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onEffectAddedRecordPotency(final MobEffectEvent.Added event) {
		final LivingEntity target = event.getEntity();
		if (target.m_9236_().m_5776_()) {
			return;
		}

		final MobEffectInstance added = event.getEffectInstance();
		if (added == null) {
			return;
		}

		final MobEffect effect = added.m_19544_();
		if (effect.m_8093_()) {
			return;
		}

		final double potency = potencyOfSource(target, effect, event.getEffectSource());
		final boolean magnitude = potency > 0D
				&& PotionPotencyRules.modeOf(effect, false) == PotionPotencyRules.PotencyMode.MAGNITUDE;
		// A non-magnitude add still goes on when the entity has records, because a plain effect
		// that replaces a tracked one must drop that effect's record and modifiers.
		if (!magnitude && !PotionPotencyActiveEffectStore.hasAnyRecord(target)) {
			return;
		}

		// Vanilla's replacement rule is mirrored here, so only an instance that will become the
		// active one updates the tracking.
		if (!replacesActiveEffect(event.getOldEffectInstance(), added)) {
			// weaker instance did not win vanilla's replacement rule: active amplifier unchanged
			return;
		}

		if (magnitude) {
			// The potency and amplifier are stored first, so a later reapply or client snapshot
			// can rebuild the append.
			PotionPotencyActiveEffectStore.setRecord(target, effect, potency, added.m_19564_());
			applyAttributeBonus(target, effect, added.m_19564_(), potency);
			syncToPlayer(target);
		} else if (PotionPotencyActiveEffectStore.removeRecord(target, effect)) {
			// the active effect is now a plain vanilla effect: drop the stale append
			removeAttributeBonus(target, effect);
			syncToPlayer(target);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onEffectAddedRecordRegenerationSource(final MobEffectEvent.Added event) {
		final LivingEntity target = event.getEntity();
		if (target.m_9236_().m_5776_()) {
			return;
		}

		final MobEffectInstance added = event.getEffectInstance();
		if (added == null || added.m_19544_() != MobEffects.f_19605_) {
			return;
		}

		if (!replacesActiveEffect(event.getOldEffectInstance(), added)) {
			return;
		}

		PotionPotencyActiveEffectStore.setRegenerationFactor(target,
				regenerationSourceFactor(target, event.getEffectSource(), added), added.m_19564_());
	}

	/**
	 * Sources are checked in this order: a cloud source, an open splash carrying f_19605_, a used
	 * potion carrying it, a used edible item looked up by its registry id (null if unregistered),
	 * an instance flagged by m_19571_, and finally the default.
	 */
	private static double regenerationSourceFactor(final LivingEntity target, final Entity source,
			final MobEffectInstance added) {
		// effect applied by a lingering cloud
		if (source instanceof AreaEffectCloud) {
			return PotionPotencyRules.regenerationFactorForPotion(false);
		}

		// splash potion carrying regeneration
		if (isSplashWindowOpen() && amplifierOf(splashEffects, MobEffects.f_19605_) >= 0) {
			return PotionPotencyRules.regenerationFactorForPotion(false);
		}

		// item being used: a drunk potion or eaten food
		if (target.m_6117_()) {
			final ItemStack used = target.m_21211_();
			if (used.m_41720_() instanceof PotionItem
					&& amplifierOf(PotionUtils.m_43547_(used), MobEffects.f_19605_) >= 0) {
				return PotionPotencyRules.regenerationFactorForPotion(false);
			}

			if (used.m_41614_()) {
				final ResourceLocation id = ForgeRegistries.ITEMS.getKey(used.m_41720_());
				return PotionPotencyRules.regenerationFactorForItem(id == null ? null : id.toString(), false);
			}
		}

		if (added.m_19571_()) {
			return PotionPotencyRules.regenerationFactorForAmbient(false);
		}

		return PotionPotencyRules.regenerationFactorDefault(false);
	}

	// ── effect removed or expired: forget tracking and strip the attribute append ─

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onEffectRemoved(final MobEffectEvent.Remove event) {
		// Both removal and expiry go through forget, so the cleanup below is the same for either.
		forget(event.getEntity(), event.getEffect());
	}

	@SubscribeEvent
	public static void onEffectExpired(final MobEffectEvent.Expired event) {
		final MobEffectInstance instance = event.getEffectInstance();
		if (instance != null) {
			forget(event.getEntity(), instance.m_19544_());
		}
	}

	/**
	 * The regeneration factor is cleared on any f_19605_ removal, even when the entity has no
	 * records. Modifiers are stripped and a sync is queued only when a record actually existed.
	 */
	private static void forget(final LivingEntity entity, final MobEffect effect) {
		if (entity == null || effect == null || entity.m_9236_().m_5776_()) {
			return;
		}

		if (effect == MobEffects.f_19605_) {
			PotionPotencyActiveEffectStore.clearRegenerationFactor(entity);
		}

		if (!PotionPotencyActiveEffectStore.hasAnyRecord(entity)) {
			return;
		}

		if (PotionPotencyActiveEffectStore.removeRecord(entity, effect)) {
			removeAttributeBonus(entity, effect);
			syncToPlayer(entity);
		}
	}

	// ── source detection ─────────────────────────────────────────────────────

	static double potencyOfSource(final LivingEntity target, final MobEffect effect, final Entity source) {
		// checked in order: tagged cloud, open splash window, item being used
		final double cloud = cloudPotency(source);
		if (cloud > 0D) {
			return cloud;
		}

		if (isSplashWindowOpen() && amplifierOf(splashEffects, effect) >= 0) {
			return splashPotency;
		}

		if (target.m_6117_()) {
			final ItemStack used = target.m_21211_();
			final double potency = PotionPotencyRules.potencyOf(used, false);
			if (potency > 0D && amplifierOf(PotionUtils.m_43547_(used), effect) >= 0) {
				return potency;
			}
		}

		return 0D;
	}

	/**
	 * Returns the first matching amplifier, or -1 when the effect is absent or the list is empty.
	 * Amplifier 0 counts as present, so callers test for >= 0.
	 */
	static int amplifierOf(final List<MobEffectInstance> effects, final MobEffect effect) {
		for (MobEffectInstance instance : effects) {
			if (instance.m_19544_() == effect) {
				return instance.m_19564_();
			}
		}

		return -1;
	}

	/**
	 * For example, an old instance of amplifier 1 and duration 200 is replaced by an added
	 * amplifier 1 with duration 400, but not by an added amplifier 0. Equal amplifiers with equal
	 * finite durations keep the old instance.
	 */
	private static boolean replacesActiveEffect(final MobEffectInstance old, final MobEffectInstance added) {
		if (old == null) {
			return true;
		}

		// higher amplifier wins; on equal amplifier an infinite old instance is kept,
		// otherwise an infinite or longer new instance wins
		if (added.m_19564_() > old.m_19564_()) {
			return true;
		}

		if (added.m_19564_() < old.m_19564_()) {
			return false;
		}

		if (old.m_267577_()) {
			return false;
		}

		return added.m_267577_() || old.m_19557_() < added.m_19557_();
	}

	// ── magnitude attribute append ───────────────────────────────────────────

	private static void applyAttributeBonus(final LivingEntity entity, final MobEffect effect,
			final int amplifier, final double potency) {
		// For each modifier of the effect, the previous append with the same id is removed before
		// the new one is added, so repeated applies never stack. For example, a base m_7048_
		// amount of 0.4 with potency 0.5 gives an append of 0.2. A zero amount leaves no append.
		for (Map.Entry<Attribute, AttributeModifier> entry : effect.m_19485_().entrySet()) {
			final AttributeInstance instance = entity.m_21204_().m_22146_(entry.getKey());
			if (instance == null) {
				continue;
			}

			final UUID id = bonusId(entry.getValue());
			instance.m_22120_(id);

			final double amount = effect.m_7048_(amplifier, entry.getValue()) * potency;
			if (amount == 0D) {
				continue;
			}

			// keeps the sign of the effect's own modifier, so the append always amplifies
			instance.m_22118_(new AttributeModifier(id, ATTRIBUTE_BONUS_NAME, amount, entry.getValue().m_22217_()));
		}
	}

	/**
	 * Attributes that the entity does not have are skipped, just as they are when the append is
	 * made.
	 */
	private static void removeAttributeBonus(final LivingEntity entity, final MobEffect effect) {
		for (Map.Entry<Attribute, AttributeModifier> entry : effect.m_19485_().entrySet()) {
			final AttributeInstance instance = entity.m_21204_().m_22146_(entry.getKey());
			if (instance != null) {
				instance.m_22120_(bonusId(entry.getValue()));
			}
		}
	}

	private static void reapplyAttributeBonuses(final LivingEntity entity) {
		// Each snapshot entry maps an effect id string to an array whose index 0 holds the
		// potency. The current active amplifier is used rather than the recorded one.
		for (Map.Entry<String, double[]> record : PotionPotencyActiveEffectStore.snapshotAndPrune(entity).entrySet()) {
			final MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(record.getKey()));
			final MobEffectInstance active = effect == null ? null : entity.m_21124_(effect);
			// Records are skipped if their effect is unregistered, no longer active, or no longer
			// in MAGNITUDE mode.
			if (active == null || PotionPotencyRules.modeOf(effect, false)
					!= PotionPotencyRules.PotencyMode.MAGNITUDE) {
				continue;
			}

			applyAttributeBonus(entity, effect, active.m_19564_(), record.getValue()[0]);
		}
	}

	/**
	 * nameUUIDFromBytes is deterministic, so the same template's m_22209_ value always yields the
	 * same id, and apply and remove find each other's modifier.
	 */
	private static UUID bonusId(final AttributeModifier template) {
		return UUID.nameUUIDFromBytes(("aylelrpg_potion_potency/" + template.m_22209_())
				.getBytes(StandardCharsets.UTF_8));
	}

	// Jump Boost magnitude potency adds extra vertical motion on jump
	@SubscribeEvent
	public static void onLivingJump(final LivingEvent.LivingJumpEvent event) {
		final LivingEntity entity = event.getEntity();
		// Entities with an empty m_21221_ exit before any lookup.
		if (entity.m_21221_().isEmpty()) {
			return;
		}

		final MobEffectInstance jump = entity.m_21124_(MobEffects.f_19603_);
		if (jump == null) {
			return;
		}

		final double factor = PotionPotencyActiveEffectStore.magnitudeFactor(entity, MobEffects.f_19603_);
		if (factor <= 1D) {
			return;
		}

		// For example, amplifier 1 and factor 1.5 add 0.1 × 2 × 0.5 = 0.1 to vertical motion. A
		// factor of 1 or less leaves the jump unchanged.
		final double extra = 0.1D * (jump.m_19564_() + 1) * (factor - 1D);
		final Vec3 motion = entity.m_20184_();
		entity.m_20334_(motion.f_82479_, motion.f_82480_ + extra, motion.f_82481_);
	}

	// ── client tracking sync ─────────────────────────────────────────────────

	private static void syncToPlayer(final LivingEntity entity) {
		// Forge posts MobEffectEvent.Added before the effect is stored, and the snapshot prunes the
		// records of effects not in place, so the sync runs as a server task after the event.
		if (entity instanceof ServerPlayer player) {
			// Each change queues its own task, so several changes in one tick send several
			// snapshots.
			player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_(), () -> sendSnapshot(player)));
		}
	}

	private static void sendSnapshot(final ServerPlayer player) {
		// Nothing is sent while f_8906_ is null.
		if (player.f_8906_ == null) {
			return;
		}

		// The packet carries the entity id from m_19879_ and the pruned snapshot, so sending also
		// prunes stale records from the store.
		CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new PacketServerToClientSyncActivePotionPotencies(player.m_19879_(),
						PotionPotencyActiveEffectStore.snapshotAndPrune(player)));
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
		// Login, respawn and dimension change send the snapshot right away instead of queueing it
		// as syncToPlayer does.
		if (event.getEntity() instanceof ServerPlayer player) {
			sendSnapshot(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawn(final PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			sendSnapshot(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			sendSnapshot(player);
		}
	}
}

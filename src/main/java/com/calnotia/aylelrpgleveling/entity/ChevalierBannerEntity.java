package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Chevalier banner: a stationary entity planted just behind and to the left of
 * the caster.
 *
 * While it stands, non-allied attackers inside its radius are reported by
 * {@link #damageReductionPercentAgainst(LivingEntity)} with the banner's
 * reduction percentage. On planting, enemies and players inside the radius get
 * a floating text above them. The banner is removed when its duration runs out
 * or its owner is no longer online.
 */
public class ChevalierBannerEntity extends Entity {

	/**
	 * Radius and duration are synced because the client-side particles read both; the reduction
	 * and owner stay server-only.
	 */
	private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData
			.m_135353_(ChevalierBannerEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> DATA_DURATION = SynchedEntityData
			.m_135353_(ChevalierBannerEntity.class, EntityDataSerializers.f_135028_);

	/** Ticks allowed to fall into place. */
	public static final int DROP_TICKS = 6;

	/** Cap on the floating texts shown when the banner is planted. */
	private static final int MAX_DEMORALIZED_TEXTS = 24;

	/** Live banners, for the cheap per-hit reduction lookup (client-side entries ignored). */
	private static final List<ChevalierBannerEntity> ACTIVE = new ArrayList<>();

	/**
	 * Null on any instance not made by plant, so owner() returns null and the tick check removes
	 * it.
	 */
	private UUID ownerId;
	private double reductionPercent;

	/* Cool faded-blue spectrum. */
	private static final double HALO_R = 0.30, HALO_G = 0.47, HALO_B = 0.95;
	private static final double EDGE_R = 0.55, EDGE_G = 0.72, EDGE_B = 1.00;
	private static final double LOW_R = 0.42, LOW_G = 0.42, LOW_B = 0.55;

	public ChevalierBannerEntity(EntityType<? extends ChevalierBannerEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	/** Plant the banner beside the caster. */
	public static void plant(ServerPlayer owner, double reductionPercent, float radius, int durationTicks) {
		ServerLevel level = owner.m_284548_();
		ChevalierBannerEntity banner = new ChevalierBannerEntity(ModEntities.CHEVALIER_BANNER.get(), level);
		banner.ownerId = owner.m_20148_();
		banner.reductionPercent = reductionPercent;
		banner.f_19804_.m_135381_(DATA_RADIUS, radius);
		banner.f_19804_.m_135381_(DATA_DURATION, durationTicks);
		float yaw = owner.m_146908_();
		// Just behind and to the caster's left, on the ground.
		double rad = Math.toRadians(yaw);
		// Yaw 0 gives forward (0, 1) and left (1, 0), so the banner lands at x + 0.7, z - 0.6 from
		// the caster.
		double forwardX = -Math.sin(rad), forwardZ = Math.cos(rad);
		double leftX = forwardZ, leftZ = -forwardX;
		double x = owner.m_20185_() - forwardX * 0.6 + leftX * 0.7;
		double z = owner.m_20189_() - forwardZ * 0.6 + leftZ * 0.7;
		double y = groundBelow(owner, x, z);
		banner.m_7678_(x, y, z, yaw, 0);
		level.m_7967_(banner);
		// Only server instances are added here, so the lookup never sees client copies.
		ACTIVE.add(banner);

		// Two sounds mark the planting.
		level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5F, 1.4F);
		level.m_6263_(null, x, y, z, SoundEvents.f_11699_, SoundSource.PLAYERS, 0.9F, 0.7F);

		// A floating text above each non-allied enemy or player inside the radius, up to a cap.
		int shown = 0;
		// The box is only ±4 high; the squared-distance test then trims it to a sphere, e.g.
		// radius 10 gives 100.
		double r2 = (double) radius * radius;
		for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
				new AABB(x - radius, y - 4, z - radius, x + radius, y + 4, z + radius),
				e -> e.m_6084_() && e != owner && (e instanceof Enemy || e instanceof Player)
						&& e.m_20275_(x, y, z) <= r2 && !CalnotiaRPGAPI.areAllies(e, owner))) {
			PacketServerToClientCombatFloatingText.sendAbove(enemy, (byte) 10);
			// Counting before the check caps the texts at exactly 24.
			if (++shown >= MAX_DEMORALIZED_TEXTS) break; // bound the swarm-sized case
		}
	}

	private static double groundBelow(ServerPlayer owner, double x, double z) {
		// The ray runs from half a block above the feet to 6 below; a miss keeps the caster's own
		// height.
		Vec3 from = new Vec3(x, owner.m_20186_() + 0.5, z), to = new Vec3(x, owner.m_20186_() - 6, z);
		BlockHitResult hit = owner.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, owner));
		return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : owner.m_20186_();
	}

	/** Whether any live banner exists. */
	public static boolean anyActive() {
		return !ACTIVE.isEmpty();
	}

	/**
	 * The strongest reduction percent of a banner whose radius holds this attacker
	 * and whose owner is neither the attacker nor allied with it, or 0.
	 */
	public static double damageReductionPercentAgainst(LivingEntity attacker) {
		double best = 0;
		// Iterate backwards so removed banners can be pruned in place.
		for (int i = ACTIVE.size() - 1; i >= 0; i--) {
			ChevalierBannerEntity banner = ACTIVE.get(i);
			// Pruning runs before the early-out, so removed banners are dropped even when they
			// could not win.
			if (banner.m_213877_()) {
				ACTIVE.remove(i);
				continue;
			}
			// Early-out: a weaker banner can't beat an already-found one.
			if (banner.reductionPercent <= best || banner.m_9236_() != attacker.m_9236_()) continue;
			float radius = banner.getRadius();
			// Squared distances avoid a square root: radius 10 admits attackers up to 100.
			if (attacker.m_20280_(banner) > (double) radius * radius) continue;
			ServerPlayer owner = banner.owner();
			if (owner == null || attacker == owner || CalnotiaRPGAPI.areAllies(attacker, owner)) continue;
			best = banner.reductionPercent;
		}
		return best;
	}

	private ServerPlayer owner() {
		// Null on the client, or when the id was never set; callers treat null as an offline
		// owner.
		if (ownerId == null || this.m_20194_() == null) return null;
		return this.m_20194_().m_6846_().m_11259_(ownerId);
	}

	@Override
	protected void m_8097_() {
		// Placeholders only; plant overwrites both right after construction.
		f_19804_.m_135372_(DATA_RADIUS, 10.0F);
		f_19804_.m_135372_(DATA_DURATION, 200);
	}

	public float getRadius() {
		return f_19804_.m_135370_(DATA_RADIUS);
	}

	public int getDuration() {
		return f_19804_.m_135370_(DATA_DURATION);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();

		if (m_9236_().m_5776_()) {
			spawnClientGlows();
			return;
		}
		// Duration counts from the entity's own tick age, not from the moment it lands.
		if (this.f_19797_ >= getDuration()) {
			m_146870_();
			return;
		}
		// Owner no longer online -> take the banner down; checked once a second.
		if (this.f_19797_ % 20 == 0 && owner() == null) {
			m_146870_();
		}
	}

	@Override
	public void m_142687_(RemovalReason reason) {
		super.m_142687_(reason);
		// Server sweeps it from the live list; client-side entries are never registered.
		if (!m_9236_().m_5776_()) {
			// The lookup also prunes removed banners, but this keeps the list from holding them
			// when no hits arrive.
			ACTIVE.remove(this);
		}
	}

	/** Client-side particles: a burst on landing, then a haze, the radius edge and marks over nearby enemies. */
	private void spawnClientGlows() {
		Level level = m_9236_();
		int age = this.f_19797_;
		double x = m_20185_(), y = m_20186_(), z = m_20189_();

		// ---- Landing burst: a ring of particles spreading out, plus one at the base.
		if (age == DROP_TICKS) {
			for (int i = 0; i < 16; i++) {
				float a = (float) (Math.PI * 2) * i / 16;
				level.m_7106_(ParticleTypes.f_123796_, x + Mth.m_14089_(a) * 0.4, y + 0.1,
						z + Mth.m_14031_(a) * 0.4, Mth.m_14089_(a) * 0.12, 0.02, Mth.m_14031_(a) * 0.12);
			}
			level.m_7106_(ParticleTypes.f_123747_, x, y + 0.2, z, 0, 0, 0);
		}

		// The landing burst above fires once, at exactly DROP_TICKS; the steady effects stop once
		// the duration is reached.
		if (age < DROP_TICKS || age >= getDuration()) return;

		// ---- Haze rising around the banner.
		for (int i = 0; i < 2; i++) {
			float a = this.f_19796_.m_188501_() * (float) (Math.PI * 2);
			double r = 0.3 + this.f_19796_.m_188500_() * 0.4;
			level.m_7106_(ParticleTypes.f_123811_, x + Mth.m_14089_(a) * r,
					y + 0.2 + this.f_19796_.m_188500_() * 2.6, z + Mth.m_14031_(a) * r, 0.3, 0.47, 0.95);
		}

		// ---- Motes on the edge of the radius, placed on the ground when it is close to the banner's height.
		float radius = getRadius();
		// About 0.6 motes per block of radius, never fewer than 3: radius 10 gives 6 per tick.
		int edge = Math.max(3, Math.round(radius * 0.6F));
		for (int i = 0; i < edge; i++) {
			float a = this.f_19796_.m_188501_() * (float) (Math.PI * 2);
			double px = x + Mth.m_14089_(a) * radius, pz = z + Mth.m_14031_(a) * radius;
			int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					Mth.m_14107_(px), Mth.m_14107_(pz));
			// Ground more than 4 blocks away from the banner's height is ignored, so motes stay at
			// banner height over cliffs.
			double py = Math.abs(ground - y) <= 4 ? ground : y;
			level.m_7106_(ParticleTypes.f_123811_, px, py + 0.1, pz,
					EDGE_R, EDGE_G, EDGE_B);
		}

		// ---- Every 4 ticks, motes above each enemy inside the radius.
		if (age % 4 == 0) {
			double r2 = (double) radius * radius;
			for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
					m_20191_().m_82377_(radius, 4, radius),
					e -> e instanceof Enemy && e.m_6084_() && e.m_20280_(this) <= r2)) {
				for (int i = 0; i < 2; ++i) {
					float a = this.f_19796_.m_188501_() * (float) (Math.PI * 2);
					level.m_7106_(ParticleTypes.f_123811_, enemy.m_20185_() + Mth.m_14089_(a) * 0.35,
							enemy.m_20186_() + enemy.m_20206_() + 0.15, enemy.m_20189_() + Mth.m_14031_(a) * 0.35,
							LOW_R, LOW_G, LOW_B);
				}
			}
		}
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Short-lived; not persisted.
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return new ClientboundAddEntityPacket(this);
	}
}

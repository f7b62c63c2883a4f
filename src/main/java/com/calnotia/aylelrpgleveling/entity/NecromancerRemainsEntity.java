package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Restes posés au sol par la passive du Nécromancien :
 * <ul>
 *   <li><b>CORPSE</b> — le corps nourrit un <b>nuage de miasme</b> : toutes les
 *       20 ticks, {@code cloudManaPercentPerSecond} du mana max du lanceur en
 *       dégâts aux ennemis à {@code cloudRadius}, pendant {@code cloudDurationTicks}.</li>
 *   <li><b>BONES</b> — quand un ennemi approche à {@code bonesTriggerRadius}, les
 *       os s'amorcent puis explosent après {@code BONES_FUSE_TICKS} : dégâts de
 *       sort (mort) sur les ennemis à {@code bonesExplosionRadius}.</li>
 * </ul>
 * Le serveur gère la logique, le client n'affiche que les particules.
 */
public class NecromancerRemainsEntity extends Entity
{
    /**
     * Only KIND_CORPSE runs the cloud: tick and clientEffects treat any other byte as bones, while
     * spawn gives bones lifetime only to KIND_BONES.
     */
    public static final byte KIND_CORPSE = 0;
    public static final byte KIND_BONES = 1;

    /** Fenêtre avant explosion où les os amorcent (bruit d'os qui se redresse). */
    public static final int BONES_FUSE_TICKS = 10;

    /** Fenêtre avant disparition où le corps sombre dans le sol (client). */
    public static final int CORPSE_SINK_TICKS = 15;

    /** Premier pouls : 0.5 s après la pose. */
    private static final int CLOUD_FIRST_PULSE_TICK = 10;
    /** Intervalle entre les pouls de miasme (tous les 20 ticks). */
    private static final int CLOUD_PULSE_INTERVAL = 20;

    /** Délai après la pose avant que les os puissent s'amorcer. */
    private static final int BONES_ARMING_TICKS = 10;

    /**
     * Defaults are set in m_8097_. spawn overwrites kind, lifetime and cloud ticks before the
     * entity is added to the level.
     */
    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.m_135353_(NecromancerRemainsEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(NecromancerRemainsEntity.class, EntityDataSerializers.f_135028_);
    /** Durée (ticks) du nuage, synchronisée pour l'affichage client. */
    private static final EntityDataAccessor<Integer> DATA_CLOUD_TICKS =
            SynchedEntityData.m_135353_(NecromancerRemainsEntity.class, EntityDataSerializers.f_135028_);
    /** Tick de pose de l'amorce des os (-1 = pas encore amorcé) (client : déclenche le redressement). */
    private static final EntityDataAccessor<Integer> DATA_FUSE_START =
            SynchedEntityData.m_135353_(NecromancerRemainsEntity.class, EntityDataSerializers.f_135028_);

    // Restes actifs par propriétaire (cap maxRemains) + dernier spawn (cooldown).
    private static final Map<UUID, ArrayDeque<NecromancerRemainsEntity>> BY_OWNER = new HashMap<>();

    /** Dernier pouls de miasme appliqué à chaque cible (WeakHashMap : on ne
     *  retient pas l'entité). On n'applique que si assez ancien : plusieurs
     *  nuages superposés ne cumulent donc pas leurs pouls sur la même cible. */
    private static final Map<LivingEntity, Long> LAST_CLOUD_HIT = new WeakHashMap<>();
    private static final Map<UUID, Long> LAST_SPAWN = new HashMap<>();

    /**
     * Neither field is written to NBT, since the save and load hooks are empty. A reloaded entity
     * has a null ownerId, and its first server tick discards it.
     */
    private UUID ownerId;
    private int skillLevel = 1;

    public NecromancerRemainsEntity(EntityType<? extends NecromancerRemainsEntity> type, Level level)
    {
        super(type, level);
    }

    /**
     * Spawn des restes posés au sol à la position de la cible, à la puissance
     * {@code skillLevel}. Cap par joueur + cooldown entre deux spawns.
     */
    public static void spawn(ServerPlayer owner, LivingEntity victim, byte kind, int skillLevel)
    {
        // Does nothing on the client or when owner and victim are in different levels.
        if (!(victim.m_9236_() instanceof ServerLevel level) || owner.m_9236_() != level)
        {
            return;
        }
        NecromancerConfigLoader.MiasmeSettings M = NecromancerConfigLoader.getMiasme();
        long now = level.m_46467_();
        Long last = LAST_SPAWN.get(owner.m_20148_());
        // Example: with cooldown 40 and last spawn at 100, a spawn at 139 is refused and one at
        // 140 goes through. A stored time later than now never blocks.
        if (last != null && now >= last && now - last < M.spawnCooldownTicks)
        {
            return;
        }
        LAST_SPAWN.put(owner.m_20148_(), now);

        // Cap des restes posés : la plus ancienne s'efface.
        ArrayDeque<NecromancerRemainsEntity> listed = BY_OWNER.get(owner.m_20148_());
        if (listed != null)
        {
            // Entries are pruned before counting, so only the ones still listed count toward
            // maxRemains.
            listed.removeIf(Entity::m_213877_);
            // Using >= frees one slot for the new remains. With maxRemains 3 and 3 listed, the
            // oldest goes and the new one brings it back to 3. maxRemains must be at least 1 for
            // this loop to end.
            while (listed.size() >= M.maxRemains)
            {
                NecromancerRemainsEntity oldest = listed.pollFirst();
                if (oldest != null)
                {
                    oldest.m_146870_();
                }
            }
        }

        NecromancerRemainsEntity remains = new NecromancerRemainsEntity(ModEntities.NECROMANCER_REMAINS.get(), level);
        remains.ownerId = owner.m_20148_();
        // Skill level is clamped to at least 1.
        remains.skillLevel = Math.max(1, skillLevel);
        remains.f_19804_.m_135381_(DATA_KIND, kind);
        // Durée de vie : os = rendez-vous court ; corps = miasme + sombre dans le sol.
        remains.f_19804_.m_135381_(DATA_LIFETIME, kind == KIND_BONES
                ? M.bonesLifetimeTicks : M.corpseLifetimeTicks + CORPSE_SINK_TICKS);
        // Synced so the client stops the rot particles when the cloud ends.
        remains.f_19804_.m_135381_(DATA_CLOUD_TICKS, M.cloudDurationTicks);
        // Yaw aléatoire : deux poses distinctes même au même endroit.
        remains.m_7678_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // listed can be null on the owner's first spawn, so the deque is fetched again here.
        BY_OWNER.computeIfAbsent(owner.m_20148_(), k -> new ArrayDeque<>()).addLast(remains);
        level.m_7967_(remains);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason)
    {
        super.m_142687_(reason);
        // BY_OWNER is filled only on the server, so the client skips this.
        if (!this.m_9236_().m_5776_() && ownerId != null)
        {
            ArrayDeque<NecromancerRemainsEntity> listed = BY_OWNER.get(ownerId);
            if (listed != null)
            {
                listed.remove(this);
                if (listed.isEmpty())
                {
                    BY_OWNER.remove(ownerId);
                }
            }
        }
    }

    @Override
    protected void m_8097_()
    {
        this.f_19804_.m_135372_(DATA_KIND, KIND_CORPSE);
        this.f_19804_.m_135372_(DATA_LIFETIME, 100);
        this.f_19804_.m_135372_(DATA_CLOUD_TICKS, 100);
        // -1 means not fused; tickBones and clientEffects test for a negative value.
        this.f_19804_.m_135372_(DATA_FUSE_START, -1);
    }

    public byte getKind()
    {
        return this.f_19804_.m_135370_(DATA_KIND);
    }

    public int getLifetime()
    {
        return this.f_19804_.m_135370_(DATA_LIFETIME);
    }

    public int getCloudTicks()
    {
        return this.f_19804_.m_135370_(DATA_CLOUD_TICKS);
    }

    public int getFuseStart()
    {
        return this.f_19804_.m_135370_(DATA_FUSE_START);
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        // Falling runs on both sides, so client and server positions match.
        fall();
        if (this.m_9236_().m_5776_())
        {
            clientEffects();
            return;
        }
        // Checked before the owner, so expired bones crumble even when the owner is gone. Bones
        // whose lifetime ends before the fuse completes crumble instead of exploding.
        if (f_19797_ > getLifetime())
        {
            if (getKind() == KIND_BONES)
            {
                crumble(); // éparpillement visible quand les os se dispersent sans exploser
            }
            this.m_146870_();
            return;
        }
        ServerPlayer owner = owner();
        // If the owner is offline, dead or in another level, the remains vanish at once without
        // exploding or crumbling.
        if (owner == null || owner.m_9236_() != this.m_9236_() || !owner.m_6084_())
        {
            this.m_146870_();
            return;
        }
        if (getKind() == KIND_CORPSE)
        {
            tickCloud(owner);
        }
        else
        {
            tickBones(owner);
        }
    }

    /** Les restes tombent jusqu'au sol. */
    private void fall()
    {
        // On the ground, motion is zeroed. In the air, fall speed grows by 0.04 per tick up to
        // 0.6, and horizontal motion is always dropped.
        if (this.m_20096_())
        {
            if (this.m_20184_().m_82556_() > 0.0)
            {
                this.m_20256_(Vec3.f_82478_);
            }
            return;
        }
        this.m_20334_(0.0, Math.max(this.m_20184_().f_82480_ - 0.04, -0.6), 0.0);
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    private ServerPlayer owner()
    {
        if (ownerId == null || this.m_20194_() == null)
        {
            return null;
        }
        // Returns null when the owner is not online.
        return this.m_20194_().m_6846_().m_11259_(ownerId);
    }

    /** Nuage de miasme : pouls de % du mana max du lanceur à intervalle fixe,
     *  pendant la durée d'effet — indépendant de la durée de vie du corps. */
    private void tickCloud(ServerPlayer owner)
    {
        NecromancerConfigLoader.MiasmeSettings M = NecromancerConfigLoader.getMiasme();
        // The cloud ends on its own duration even while the corpse is still present.
        if (f_19797_ > M.cloudDurationTicks)
        {
            return;
        }
        // Pulses land at ages 10, 30, 50, and so on. A duration of 100 gives 5 pulses (10 through
        // 90).
        if (f_19797_ < CLOUD_FIRST_PULSE_TICK || (f_19797_ - CLOUD_FIRST_PULSE_TICK) % CLOUD_PULSE_INTERVAL != 0)
        {
            return;
        }
        double amount = CalnotiaRPGAPI.getPlayerMaxMana(owner)
                * M.cloudManaPercentPerSecond(skillLevel) / 100.0;
        if (amount <= 0.0)
        {
            return;
        }
        // Uses the server tick counter, shared by every cloud, so the per-target lock holds across
        // overlapping clouds.
        long now = this.m_20194_().m_129921_();
        for (LivingEntity target : enemiesAround(owner, M.cloudRadius, 2.0))
        {
            Long last = LAST_CLOUD_HIT.get(target);
            // Example: cloud A hits a target at 1000. Cloud B pulsing at 1010 skips it, and B's
            // next pulse at 1030 hits. A target takes at most one pulse per 20 ticks.
            if (last != null && now - last < CLOUD_PULSE_INTERVAL)
            {
                continue; // déjà touchée par un autre nuage pendant cet intervalle
            }
            LAST_CLOUD_HIT.put(target, now);
            CalnotiaRPGAPI.dealAlterationTickDamage(owner, target, amount);
        }
    }

    /** Os : amorçage court quand une cible s'approche, puis explosion.
     *  Sans cible, ils restent — jusqu'à l'expiration. */
    private void tickBones(ServerPlayer owner)
    {
        NecromancerConfigLoader.MiasmeSettings M = NecromancerConfigLoader.getMiasme();
        int fuse = getFuseStart();
        if (fuse < 0)
        {
            // Recherche d'une cible toutes les 5 ticks, une fois le délai d'armement passé.
            if (f_19797_ >= BONES_ARMING_TICKS && (f_19797_ % 5 == 0))
            {
                if (!enemiesAround(owner, M.bonesTriggerRadius, 1.5).isEmpty())
                {
                    // The fuse start is synced data, so the client switches to fused particles on
                    // the same tick.
                    this.f_19804_.m_135381_(DATA_FUSE_START, f_19797_);
                    // Amorce : les os grincent en se redressant, grave.
                    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                            SoundEvents.f_12423_, SoundSource.PLAYERS, 1.0F, 0.6F);
                    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                            SoundEvents.f_11710_, SoundSource.PLAYERS, 1.0F, 0.7F);
                }
            }
            return;
        }
        // Explodes BONES_FUSE_TICKS after the fuse: fused at 15, explodes at 25.
        if (f_19797_ - fuse < BONES_FUSE_TICKS)
        {
            return;
        }
        explode(owner, M);
        this.m_146870_();
    }

    private void explode(ServerPlayer owner, NecromancerConfigLoader.MiasmeSettings M)
    {
        double amount = CalnotiaRPGAPI.getPlayerMaxMana(owner)
                * M.bonesManaPercent(skillLevel) / 100.0;
        // With zero max mana, no damage is dealt, but the particles and sound still play.
        if (amount > 0.0)
        {
            for (LivingEntity target : enemiesAround(owner, M.bonesExplosionRadius, 2.0))
            {
                CalnotiaRPGAPI.dealSpellDamage(owner, target, null, amount, 0.0, false,
                        "mort");
            }
        }
        // Éclat d'os : particules et son d'explosion.
        if (m_9236_() instanceof ServerLevel server)
        {
            double y = m_20186_() + 0.3;
            server.m_8767_(new ItemParticleOption(
                            ParticleTypes.f_123752_, new ItemStack(Items.f_42500_)),
                    m_20185_(), y, m_20189_(), 24, 0.4, 0.3, 0.4, 0.25);
            server.m_8767_(ParticleTypes.f_123746_, m_20185_(), y, m_20189_(), 10, 0.5, 0.4, 0.5, 0.05);
            server.m_8767_(BONE_DUST, m_20185_(), y, m_20189_(), 30, 0.8, 0.4, 0.8, 0.05);
            server.m_8767_(ParticleTypes.f_123759_, m_20185_(), y, m_20189_(), 6, 0.3, 0.2, 0.3, 0.02);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    (SoundEvent) CalnotiaRPGLevelingMod.NECROMANCER_BONES_EXPLODE.get(), SoundSource.PLAYERS, 1.2F, 0.95F + f_19796_.m_188501_() * 0.1F);
        }
    }

    /** Os qui se dispersent sans exploser : quelques grains d'os au sol,
     *  aucun bruit de boom. */
    private void crumble()
    {
        if (m_9236_() instanceof ServerLevel server)
        {
            server.m_8767_(BONE_DUST, m_20185_(), m_20186_() + 0.2, m_20189_(),
                    15, 0.4, 0.1, 0.4, 0.01);
        }
    }

    private List<LivingEntity> enemiesAround(ServerPlayer owner, double radius, double height)
    {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        // The box reaches 1 block past the radius so wide mobs whose centre lies outside it are
        // still fetched. Vertically it spans from 1 below to height above.
        AABB box = new AABB(x - radius - 1.0, y - 1.0, z - radius - 1.0,
                x + radius + 1.0, y + height, z + radius + 1.0);
        return m_9236_().m_6443_(LivingEntity.class, box,
                t -> {
                    double dx = t.m_20185_() - x;
                    double dz = t.m_20189_() - z;
                    // Distance is horizontal only and counts half the target's width. For example,
                    // radius 3 and width 0.6 give a reach of 3.3.
                    double reach = radius + t.m_20205_() * 0.5;
                    return dx * dx + dz * dz <= reach * reach && isEnemy(owner, t);
                });
    }

    private static boolean isEnemy(ServerPlayer owner, LivingEntity target)
    {
        // The owner, dead targets, targets failing m_5833_ and armor stands are never hit.
        if (target == owner || !target.m_6084_() || target.m_5833_() || target instanceof ArmorStand)
        {
            return false;
        }
        // Ennemi : joueur hors créatif, monstre, ou mob qui cible le lanceur.
        boolean hostile = false;
        if (target instanceof Player player)
        {
            // Any non-creative player counts as hostile; only the ally check at the end spares
            // them.
            hostile = !player.m_7500_();
        }
        else if (target instanceof Enemy)
        {
            hostile = true;
        }
        else if (target instanceof Mob mob && mob.m_5448_() == owner)
        {
            hostile = true;
        }
        if (!hostile)
        {
            return false;
        }
        // Jamais les créatures apprivoisées ou invoquées par le lanceur, ni ses alliés.
        UUID ownerId = owner.m_20148_();
        if (target instanceof OwnableEntity ownable && ownerId.equals(ownable.m_21805_()))
        {
            return false;
        }
        if (ownerId.equals(CalnotiaRPGAPI.getSummonerUuid(target)))
        {
            return false;
        }
        return !CalnotiaRPGAPI.areAllies(owner, target);
    }

    // --- Particules client. ---

    private static final DustParticleOptions ROT_LIGHT = new DustParticleOptions(new Vector3f(0.55F, 0.59F, 0.31F), 1.4F);
    private static final DustParticleOptions ROT_DARK = new DustParticleOptions(new Vector3f(0.37F, 0.43F, 0.24F), 1.6F);
    private static final DustParticleOptions ROT_BROWN = new DustParticleOptions(new Vector3f(0.47F, 0.43F, 0.24F), 1.2F);
    private static final DustParticleOptions BONE_DUST = new DustParticleOptions(new Vector3f(0.87F, 0.83F, 0.71F), 1.0F);
    /** Étincelles bleues des os. */
    private static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(0.31F, 0.82F, 0.88F), 0.7F);

    private void clientEffects()
    {
        if (getKind() == KIND_CORPSE)
        {
            // Corps qui pourrit : humeurs verdâtres dans le nuage, jusqu'à ce que le corps sombre.
            if (f_19797_ > getCloudTicks() || f_19797_ > getLifetime() - CORPSE_SINK_TICKS)
            {
                return;
            }
            double radius = 2.0;
            for (int i = 0; i < 3; i++)
            {
                // The square root spreads particles evenly over the 2-block disc instead of
                // bunching them at the centre.
                double r = radius * Math.sqrt(f_19796_.m_188500_());
                double a = f_19796_.m_188500_() * Math.PI * 2.0;
                float pick = f_19796_.m_188501_();
                m_9236_().m_7106_(pick < 0.4F ? ROT_LIGHT : pick < 0.8F ? ROT_DARK : ROT_BROWN,
                        m_20185_() + Math.cos(a) * r, m_20186_() + 0.1 + f_19796_.m_188500_() * 1.2,
                        m_20189_() + Math.sin(a) * r, 0.0, 0.01, 0.0);
            }
            if (f_19796_.m_188501_() < 0.08F)
            {
                m_9236_().m_7106_(ParticleTypes.f_123763_, m_20185_(), m_20186_() + 0.3, m_20189_(), 0.0, 0.02, 0.0);
            }
            return;
        }
        // Os : étincelles rares au repos, continues et avec poussière d'os une fois amorcés.
        boolean fusing = getFuseStart() >= 0;
        if (fusing || f_19796_.m_188501_() < 0.05F)
        {
            m_9236_().m_7106_(EMBER,
                    m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.4, m_20186_() + 0.35,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.4,
                    0.0, 0.03, 0.0);
        }
        if (fusing && f_19796_.m_188501_() < 0.5F)
        {
            m_9236_().m_7106_(BONE_DUST,
                    m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.8, m_20186_() + 0.1,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.8,
                    0.0, 0.05, 0.0);
        }
    }

    // --- Inerte. ---

    @Override
    public boolean m_6087_()
    {
        return false;
    }

    @Override
    public boolean m_6097_()
    {
        return false;
    }

    public boolean m_142391_()
    {
        return false;
    }

    @Override
    public boolean m_6094_()
    {
        return false;
    }

    /**
     * Nothing is read or saved, so owner and skill level do not survive a reload.
     */
    @Override
    protected void m_7378_(CompoundTag tag)
    {
    }

    @Override
    protected void m_7380_(CompoundTag tag)
    {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        return new ClientboundAddEntityPacket(this);
    }
}

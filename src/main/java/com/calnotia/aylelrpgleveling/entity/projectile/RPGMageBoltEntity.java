package com.calnotia.aylelrpgleveling.entity.projectile;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.joml.Vector3f;

/**
 * Projectile du mage : aucun rendu d'entité, le graphisme vient des particules. En vol, une
 * traînée bleue/lavande. À l'impact (bloc ou entité) : gerbe de particules + son, et 1 point de
 * dégât si une créature est touchée par le tir d'un joueur.
 */
public class RPGMageBoltEntity extends ThrowableProjectile {

    /** Hauteur centrale de la traînée. */
    public static final double CENTER_HEIGHT = 0.15;

    /**
     * Without an owner the bolt never deals damage, because the hit handler only hurts targets
     * when the owner is a Player.
     */
    public RPGMageBoltEntity(EntityType<? extends RPGMageBoltEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The owner is kept on the projectile, and only a Player owner makes entity hits deal damage.
     */
    public RPGMageBoltEntity(EntityType<? extends RPGMageBoltEntity> type, Level level, LivingEntity owner) {
        super(type, owner, level);
    }

    @Override
    protected void m_8097_() {
        // Rien à synchroniser.
    }

    @Override
    protected float m_7139_() {
        return 0.0f; // Trajectoire tendue : 0 gravité.
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Only the server expires the bolt, once the counter passes 100. The return also skips the
        // trail for that tick.
        if (!this.m_9236_().m_5776_() && this.f_19797_ > 100) {
            this.m_146870_(); // Expire si rien ne touche.
            return;
        }

        // Traînée bleu-mauve le long du trajet.
        if (this.m_9236_().m_5776_()) {
            // Each offset spans 0.15, so up to 0.075 either way on every axis. The vertical spread
            // is centred CENTER_HEIGHT above the position.
            this.m_9236_().m_7106_(this.f_19796_.m_188499_() ? TRAIL_BLUE : TRAIL_LAVENDER,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    this.m_20186_() + CENTER_HEIGHT + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    0, 0, 0);
        }
    }

    /**
     * Both colours share size 0.6, and each trail particle picks one of the two at random.
     */
    private static final DustParticleOptions TRAIL_BLUE =
            new DustParticleOptions(new Vector3f(0.81f, 0.91f, 1.0f), 0.6f);
    private static final DustParticleOptions TRAIL_LAVENDER =
            new DustParticleOptions(new Vector3f(0.85f, 0.78f, 1.0f), 0.6f);

    /** Gerbe de particules + son à l'impact (côté serveur uniquement). */
    private void impactBurst() {
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_,
                    this.m_20185_(), this.m_20186_() + CENTER_HEIGHT, this.m_20189_(), 6, 0.05, 0.05, 0.05, 0.06);
            sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Damage, the burst and removal all happen on the server only.
        if (this.m_9236_().m_5776_()) return;
        Entity target = hit.m_82443_();
        Entity owner = this.m_19749_();
        // Damage is a fixed 1.0, only for living targets and only when a player fired the bolt.
        // The burst and removal still run on any entity hit.
        if (target instanceof LivingEntity living && owner instanceof Player player) {
            living.m_6469_(this.m_9236_().m_269111_().m_269104_(this, player), 1.0f);
        }
        impactBurst();
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (!this.m_9236_().m_5776_()) {
            impactBurst();
        }
        // Removal runs on both sides, while the burst is limited to the server.
        this.m_146870_();
    }
}

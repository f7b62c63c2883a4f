package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.MageNeigeConfigLoader;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.entity.SnowBurialEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lifecycle of the mage's snow theme: chill stacks and burial.
 *
 * <p>Each managed target gets a {@link SnowBurialEntity} that shows its stack gauge and,
 * once buried, the snow around it.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class SnowBurialEffectManager {

    public static final String ELEMENT = "neige";

    /** Buried target -> burier (for burst damage attribution). */
    private static final Map<LivingEntity, LivingEntity> BURIER = new WeakHashMap<>();
    /** The snow visual attached to each managed target. */
    private static final Map<LivingEntity, SnowBurialEntity> VISUALS = new WeakHashMap<>();

    private SnowBurialEffectManager() {}

    public static MobEffect chill() {
        return ModMobEffects.SNOW_CHILL.get();
    }

    public static MobEffect buried() {
        return ModMobEffects.SNOW_BURIED.get();
    }

    // ------------------------------------------------------------------ chill stacks

    /**
     * Adds chill stacks to the target. When the configured maximum is reached and the source
     * has "Ensevelissement", the target is buried; otherwise stacks cap one below the maximum.
     *
     * @return true if the target was buried
     */
    public static boolean addStacks(LivingEntity source, LivingEntity target, int stacksToAdd) {
        // Only the server side changes stacks; dead targets and non-positive additions are
        // ignored.
        if (target == null || stacksToAdd <= 0 || target.m_9236_().m_5776_() || !target.m_6084_()) return false;
        if (target == source) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        // A buried target ignores new stacks, so chill cannot build up again until the burial
        // ends.
        if (isBuried(target)) return false; // don't feed the gauge under snow

        int maxStacks = MageNeigeConfigLoader.getSnowMaxStacks();

        // Current level (amplifier + 1) plus the added stacks.
        MobEffectInstance current = target.m_21124_(chill());
        // Amplifier 2 means 3 stacks. Adding 2 to that gives 5.
        int stacks = (current != null ? current.m_19564_() + 1 : 0) + stacksToAdd;

        int burialLevel = burialLevelOf(source);
        // Burial needs the source's "mage_neige.ensevelissement" level above 0. Without it, stacks
        // stay below the maximum forever.
        if (burialLevel > 0 && stacks >= maxStacks) {
            bury(source, target, burialLevel);
            return true;
        }

        // Example: with a maximum of 5 and no burial skill, 5 is clamped to 4. If the maximum is 1
        // or less, the result is 0 or less and nothing is applied.
        stacks = Math.min(stacks, maxStacks - 1);
        if (stacks <= 0) return false;

        // Fresh re-application of the whole stack chain for the escalated amplifier.
        if (current != null) {
            // The old instance is removed first so the rebuilt chain replaces it instead of being
            // merged with the previous hidden chain.
            target.m_21195_(chill());
        }
        target.m_147207_(chillChain(stacks), source);

        // Audio/visual feedback on the gauge.
        SnowBurialEntity visual = visualOf(target);
        visual.showStacks(stacks, maxStacks);
        // Pitch rises with the gauge. For example, 3 stacks gives 1.1 + 0.24 = 1.34.
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                SoundEvents.f_12482_, SoundSource.HOSTILE, 0.8F, 1.1F + 0.08F * stacks);
        return false;
    }

    private static int burialLevelOf(LivingEntity source) {
        // Only server players carry an equipped card, so any other source has burial level 0.
        if (!(source instanceof ServerPlayer player)) return 0;
        ItemStack card = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack).orElse(ItemStack.f_41583_);
        return ClassCardItem.getSkillLevel(card, "mage_neige.ensevelissement");
    }

    /**
     * Builds {@code stacks} chain links, each lower level lasting one decay period longer than
     * the level above it, so levels are lost one at a time after the top one runs out.
     */
    private static MobEffectInstance chillChain(int stacks) {
        int stackTicks = MageNeigeConfigLoader.getSnowStackTicks();
        int decayTicks = MageNeigeConfigLoader.getSnowDecayTicks();

        MobEffectInstance hidden = null;
        // The chain is built bottom-up: amplifier 0 first, then each higher level wraps the one
        // below it as its hidden effect. With stackTicks 100, decayTicks 40 and 3 stacks,
        // amplifier 2 lasts 100 ticks, 1 lasts 140 and 0 lasts 180.
        for (int s = 1; s < stacks; s++) {
            hidden = new MobEffectInstance(chill(), stackTicks + decayTicks * (stacks - s), s - 1,
                    false, true, true, hidden, Optional.empty());
        }
        return new MobEffectInstance(chill(), stackTicks, stacks - 1,
                false, true, true, hidden, Optional.empty());
    }

    // ------------------------------------------------------------------ burial

    /**
     * Buries the target: chill is consumed and the buried effect applies (amplifier 1 for
     * bosses, which are not held in place) and the snow visual takes over.
     */
    private static void bury(LivingEntity source, LivingEntity target, int burialLevel) {
        // Removing chill here does not trigger the burial burst, because the remove handler only
        // reacts to the buried effect.
        target.m_21195_(chill());

        boolean boss = CalnotiaRPGAPI.isBoss(target);
        int amplifier = boss ? 1 : 0;

        // If the buried effect is refused, only reset the gauge display.
        if (!target.m_147207_(new MobEffectInstance(buried(), MageNeigeConfigLoader.getBurialTicks(burialLevel),
                amplifier, false, true, true), source)) {
            visualOf(target).showStacks(0, MageNeigeConfigLoader.getSnowMaxStacks());
            return;
        }

        // The burier is recorded only after the effect was accepted. This way a refused burial
        // leaves no attribution behind for burst().
        BURIER.put(target, source);
        if (!boss) {
            if (target instanceof Mob mob) {
                // Non-boss mobs drop their current path and target so they stay in place under the
                // snow.
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
            }
            // Horizontal and upward motion are zeroed. Falling speed is kept so an airborne target
            // still lands.
            target.m_20334_(0, Math.min(0, target.m_20184_().f_82480_), 0);
        }
        visualOf(target).showBuried(boss);

        double y = target.m_20186_() + target.m_20206_() * 0.5;
        target.m_9236_().m_6263_(null, target.m_20185_(), y, target.m_20189_(),
                SoundEvents.f_12474_, SoundSource.HOSTILE, 1.0F, 0.7F);
        target.m_9236_().m_6263_(null, target.m_20185_(), y, target.m_20189_(),
                SoundEvents.f_144203_, SoundSource.HOSTILE, 1.0F, 0.8F);
    }

    /**
     * The map has weak keys, so an entry disappears once the target itself is gone. A visual that
     * was removed is respawned instead of reused.
     */
    private static SnowBurialEntity visualOf(LivingEntity target) {
        SnowBurialEntity visual = VISUALS.get(target);
        if (visual == null || visual.m_213877_()) {
            visual = SnowBurialEntity.spawn(target);
            VISUALS.put(target, visual);
        }
        return visual;
    }

    /** Bursts the snow visual and (when the buried effect actually ran out) deals the burst damage. */
    private static void burst(LivingEntity target, boolean dealDamage) {
        // The burier is removed before anything else. A second burst for the same target then
        // finds no source and deals no damage.
        LivingEntity source = BURIER.remove(target);
        SnowBurialEntity visual = VISUALS.get(target);
        if (visual != null && !visual.m_213877_()) {
            visual.startBurst();
        }
        if (target.m_9236_() instanceof ServerLevel level) {
            // Particle spread has a floor of 0.4. A width of 0.6 gives 0.36, which becomes 0.4. A
            // width of 1.4 gives 0.84.
            double w = Math.max(0.4, target.m_20205_() * 0.6);
            double h = target.m_20206_();
            double y = target.m_20186_() + h * 0.4;
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50127_.m_49966_()),
                    target.m_20185_(), y, target.m_20189_(), 40, w, h * 0.3, w, 0.2);
            level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), y, target.m_20189_(), 30, w, h * 0.3, w, 0.1);
            level.m_6263_(null, target.m_20185_(), y, target.m_20189_(),
                    SoundEvents.f_12474_, SoundSource.HOSTILE, 1.2F, 0.9F);
            level.m_6263_(null, target.m_20185_(), y, target.m_20189_(),
                    SoundEvents.f_144200_, SoundSource.HOSTILE, 1.0F, 0.7F);
        }

        // Damage needs both sides alive and in the same level. A dead or departed burier leaves
        // only the visual burst.
        if (dealDamage && source != null && source.m_6084_()
                && source.m_9236_() == target.m_9236_() && target.m_6084_()) {
            CalnotiaRPGAPI.dealSpellDamage(source, target, null,
                    MageNeigeConfigLoader.getBurstBaseDamage(),
                    MageNeigeConfigLoader.getBurstMagicRatioPercent(),
                    false, ELEMENT);
        }
    }

    // ------------------------------------------------------------------ query API

    /** Visible chill stacks (0 = none). */
    public static int getStacks(LivingEntity entity) {
        if (entity == null) return 0;
        MobEffectInstance chill = entity.m_21124_(chill());
        return chill != null ? chill.m_19564_() + 1 : 0;
    }

    public static boolean isBuried(LivingEntity entity) {
        return entity != null && entity.m_21023_(buried());
    }

    /**
     * True while the target is immobilised by snow: buried at amplifier 0 (bosses are buried
     * at amplifier 1 and are not held).
     */
    public static boolean isHeldUnderSnow(LivingEntity entity) {
        if (entity == null) return false;
        MobEffectInstance buried = entity.m_21124_(buried());
        // Only amplifier 0 holds the target. The amplifier 1 used for bosses returns false here.
        return buried != null && buried.m_19564_() < 1;
    }

    // ------------------------------------------------------------------ restrictions

    /** Immobilised entities cannot attack. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Cancelling at HIGH priority stops the damage before handlers at normal priority see it.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        if (!isHeldUnderSnow(attacker)) return;
        // Damage-over-time ticks still go through.
        if (AlterationEffectManager.isTickInProgress()) return;
        event.setCanceled(true);
    }

    /** Immobilised players cannot attack. */
    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        // This stops a held player's melee swing at the attack stage, before any damage event is
        // raised.
        if (isHeldUnderSnow(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Cancels horizontal and upward velocity from a jump while immobilised; downward velocity is kept. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isHeldUnderSnow(entity)) return;
        Vec3 motion = entity.m_20184_();
        entity.m_20334_(0, Math.min(0, motion.f_82480_), 0);
    }

    /** Knockback is denied while immobilised. */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (isHeldUnderSnow(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------ burial lifecycle

    /** Natural burial expiration: burst with damage. */
    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        MobEffectInstance instance = event.getEffectInstance();
        // Only the buried effect is handled here, so expiring chill links never trigger a burst.
        if (instance == null || instance.m_19544_() != buried()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        burst(event.getEntity(), true);
    }

    /** Burial removed before expiring: burst without damage. */
    @SubscribeEvent
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getEffect() != buried()) return;
        burst(entity, false);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a world, so they are cleared when the server stops.
        BURIER.clear();
        VISUALS.clear();
    }

}

package com.calnotia.aylelrpgleveling.classes.skill.mage_eau;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.MageEauConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.MageEauSkillTierTable;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientMageEauDefensiveWaveEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Vague defensive (eau) — when the mage is hit by a melee attack off cooldown,
 * they release a pushing wave on the next server tick.
 *
 * <p><b>Trigger:</b> This skill is a pure {@link com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill}.
 * The wave fires automatically whenever a qualifying hit is received.
 *
 * <p><b>Delayed release:</b> When a hit is detected in {@link LivingDamageEvent}, the player is
 * added to a pending-release list. On the next server tick, the wave releases.
 *
 * <p>Damage uses the {@code magic%} API. The knockback pushes targets away from the mage with
 * strength {@link MageEauConfigLoader#getWaveKnockbackStrength()}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class MageEauVagueDefensiveSkill implements IPassiveSkill {

    /**
     * Shared instance. The handlers are static and keep their queue in a static field, so every
     * instance shares one queue.
     */
    public static final MageEauVagueDefensiveSkill INSTANCE = new MageEauVagueDefensiveSkill();

    public static final String ID         = "mage_eau.vague_defensive";
    private static final String NAME      = "skill.aylelrpgleveling.mage_eau.vague_defensive.name";
    private static final String ELEMENT   = "eau";

    /** Players awaiting wave release on the next server tick. */
    private static final List<ServerPlayer> PENDING_WAVES = new ArrayList<>();

    // ── IPassiveSkill implementation ──────────────────────────────────────────

    @Override public String getId()      { return ID; }
    @Override public String getNameKey() { return NAME; }

    @Override
    public int getRequiredTier() {
        return MageEauSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return MageEauSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    // ── Hit detection ─────────────────────────────────────────────────────────

    /**
     * Detects melee hits on the mage and queues a wave release for the next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only server-side players can queue a wave. Other entities and client copies are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // At LOWEST priority the amount seen is what earlier handlers left. A cancelled hit, or
        // one reduced to zero, never queues a wave.
        if (event.isCanceled() || event.getAmount() <= 0) return;

        // Must be a melee hit on the mage (not a spell, not environmental)
        if (!isMeleeHit(event.getSource(), player)) return;

        // Check the skill is active and the wave is off cooldown
        ItemStack card = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack)
                .orElse(ItemStack.f_41583_);
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        // Level 0 or below means the equipped card does not grant this skill.
        if (skillLevel <= 0) return;

        // Queue the delayed wave release (if not already queued)
        if (SkillCooldownManager.isReady(player, ID) && !PENDING_WAVES.contains(player)) {
            PENDING_WAVES.add(player);
        }
    }

    /**
     * Returns {@code true} for a plain melee hit on {@code victim} —
     * excludes spells, projectiles and environmental damage.
     */
    private static boolean isMeleeHit(DamageSource source, ServerPlayer victim) {
        Entity attacker = source.m_7639_();
        // A null attacker also fails this check, so attackerless damage is rejected.
        if (!(attacker instanceof LivingEntity)) return false;
        if (attacker == victim) return false;

        // Both entity accessors of the source must return the same attacker. Otherwise the hit is
        // not counted as melee.
        if (source.m_7640_() != attacker) return false;

        // Only these three damage types qualify. Any other type stops here.
        if (!source.m_276093_(DamageTypes.f_268566_)
                && !source.m_276093_(DamageTypes.f_268464_)
                && !source.m_276093_(DamageTypes.f_268511_)) {
            return false;
        }

        // Hits the combat handler marks as spells are rejected, even when their type passed above.
        if (RPGCombatHandler.isSpellHit(source)) return false;

        return true;
    }

    // ── Delayed release on next server tick ────────────────────────────────────

    /**
     * Processes all pending wave releases on the next server tick so the wave
     * fires close to the hit but never during the damage-resolution loop.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Running only in the END phase makes the release happen once per tick.
        if (event.phase != TickEvent.Phase.END || PENDING_WAVES.isEmpty()) return;

        // Snapshot the list and clear before iterating to avoid concurrent modification
        ServerPlayer[] pending = PENDING_WAVES.toArray(new ServerPlayer[0]);
        // A hit that lands while waves are released is queued for the next tick. There the
        // cooldown started below rejects it.
        PENDING_WAVES.clear();

        for (ServerPlayer mage : pending) {
            releaseWave(mage);
        }
    }

    /**
     * Releases a single pushing wave around {@code mage}.
     */
    private static void releaseWave(ServerPlayer mage) {
        // These checks repeat because a tick has passed since queueing. Any failure drops the wave
        // without starting the cooldown.
        if (mage.m_213877_() || !mage.m_6084_() || mage.m_5833_()) return;

        ItemStack card = mage.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack)
                .orElse(ItemStack.f_41583_);
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        // The equipped card may have changed since the hit was queued.
        if (skillLevel <= 0) return;

        // Cooldown gate
        if (!SkillCooldownManager.isReady(mage, ID)) return;
        // The cooldown starts before any damage is dealt. Hits caused by the wave itself therefore
        // cannot queue a second wave. Its length depends on skill level.
        SkillCooldownManager.start(mage, ID, MageEauConfigLoader.getWaveCooldownTicks(skillLevel));

        ServerLevel level   = mage.m_284548_();
        double radius       = MageEauConfigLoader.getWaveRadiusBlocks();
        double baseDamage   = MageEauConfigLoader.getWaveBaseDamage();
        double magicRatio   = MageEauConfigLoader.getWaveMagicRatioPercent();
        double knockback    = MageEauConfigLoader.getWaveKnockbackStrength();

        double cx = mage.m_20185_();
        double cy = mage.m_20186_();
        double cz = mage.m_20189_();

        // The box is padded by one block horizontally and spans 1 below to 2.5 above the mage.
        // canBeHit applies the exact circle. With radius 4 the box is 10 × 3.5 × 10.
        AABB area = new AABB(
                cx - radius - 1, cy - 1, cz - radius - 1,
                cx + radius + 1, cy + 2.5, cz + radius + 1);

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                t -> canBeHit(mage, t, cx, cz, radius));

        for (LivingEntity target : targets) {
            // magicRatio is passed as the magic% value. Knockback follows only a landed hit on a
            // target that is still alive.
            boolean hit = CalnotiaRPGAPI.dealSpellDamage(mage, target, null, baseDamage, magicRatio, false, ELEMENT);
            if (hit && knockback > 0 && target.m_6084_()) {
                pushAway(mage, target, knockback);
            }
        }

        // Visual effect — synced to tracking clients
        playEffect(mage, level, radius);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static boolean canBeHit(ServerPlayer mage, LivingEntity target,
                                     double cx, double cz, double radius) {
        if (target == mage || !target.m_6084_() || target.m_5833_()) return false;
        if (target instanceof ArmorStand) return false;

        double tdx = target.m_20185_() - cx;
        double tdz = target.m_20189_() - cz;
        // The radius is widened by half of target.m_20205_(). With 0.6 and radius 4, targets up to
        // 4.3 blocks away pass. Only horizontal distance counts; the box bounds height.
        double effectiveRadius = radius + target.m_20205_() * 0.5;
        // Squared distances are compared, so no square root is needed.
        if (tdx * tdx + tdz * tdz > effectiveRadius * effectiveRadius) return false;

        UUID mageId = mage.m_20148_();
        // Entities owned by the mage and the mage's summons are never hit, even when not allies.
        if (target instanceof OwnableEntity ownable && mageId.equals(ownable.m_21805_())) return false;
        if (mageId.equals(CalnotiaRPGAPI.getSummonerUuid(target))) return false;
        return !CalnotiaRPGAPI.areAllies(mage, target);
    }

    private static void pushAway(ServerPlayer mage, LivingEntity target, double strength) {
        // The offset runs from target to mage. The fallback below negates the look vector to keep
        // the same convention.
        double dx = mage.m_20185_() - target.m_20185_();
        double dz = mage.m_20189_() - target.m_20189_();

        // Target on top of the mage: push along the mage's look direction instead
        if (dx * dx + dz * dz < 0.0001) {
            Vec3 look = mage.m_20154_();
            dx = -look.f_82479_;
            dz = -look.f_82481_;
        }

        target.m_147240_(strength, dx, dz);
        target.f_19864_ = true;
    }

    private static void playEffect(ServerPlayer mage, ServerLevel level, double radius) {
        level.m_6263_(null, mage.m_20185_(), mage.m_20186_(), mage.m_20189_(),
                SoundEvents.f_12278_, SoundSource.PLAYERS, 1f, 0.9f);
        level.m_6263_(null, mage.m_20185_(), mage.m_20186_(), mage.m_20189_(),
                SoundEvents.f_11778_, SoundSource.PLAYERS, 1f, 0.7f);

        // The mage and every client tracking the mage receive the effect. The radius is narrowed
        // to float for the packet.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> mage),
                new PacketServerToClientMageEauDefensiveWaveEffect(
                        mage.m_20185_(), mage.m_20186_(), mage.m_20189_(), (float) radius));
    }

    // ── Description ───────────────────────────────────────────────────────────

    /**
     * Dynamic description for the menu and card. The cooldown is resolved from the
     * skill's computed level ({@code skill.aylelrpgleveling.mage_eau.vague_defensive.desc}).
     */
    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData playerData) {
        // Cooldown is shown in seconds, ticks / 20; for example 300 ticks becomes 15.0.
        int skillLevel = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.mage_eau.vague_defensive.desc",
                MageEauFaveurDesFlotsSkill.format(MageEauConfigLoader.getWaveRadiusBlocks()),
                MageEauFaveurDesFlotsSkill.format(MageEauConfigLoader.getWaveBaseDamage()),
                MageEauFaveurDesFlotsSkill.format(MageEauConfigLoader.getWaveMagicRatioPercent()),
                MageEauFaveurDesFlotsSkill.format(MageEauConfigLoader.getWaveCooldownTicks(skillLevel) / 20.0)));
    }

    // ── Trigger (no-op — driven by LivingDamageEvent above) ───────────────────

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // Effect driven by LivingDamageEvent.
    }
}

package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales environmental damage as a percentage of max health per second.
 * <ul>
 *   <li>Lava</li>
 *   <li>Drowning</li>
 *   <li>Freezing</li>
 *   <li>Fall damage (optional): proportional to max health</li>
 * </ul>
 * Bosses are exempt. The scaled amount only replaces the vanilla amount if it is higher.
 * Attacker-based freezing is not scaled by this handler.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class EnvironmentalDamageScaledToMaxHealthHandler {

    /**
     * Assumed hit counts per second for environmental damage.
     * Used to convert the configured “%/s” into a per-hit amount.
     */
    private static final double LAVA_HITS_PER_SECOND    = 2.0;
    private static final double DROWNING_HITS_PER_SECOND = 1.0;
    private static final double FREEZE_HITS_PER_SECOND   = 0.5;

    // Vanilla player max health used as the reference for fall-damage scaling.
    private static final double VANILLA_PLAYER_MAX_HEALTH = 20.0;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();

        // The checks are mutually exclusive and tested in the order lava, drowning, fall, freeze.
        // A source matching several types takes only the first branch.
        boolean isLava        = source.m_276093_(DamageTypes.f_268546_);
        boolean isDrowning    = !isLava && source.m_276093_(DamageTypes.f_268722_);
        boolean isFall        = !isLava && !isDrowning && source.m_276093_(DamageTypes.f_268671_);
        // Direct environmental freeze only — damage with an attacker is excluded
        boolean isFreeze      = !isLava && !isDrowning && !isFall
                && source.m_276093_(DamageTypes.f_268444_) && source.m_7639_() == null;

        if (!isLava && !isDrowning && !isFall && !isFreeze) return;

        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        // Bosses are fully exempt from environmental scaling.
        if (!(target instanceof Player)
                && MobScalingConfigLoader.isBoss(MobLevelOnSpawnHandler.getEntityId(target))) {
            return;
        }

        double maxHealth = target.m_21233_();
        double vanillaAmount = event.getAmount();
        double scaled;

        if (isLava) {
            double pct = StatsConfigLoader.getLavaMaxHealthPercentPerSecond();
            // The percentage is spread over the assumed hits per second. For example, max health
            // 40 and 5 %/s give 40 * 5 / 100 / 2 = 1.0 per lava hit, which is 2.0 per second.
            scaled = maxHealth * pct / 100.0 / LAVA_HITS_PER_SECOND;
        } else if (isDrowning) {
            double pct = StatsConfigLoader.getDrowningMaxHealthPercentPerSecond();
            scaled = maxHealth * pct / 100.0 / DROWNING_HITS_PER_SECOND;
        } else if (isFreeze) {
            double pct = StatsConfigLoader.getFreezeMaxHealthPercentPerSecond();
            // With 0.5 hits per second, each freeze hit carries two seconds' worth. For example,
            // max health 40 and 5 %/s give 4.0 per hit.
            scaled = maxHealth * pct / 100.0 / FREEZE_HITS_PER_SECOND;
        } else {
            // Fall damage: config-gated. Scale the vanilla hit (which already scales with distance)
            // proportionally to max health relative to the vanilla player max health.
            if (!StatsConfigLoader.isFallDamageScaledToMaxHealth()) return;
            // For example, a vanilla hit of 6 on an entity with max health 60 becomes 6 * 60 / 20
            // = 18. At max health 20 or less, the result is never above vanilla, so nothing
            // changes.
            scaled = vanillaAmount * maxHealth / VANILLA_PLAYER_MAX_HEALTH;
        }

        // Only write if we are increasing the damage — never reduce what vanilla already calculated.
        if (scaled > vanillaAmount) {
            // A configured percentage of 0 gives a scaled amount of 0, which never replaces the
            // vanilla amount.
            event.setAmount((float) scaled);
        }
    }

    // Pure static utility — no instances.
    private EnvironmentalDamageScaledToMaxHealthHandler() {}
}

/*
 * Grants a temporary parry effect when another living attacker lands a hit that leaves the player
 * alive but below a health threshold. onLivingDamage runs at lowest priority and applies several
 * gates in order. The hit must be non-lethal and drop health below the threshold. The source must
 * be a living entity other than the player, and no parry effect may already be active. The card
 * must carry the skill and the cooldown must be ready. When every gate passes, it starts the
 * cooldown and applies SURVIVAL_PARRY for a level-based duration, then plays sound and particles.
 * tryDeflect is called from elsewhere during the effect: it rolls the deflect chance, shows
 * feedback and returns whether the attack was deflected. The package-private format and duration
 * helpers are shared with the banner skill.
 */
package com.calnotia.aylelrpgleveling.classes.skill.chevalier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.ChevalierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.ChevalierSkillTierTable;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Chevalier Passive — Parade de Survie.
 *
 * When a hit from another living attacker leaves the player alive but below
 * threshold * maxHP, the damage is still applied, then the player briefly gains
 * the survival parry effect. While that effect lasts, incoming attacks have a
 * chance to be deflected.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class ChevalierParadeDeSurvieSkill implements IPassiveSkill {

    public static final ChevalierParadeDeSurvieSkill INSTANCE = new ChevalierParadeDeSurvieSkill();
    public static final String ID = "chevalier.parade_de_survie";

    private static final String NAME = "skill.aylelrpgleveling.chevalier.parade_de_survie.name";
    /**
     * Dust colour RGB (0.45, 0.65, 1.0) at particle scale 1.3.
     */
    private static final DustParticleOptions STEEL_BLUE =
            new DustParticleOptions(new Vector3f(0.45f, 0.65f, 1.0f), 1.3f);
    /**
     * The ring has 28 evenly spaced points at radius 1.3 blocks around the player.
     */
    private static final int RING_POINTS = 28;
    private static final double RING_RADIUS = 1.3;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return ChevalierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) {
        return ChevalierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    /**
     * Lowest priority means the amount seen here already includes changes made by other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;

        float incomingDamage = event.getAmount();
        // The negated comparison also rejects NaN, not just zero and negative damage.
        if (!(incomingDamage > 0.0f)) return;

        // Example: max health 20 and a threshold of 30% give 6. At 10 health, a 5-damage hit
        // leaves 5 and triggers. A 10-damage hit is lethal, and a 3-damage hit leaves 7; neither
        // triggers.
        float healthAfterHit = player.m_21223_() - incomingDamage;
        if (healthAfterHit <= 0.0f) return; // lethal hits don't trigger the parade
        double threshold = player.m_21233_() * ChevalierConfigLoader.getParadeHealthThresholdPercent() / 100.0;
        if (healthAfterHit >= threshold) return;

        if (!(event.getSource().m_7639_() instanceof LivingEntity)) return;
        LivingEntity attacker = (LivingEntity) event.getSource().m_7639_();
        // Self-inflicted damage never triggers the parry.
        if (attacker == player) return;
        // An active parry blocks retriggering, so its timer and the cooldown are not restarted.
        if (player.m_21023_(ModMobEffects.SURVIVAL_PARRY.get())) return;

        // With no capability, the empty stack is used for the skill lookup.
        ItemStack card = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack)
                .orElse(ItemStack.f_41583_);
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        if (skillLevel <= 0) return;

        if (!SkillCooldownManager.isReady(player, ID)) return;

        // The cooldown starts only after every gate above has passed.
        SkillCooldownManager.start(player, ID, ChevalierConfigLoader.getParadeCooldownTicks());
        // The duration comes from skill level, with amplifier 0 and flags false, true, true.
        player.m_7292_(new MobEffectInstance(ModMobEffects.SURVIVAL_PARRY.get(),
                ChevalierConfigLoader.getParadeDurationTicks(skillLevel), 0, false, true, true));

        player.m_5661_(Component.m_237115_("message.aylelrpgleveling.chevalier.parade_de_survie")
                .m_130940_(ChatFormatting.BLUE), true);

        playTriggerEffect(player);
    }

    /**
     * Plays two sounds and draws a ring of steel-blue dust at the player's feet, plus two rising
     * particle bursts.
     */
    private static void playTriggerEffect(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();
        sl.m_6263_(null, px, py, pz,
                SoundEvents.f_11679_, SoundSource.PLAYERS, 1.2f, 0.8f);
        sl.m_6263_(null, px, py, pz,
                SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7f, 1.5f);
        for (int i = 0; i < RING_POINTS; i++) {
            // Each point sits i/28 of a full turn around; for i = 7 that is a quarter turn, about
            // 1.571 radians.
            float angle = 6.2831855f * i / RING_POINTS;
            sl.m_8767_(STEEL_BLUE,
                    px + Mth.m_14089_(angle) * RING_RADIUS,
                    py + 0.15,
                    pz + Mth.m_14031_(angle) * RING_RADIUS,
                    1, 0, 0, 0, 0);
        }
        // Burst of 24 particles one block up with spread (0.35, 0.8, 0.35), then 10 more at 0.6
        // blocks.
        sl.m_8767_(ParticleTypes.f_175830_, px, py + 1.0, pz, 24, 0.35, 0.8, 0.35, 0.05);
        sl.m_8767_(ParticleTypes.f_123810_, px, py + 0.6, pz, 10, 0.3, 0.5, 0.3, 0.03);
    }

    /** Rolls the deflect chance while the survival parry effect is active. */
    public static boolean tryDeflect(LivingEntity target) {
        // Only server players holding the effect can deflect.
        if (!(target instanceof ServerPlayer player)) return false;
        if (!player.m_21023_(ModMobEffects.SURVIVAL_PARRY.get())) return false;
        // The percent becomes a fraction: a chance of 40 deflects when the random value in [0, 1)
        // is below 0.4.
        double chance = ChevalierConfigLoader.getParadeDeflectChancePercent() / 100.0;
        if (ThreadLocalRandom.current().nextDouble() >= chance) return false;

        // Feedback goes above the player using packet code 9.
        PacketServerToClientCombatFloatingText.sendAbove(player, (byte) 9);
        if (player.m_9236_() instanceof ServerLevel sl) {
            double px = player.m_20185_();
            // Sound and sparks sit at 65% of the player's height.
            double py = player.m_20186_() + player.m_20206_() * 0.65;
            double pz = player.m_20189_();
            sl.m_6263_(null, px, py, pz,
                    SoundEvents.f_11669_, SoundSource.PLAYERS, 0.35f, 1.9f);
            sl.m_8767_(ParticleTypes.f_123797_, px, py, pz, 12, 0.3, 0.3, 0.3, 0.25);
            sl.m_8767_(ParticleTypes.f_175830_, px, py, pz, 8, 0.25, 0.25, 0.25, 0.1);
        }
        // The caller decides what a deflection does to the attack.
        return true;
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // The level is floored at 1 so the description always shows a duration.
        int skillLevel = Math.max(1, getSkillLevel(cardTier));
        return List.of(Component.m_237110_("skill.aylelrpgleveling.chevalier.parade_de_survie.desc",
                format(ChevalierConfigLoader.getParadeHealthThresholdPercent()),
                format(ChevalierConfigLoader.getParadeDurationTicks(skillLevel) / 20.0),
                format(ChevalierConfigLoader.getParadeDeflectChancePercent()),
                duration(ChevalierConfigLoader.getParadeCooldownTicks())));
    }

    /**
     * Ticks are truncated to whole seconds, and negatives clamp to 0. Exact minutes use the
     * minutes key: 1200 ticks gives 1 minute, while 1300 ticks gives 65 seconds and 1800 ticks
     * gives 90 seconds.
     */
    static Component duration(int ticks) {
        int seconds = Math.max(0, ticks / 20);
        if (seconds >= 60 && seconds % 60 == 0) {
            return Component.m_237110_(
                    "skill.aylelrpgleveling.chevalier.minutes", seconds / 60);
        }
        return Component.m_237110_(
                "skill.aylelrpgleveling.chevalier.seconds", seconds);
    }

    /**
     * Shows at most two decimals and drops trailing zeros: 1.5 becomes "1.5" and 10.0 becomes
     * "10". A new DecimalFormat is built on each call.
     */
    static String format(double value) {
        return new DecimalFormat("0.##").format(value);
    }

    /**
     * onEvent is empty; the skill acts through onLivingDamage and tryDeflect.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int tier) {}
}

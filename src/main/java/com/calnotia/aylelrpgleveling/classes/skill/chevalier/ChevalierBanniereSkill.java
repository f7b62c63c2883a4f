/*
 * Rolls a chance to plant a knight's banner and uses active banners to shrink damage from living
 * attackers. tryRaiseBanner reads the skill level from the player's equipped card and checks the
 * cooldown. It then rolls against the configured proc chance. On success it starts the cooldown,
 * plants a ChevalierBannerEntity, gives the player a matching timed effect and shows a message.
 * onLivingHurt asks ChevalierBannerEntity how much reduction applies to the attacker and scales
 * the hit. The description reuses the number and time formatters from
 * ChevalierParadeDeSurvieSkill.
 */
package com.calnotia.aylelrpgleveling.classes.skill.chevalier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.ChevalierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.ChevalierSkillTierTable;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.entity.ChevalierBannerEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chevalier Passive — Bannière du Champ.
 *
 * When triggered, rolls to plant a
 * {@link com.calnotia.aylelrpgleveling.entity.ChevalierBannerEntity} at the player.
 * Active banners reduce incoming damage from living attackers they apply to.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class ChevalierBanniereSkill implements IPassiveSkill {

    /**
     * The class has no instance fields, so this single instance serves every player.
     */
    public static final ChevalierBanniereSkill INSTANCE = new ChevalierBanniereSkill();
    /**
     * Keys the tier table, the card's skill lookup and the cooldown manager.
     */
    public static final String ID = "chevalier.banniere";

    private static final String NAME = "skill.aylelrpgleveling.chevalier.banniere.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return ChevalierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) {
        return ChevalierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    /**
     * Rolls to plant a banner if the equipped card has this skill and it is off cooldown.
     */
    public static void tryRaiseBanner(ServerPlayer player) {
        // Falls back to level 0 when the player has no RPG data capability.
        int skillLevel = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(d -> ClassCardItem.getSkillLevel(d.getEquippedCardStack(), ID))
                .orElse(0);
        if (skillLevel <= 0) return;

        // The cooldown starts only after a successful roll, so a failed roll leaves the skill
        // ready for the next attempt.
        if (!SkillCooldownManager.isReady(player, ID)) return;

        // The roll lies in [0, 100) and procs only below the chance. With a chance of 25, a roll
        // of 24.9 procs and 25.0 does not. A chance of 0 never procs and 100 always does.
        double roll = ThreadLocalRandom.current().nextDouble() * 100.0;
        if (roll >= ChevalierConfigLoader.getBannerProcChancePercent()) return;

        // The duration is read once so the banner entity and the player's effect last the same
        // number of ticks.
        int duration = ChevalierConfigLoader.getBannerDurationTicks();
        SkillCooldownManager.start(player, ID, ChevalierConfigLoader.getBannerCooldownTicks());

        // The reduction scales with skill level, while the radius comes from config and is
        // narrowed to float.
        ChevalierBannerEntity.plant(
                player,
                ChevalierConfigLoader.getBannerDamageReductionPercent(skillLevel),
                (float) ChevalierConfigLoader.getBannerRadiusBlocks(),
                duration);
        // The banner effect has amplifier 0, and its three flags are false, false, true.
        player.m_7292_(new MobEffectInstance(ModMobEffects.CHEVALIER_BANNER.get(), duration, 0,
                false, false, true));

        player.m_5661_(Component.m_237115_("message.aylelrpgleveling.chevalier.banniere")
                .m_130940_(ChatFormatting.BLUE), true);
    }

    /**
     * Scales damage down by the reduction active banners apply against the living attacker.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        // A cheap static check skips all work while no banner exists.
        if (!ChevalierBannerEntity.anyActive()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;

        // Only living attackers are affected; sources with no entity or a non-living one pass
        // unchanged.
        Entity directSource = event.getSource().m_7639_();
        if (!(directSource instanceof LivingEntity attacker)) return;

        double blockedPercent = ChevalierBannerEntity.damageReductionPercentAgainst(attacker);
        if (blockedPercent <= 0.0) return;

        // The multiplier is clamped at zero. For 10 damage, 30% gives 7, and 150% gives max(0,
        // -0.5) = 0, so damage never goes negative.
        event.setAmount((float) (event.getAmount() * Math.max(0.0, 1.0 - blockedPercent / 100.0)));
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // The level is floored at 1, so a tier that has not unlocked the skill still shows level-1
        // reduction.
        int skillLevel = Math.max(1, getSkillLevel(cardTier));
        // Placeholders in order: chance, duration in seconds (200 ticks shows "10"), radius,
        // reduction and cooldown text.
        return List.of(Component.m_237110_("skill.aylelrpgleveling.chevalier.banniere.desc",
                ChevalierParadeDeSurvieSkill.format(ChevalierConfigLoader.getBannerProcChancePercent()),
                ChevalierParadeDeSurvieSkill.format(ChevalierConfigLoader.getBannerDurationTicks() / 20.0),
                ChevalierParadeDeSurvieSkill.format(ChevalierConfigLoader.getBannerRadiusBlocks()),
                ChevalierParadeDeSurvieSkill.format(ChevalierConfigLoader.getBannerDamageReductionPercent(skillLevel)),
                ChevalierParadeDeSurvieSkill.duration(ChevalierConfigLoader.getBannerCooldownTicks())));
    }

    // Passive-TRIGGER stubs
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    /**
     * This does nothing; the skill acts only through tryRaiseBanner and onLivingHurt.
     */
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int tier) {}
}

package com.calnotia.aylelrpgleveling.classes.skill.chevalier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.ChevalierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.ChevalierSkillTierTable;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/**
 * Frappe — {@code chevalier.frappe}.
 *
 * <p>Ajoute aux dégâts de l'attaque un pourcentage des PV <b>max</b> du joueur.
 * Le pourcentage dépend du niveau de compétence et est lu dans la config Chevalier.
 *
 * <p>Chaque déclenchement démarre une cooldown (durée lue dans la config).
 * Quand elle n'est pas prête, le coup ne reçoit pas de bonus.
 */
public class ChevalierFrappeSkill implements IPassiveSkill {

    public static final ChevalierFrappeSkill INSTANCE = new ChevalierFrappeSkill();
    public static final String ID = "chevalier.frappe";
    private static final String NAME = "skill.aylelrpgleveling.chevalier.frappe.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return ChevalierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return ChevalierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Pourcentage de PV max ajouté — lu dans la config Chevalier. */
    public static double getMaxHealthPercent(int skillLevel) {
        return ChevalierConfigLoader.getFrappeMaxHealthPercent(skillLevel);
    }

    /**
     * Si la compétence Frappe est prête (cooldown écoulée pour ce joueur),
     * démarre la cooldown et renvoie le bonus de dégâts ; sinon 0
     * (le coup de base n'est pas augmenté et la cooldown n'est pas entamée).
     *
     * @param player         joueur attaquant
     * @param target         cible touchée par le coup
     */
    public static double tryFrappe(Player player, LivingEntity target) {
        // A missing player or target gives no bonus and starts no cooldown.
        if (player == null || target == null) return 0.0;
        int skillLevel = player
                .getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> ClassCardItem.getSkillLevel(data.getEquippedCardStack(), ID))
                .orElse(0);
        // With no card equipped, or a card without this skill, the level is 0, so there is no
        // bonus and no cooldown.
        if (skillLevel <= 0) return 0.0;
        // The cooldown is checked before any computation. A hit while the cooldown is running gets
        // no bonus and does not restart the cooldown.
        if (!SkillCooldownManager.isReady(player, ID)) return 0.0;
        double percent = getMaxHealthPercent(skillLevel);
        if (percent <= 0.0) return 0.0;
        // The percent is in percent units, not a fraction. For example, 20 max health at 10
        // percent gives 20 * 10 / 100 = 2.0 extra damage.
        double bonus = player.m_21233_() * percent / 100.0;
        if (bonus <= 0.0) return 0.0;
        // The cooldown starts only once a positive bonus is certain. A config percent of 0
        // therefore never uses up the cooldown.
        SkillCooldownManager.start(player, ID, ChevalierConfigLoader.getFrappeCooldownTicks());
        playFeedback(player, target);
        return bonus;
    }

    /** Son et particules au point d'impact (son, volume et hauteur lus dans la config). */
    private static void playFeedback(Player player, LivingEntity target) {
        // Off a server level, no sound or particles are played, but the cooldown has already
        // started and the bonus is still returned.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Son de frappe.
        ResourceLocation soundId =
                ResourceLocation.m_135820_(ChevalierConfigLoader.getFrappeSound());
        // If the configured sound id does not resolve to a registered sound, only the sound is
        // skipped and the particles still play.
        if (soundId != null) {
            SoundEvent sound = BuiltInRegistries.f_256894_.m_7745_(soundId);
            if (sound != null) {
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), sound,
                        SoundSource.PLAYERS,
                        (float) ChevalierConfigLoader.getFrappeSoundVolume(),
                        (float) ChevalierConfigLoader.getFrappeSoundPitch());
            }
        }
        // Particules au centre de la cible.
        double cx = target.m_20185_();
        // Half the target's height puts the particles at the middle of its body rather than at its
        // feet.
        double cy = target.m_20186_() + target.m_20206_() * 0.5;
        double cz = target.m_20189_();
        level.m_8767_(ParticleTypes.f_123813_,
                cx, cy, cz, 3, 0.4, 0.4, 0.4, 0.0);
        level.m_8767_(ParticleTypes.f_123797_,
                cx, cy, cz, 40, 0.6, 0.6, 0.6, 0.35);
        level.m_8767_(ParticleTypes.f_123808_,
                cx, cy, cz, 15, 0.5, 0.5, 0.5, 0.2);
    }

    @Override
    public List<Component> getDescription(
            int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        // Rounded for display only. A config value of 12.5 shows as 13, while the hit uses 12.5.
        int percent = (int) Math.round(getMaxHealthPercent(skillLevel));
        // Integer division truncates. 30 ticks shows as 1 second, and anything under 20 ticks
        // shows as 0.
        int cooldownSec = ChevalierConfigLoader.getFrappeCooldownTicks() / 20;
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.chevalier.frappe.desc", percent, cooldownSec));
    }

    /**
     * Not triggered by an event, so onEvent does nothing. The bonus comes only through tryFrappe.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}

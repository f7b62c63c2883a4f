package com.calnotia.aylelrpgleveling.classes.skill.chevalier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.ChevalierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.ChevalierSkillTierTable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Maîtrise des doubles armes — {@code chevalier.maitrise_doubles_armes}.
 *
 * <p>Pourcentage de bonus de dégâts selon le niveau de compétence,
 * lu dans la config Chevalier.
 */
public class ChevalierMaitriseDoublesArmesSkill implements IPassiveSkill {

    /**
     * This is a single shared instance, and it holds no per-player state.
     */
    public static final ChevalierMaitriseDoublesArmesSkill INSTANCE = new ChevalierMaitriseDoublesArmesSkill();
    public static final String ID = "chevalier.maitrise_doubles_armes";
    private static final String NAME = "skill.aylelrpgleveling.chevalier.maitrise_doubles_armes.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return ChevalierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return ChevalierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /**
     * Bonus de dégâts (en %) pour ce niveau de compétence. Lu dans la config Chevalier.
     */
    public static double getBonusPercent(int skillLevel) {
        // The value is in percent units, not a fraction. The config decides the range, so a level
        // without a configured value gives whatever the loader returns.
        return ChevalierConfigLoader
                .getDualWieldBonusPercent(skillLevel);
    }

    @Override
    public List<Component> getDescription(
            int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        // Rounded to a whole number for the description only. A config value of 7.5 shows as 8,
        // while callers of getBonusPercent get 7.5.
        int percent = (int) Math.round(getBonusPercent(skillLevel));
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.chevalier.maitrise_doubles_armes.desc", percent));
    }

    // Pas déclenchée par un événement : onEvent ne fait rien.
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}

/*
 * Gives the Guerrier damage-reduction value for a skill level, read from the Guerrier config, both
 * as a percent and as a fraction, and builds the tooltip text from it. The card tier becomes a
 * skill level through the Guerrier tier table before the config is queried. Since onEvent has an
 * empty body, no event handling runs here.
 */
package com.calnotia.aylelrpgleveling.classes.skill.guerrier;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.GuerrierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.GuerrierSkillTierTable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Endurance guerrière — {@code guerrier.endurance_guerriere}.
 *
 * <p>Pourcentage de réduction de dégâts selon le niveau de compétence,
 * lu dans la config Guerrier.
 */
public class GuerrierEnduranceGuerriereSkill implements IPassiveSkill {

    public static final GuerrierEnduranceGuerriereSkill INSTANCE = new GuerrierEnduranceGuerriereSkill();
    public static final String ID = "guerrier.endurance_guerriere";
    private static final String NAME = "skill.aylelrpgleveling.guerrier.endurance_guerriere.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return GuerrierSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return GuerrierSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Réduction en pourcentage — lue dans la config Guerrier. */
    public static double getReductionPercent(int skillLevel) {
        return GuerrierConfigLoader.getEnduranceReductionPercent(skillLevel);
    }

    /** Réduction en fraction (pourcentage / 100). */
    public static float getReduction(int skillLevel) {
        // The division happens in double before narrowing to float, so a config value of 15 gives
        // 0.15f, and 100 gives 1.0f.
        return (float) (getReductionPercent(skillLevel) / 100.0);
    }

    @Override
    public List<Component> getDescription(
            int cardTier, PlayerRPGData data) {
        double percent = getReductionPercent(getSkillLevel(cardTier));
        // The cast to long is reached only when the value is whole, so 20.0 shows as "20" while
        // 7.5 shows as "7.5". This matches the whirlwind tooltip's format, including the
        // locale-dependent decimal separator.
        String shown = (percent == Math.rint(percent)) ? String.valueOf((long) percent) : String.format("%.1f", percent);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.guerrier.endurance_guerriere.desc", shown));
    }

    /**
     * As in the other passive skills, the generic Event class pairs with a handler that does
     * nothing.
     */
    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}

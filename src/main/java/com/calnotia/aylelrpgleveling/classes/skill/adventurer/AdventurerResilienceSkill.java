/*
 * Passive adventurer skill whose unlock tier and level per card tier come from the adventurer tier
 * table, while its exhaustion multiplier for a level comes from the adventurer config. The
 * description turns that multiplier into an "N times slower" figure. onEvent is empty, so the
 * static getExhaustionMultiplier is the way to obtain the value.
 */
package com.calnotia.aylelrpgleveling.classes.skill.adventurer;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.AdventurerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.AdventurerSkillTierTable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Réduction de l'exhaustion selon skillLevel. */
public class AdventurerResilienceSkill implements IPassiveSkill {

    /**
     * Single shared instance; the class keeps no per-player state, so one object serves everyone.
     */
    public static final AdventurerResilienceSkill INSTANCE = new AdventurerResilienceSkill();
    public static final String ID = "adventurer.resilience";
    private static final String NAME = "skill.aylelrpgleveling.adventurer.resilience.name";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return NAME;
    }

    @Override
    public int getRequiredTier() {
        return AdventurerSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return AdventurerSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    /** Multiplicateur d'exhaustion (ex. 0.8 = -20 %). */
    public static float getExhaustionMultiplier(int skillLevel) {
        // The config value is narrowed to float by the cast.
        return (float) AdventurerConfigLoader.getResilienceExhaustionMultiplier(skillLevel);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        float multiplier = getExhaustionMultiplier(skillLevel);
        // Shows the inverse of the multiplier: 0.8 gives 1 / 0.8 = 1.25, printed as "1.25". A zero
        // or negative multiplier falls back to "1.00", which avoids dividing by zero.
        String timesSlower = multiplier > 0 ? String.format("%.2f", 1f / multiplier) : "1.00";
        return List.of(Component.m_237110_("skill.aylelrpgleveling.adventurer.resilience.desc", timesSlower));
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        // The base Event type is returned, so no specific event class is named.
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // L'exhaustion n'est pas appliquée ici ; ce skill sert au binding et à l'affichage du desc.
    }
}

/*
 * Describes a passive thief skill that only provides its identity, unlock tier, level and tooltip,
 * since onEvent is empty. The tooltip takes the mark count, the bleed percent for the level, the
 * bleed duration and the mark expiry from VoleurConfigLoader, turning tick values into seconds.
 */
package com.calnotia.aylelrpgleveling.classes.skill.voleur;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.VoleurSkillTierTable;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Voleur : Marque du Fil — après X marques sur la même cible, déclenche un saignement.
 */
public class VoleurMarqueDuFilSkill implements IPassiveSkill {

    public static final VoleurMarqueDuFilSkill INSTANCE = new VoleurMarqueDuFilSkill();
    public static final String ID = "voleur.thread_mark";
    private static final String NAME = "skill.aylelrpgleveling.voleur.thread_mark.name";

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
        return VoleurSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return VoleurSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData playerData) {
        // The skill level comes from the tier table for the given card tier; only the bleed
        // percent depends on it.
        int s = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.voleur.thread_mark.desc",
                com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getThreadMarkMarksForBleed(),
                format(com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getThreadMarkBleedPercent(s)),
                format(com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getThreadMarkBleedDurationTicks() / 20D),
                format(com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getThreadMarkExpireTicks() / 20D)
        ));
    }

    /**
     * Whole values print as integers through a long cast, so 3.0 shows "3".
     */
    private static String format(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        // Paired with the empty onEvent, the base Event class means nothing here is driven by
        // events.
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData playerData, int cardTier) {
        // Pas utilisé.
    }
}

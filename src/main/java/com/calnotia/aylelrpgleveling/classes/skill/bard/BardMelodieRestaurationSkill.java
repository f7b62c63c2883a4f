/*
 * Exposes the bard's restoration aura as a passive skill: the card tier maps to a skill level
 * through BardSkillTierTable, and that level picks the radius, heal and shield values from
 * BardConfigLoader. The tooltip combines these with the aura interval and shield duration,
 * converted from ticks to seconds. onEvent is empty, and format is also used by BardMuseSkill for
 * its own text.
 */
package com.calnotia.aylelrpgleveling.classes.skill.bard;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.BardConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.BardSkillTierTable;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Bard — « Mélodie de restauration » : aura autour du bard. Rayon, soin et bouclier
 * dépendent du niveau de la compétence ; intervalle et durée du bouclier sont lus dans
 * {@link BardConfigLoader}.
 */
public class BardMelodieRestaurationSkill implements IPassiveSkill {

    public static final BardMelodieRestaurationSkill INSTANCE = new BardMelodieRestaurationSkill();

    public static final String ID = "bard.melodie_restauration";
    private static final String NAME = "skill.aylelrpgleveling.bard.melodie_restauration.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return BardSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return BardSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Rayon de l'aura, en blocs. */
    public static double getRadius(int skillLevel) {
        return BardConfigLoader.getAuraRadius(skillLevel);
    }

    /** Soin de l'aura, en pourcentage. */
    public static double getHealPercent(int skillLevel) {
        return BardConfigLoader.getAuraHealPercent(skillLevel);
    }

    /** Bouclier de l'aura, en pourcentage. */
    public static double getShieldPercent(int skillLevel) {
        return BardConfigLoader.getAuraShieldPercent(skillLevel);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int level = getSkillLevel(cardTier);
        // Argument order (shield, radius, interval, duration) must match the placeholders of the
        // translation key; dividing by 20.0 turns ticks into seconds, so 100 ticks shows as "5".
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.bard.melodie_restauration.desc",
                format(getShieldPercent(level)),
                format(getRadius(level)),
                format(BardConfigLoader.getAuraIntervalTicks() / 20.0),
                format(BardConfigLoader.getAuraShieldDurationTicks() / 20.0)));
    }

    /** Formate 4 / 4.5 / 4.25 sans décimal superflu. */
    static String format(double value) {
        // Whole numbers print with no decimals through the long cast: 4.0 gives "4".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // Values exact at one decimal, such as 4.5 (45.0 equals its rint), get one place;
        // Locale.ROOT keeps a dot separator whatever the server locale.
        if (value * 10.0 == Math.rint(value * 10.0)) return String.format(Locale.ROOT, "%.1f", value);
        // Everything else gets two places: 4.25 gives "4.25", while 4.333 rounds to "4.33".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int equippedTier) {
    }
}

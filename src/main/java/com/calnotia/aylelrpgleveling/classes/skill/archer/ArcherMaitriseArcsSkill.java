/*
 * Passive archer bow bonus, unlocked at tier 1, with level 1 below tier 3 and level 2 from tier 3
 * on. A level maps to a multiplier (1.05 or 1.10) and to the matching whole percent (5 or 10)
 * shown in the description. onEvent is empty, so the bonus is exposed only through the static
 * helpers.
 */
package com.calnotia.aylelrpgleveling.classes.skill.archer;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Bonus arcs : +5 % niveau 1 (tier 1+), +10 % niveau 2 (tier 3+). */
public class ArcherMaitriseArcsSkill implements IPassiveSkill {

    public static final ArcherMaitriseArcsSkill INSTANCE = new ArcherMaitriseArcsSkill();
    public static final String ID = "archer.maitrise_arcs";
    private static final String NAME = "skill.aylelrpgleveling.archer.maitrise_arcs.name";

    public static final float BONUS_NIVEAU_1 = 0.05f;
    public static final float BONUS_NIVEAU_2 = 0.10f;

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
        return 1;
    }

    @Override
    public int getSkillLevel(int cardTier) {
        // Tier 2 gives level 1 and tier 3 gives level 2; tiers below 1 still give level 1.
        return cardTier >= 3 ? 2 : 1;
    }

    public static float getMultiplier(int skillLevel) {
        // Any level of 2 or more takes the 10 % bonus and anything else takes 5 %, so level 2
        // gives 1.10 and level 0 gives 1.05.
        return 1.0f + (skillLevel >= 2 ? BONUS_NIVEAU_2 : BONUS_NIVEAU_1);
    }

    public static int getBonusPercent(int skillLevel) {
        // Hardcoded; these must stay equal to the BONUS constants times 100, or the description
        // will disagree with getMultiplier.
        return skillLevel >= 2 ? 10 : 5;
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        int percent = getBonusPercent(skillLevel);
        return List.of(Component.m_237110_("skill.aylelrpgleveling.archer.maitrise_arcs.desc", percent));
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
    }
}

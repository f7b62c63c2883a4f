/*
 * Defines a passive mage skill whose level follows the card tier and converts that level into a
 * spell damage multiplier and a displayed bonus percentage. The description reuses the same
 * level-to-percent mapping, and the event hook subscribes to the base Event type with an empty
 * handler, so this class performs no event work itself.
 */
package com.calnotia.aylelrpgleveling.classes.skill.mage;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Maîtrise des sorts (Mage). Niveau 1 : +5 % dégâts sorts, niveau 2 : +10 %.
 * Gagne le niveau 2 au tier 3.
 */
public class MageMaitriseSortsSkill implements IPassiveSkill {
    public static final MageMaitriseSortsSkill INSTANCE = new MageMaitriseSortsSkill();
    public static final String ID = "mage.maitrise_sorts";

    private static final String NAME = "skill.aylelrpgleveling.mage.maitrise_sorts.name";
    public static final float BONUS_NIVEAU_1 = 0.05f;
    public static final float BONUS_NIVEAU_2 = 0.1f;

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
        // Card tier 2 gives level 1, while tier 3 or 5 gives level 2.
        return cardTier >= 3 ? 2 : 1;
    }

    /**
     * Retourne le multiplicateur de dégâts sorts pour le niveau donné (1 = +5%, 2 = +10%).
     */
    public static float getMultiplier(int skillLevel) {
        // Level 2 or higher gives 1.1f, and any lower level, including 0 or negative values, falls
        // back to 1.05f.
        return 1.0f + (skillLevel >= 2 ? BONUS_NIVEAU_2 : BONUS_NIVEAU_1);
    }

    /**
     * Retourne le pourcentage de bonus (5 ou 10) pour la description.
     */
    public static int getBonusPercent(int skillLevel) {
        // These whole numbers mirror the BONUS constants, so changing one without the other makes
        // the description disagree with the multiplier.
        return skillLevel >= 2 ? 10 : 5;
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int niv = getSkillLevel(cardTier);
        int pct = getBonusPercent(niv);
        // The percentage is passed as a format argument to the translation key.
        return List.of(Component.m_237110_("skill.aylelrpgleveling.mage.maitrise_sorts.desc", pct));
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
    }
}

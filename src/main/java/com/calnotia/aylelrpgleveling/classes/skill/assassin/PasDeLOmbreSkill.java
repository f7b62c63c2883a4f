/*
 * Passive assassin stealth skill whose level rises with card tier: 1 below tier 3, 2 for tiers 3
 * and 4, and 3 from tier 5. Its trigger class is the living-entity target-change event, but
 * onEvent does nothing. The description reads the detection range and chance for the level from
 * the discretion config.
 */
package com.calnotia.aylelrpgleveling.classes.skill.assassin;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.DiscretionConfigLoader;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.Event;

/** Discrétion face aux mobs : rayon et chance de détection par niveau. */
public class PasDeLOmbreSkill implements IPassiveSkill {

    public static final PasDeLOmbreSkill INSTANCE = new PasDeLOmbreSkill();

    @Override
    public String getId() {
        return "assassin.pas_de_l_ombre";
    }

    @Override
    public String getNameKey() {
        return "skill.aylelrpgleveling.assassin.pas_de_l_ombre.name";
    }

    @Override
    public int getRequiredTier() {
        return 1;
    }

    @Override
    public int getSkillLevel(int cardTier) {
        // Thresholds are checked from highest to lowest, so tier 6 returns 3, not 2.
        if (cardTier >= 5) return 3;
        if (cardTier >= 3) return 2;
        return 1;
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return LivingChangeTargetEvent.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int level = getSkillLevel(cardTier);
        // Both config values are truncated toward zero by the int casts, so 4.9 blocks shows as 4.
        int range = (int) DiscretionConfigLoader.getRangeBlocks(level);
        int chance = (int) DiscretionConfigLoader.getDetectionChance(level);
        return List.of(Component.m_237110_("skill.aylelrpgleveling.assassin.pas_de_l_ombre.desc", range, chance));
    }
}

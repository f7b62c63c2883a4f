/*
 * Describes the necromancer soul-harvest passive. Its event hook is empty, and getDescription only
 * builds tooltip lines. Those lines are a fixed description, one line per configured major-stat
 * reward, the player's soul progress when player data is supplied, and the three wave strength
 * percentages. The card tier only matters for the unlock tier and the skill level, since the
 * tooltip text ignores it.
 */
package com.calnotia.aylelrpgleveling.classes.skill.necromancer;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.NecromancerSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NecromancerSoulHarvestSkill implements IPassiveSkill {
    public static final NecromancerSoulHarvestSkill INSTANCE = new NecromancerSoulHarvestSkill();

    public static final String ID = "necromancer.soul_harvest";

    private NecromancerSoulHarvestSkill() {}

    @Override public String getId() { return ID; }

    @Override public String getNameKey() { return "skill.aylelrpgleveling.necromancer.soul_harvest.name"; }

    @Override
    public int getRequiredTier() {
        return NecromancerSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return NecromancerSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    /**
     * Nothing happens here; the skill's effects are not driven through this hook.
     */
    @Override
    public void onEvent(Event ev, ServerPlayer player, PlayerRPGData data, int cardTier) {
    }

    @Override
    public List<Component> getDescription(int cardTier, @Nullable PlayerRPGData data) {
        List<Component> lines = new ArrayList<>();

        lines.add(Component.m_237115_("skill.aylelrpgleveling.necromancer.soul_harvest.desc"));

        Map<MajorStatType, Integer> rewards = NecromancerConfigLoader.getSoulHarvestRewards();
        for (Map.Entry<MajorStatType, Integer> entry : rewards.entrySet()) {
            // Stats with a null or zero reward are left out, so an empty or all-zero reward map
            // adds only the description line.
            if (entry.getValue() == null || entry.getValue() == 0) continue;
            lines.add(Component.m_237110_(
                    "skill.aylelrpgleveling.necromancer.soul_harvest.reward",
                    entry.getValue(),
                    Component.m_237115_(entry.getKey().getTranslationKey())));
        }

        if (data != null) {
            // The threshold is kept at 1 or more, so a stored value of 0 or below still shows a
            // meaningful goal.
            int threshold = Math.max(1, data.getSoulHarvestThreshold());
            long souls = data.getTotalSoulsCollected();
            int tiers = data.getSoulHarvestTiersEarned();
            // Clamped at zero so overshoot never shows a negative count, for example with a
            // threshold of 50 and 62 souls since the last tier, the remaining count is 0.
            long remaining = Math.max(0L, threshold - data.getSoulsSinceLastTier());
            lines.add(Component.m_237110_("skill.aylelrpgleveling.necromancer.soul_harvest.progress",
                    souls, tiers));
            lines.add(Component.m_237110_("skill.aylelrpgleveling.necromancer.soul_harvest.next",
                    threshold, remaining));
        }

        lines.add(Component.m_237115_("skill.aylelrpgleveling.necromancer.soul_harvest.waves"));
        // At least three multipliers are required, because indices 0 to 2 are read without a
        // length check.
        double[] mults = NecromancerConfigLoader.getSoulHarvestWaveMultipliers();
        lines.add(Component.m_237110_("skill.aylelrpgleveling.necromancer.soul_harvest.wave_power",
                String.format("%.0f", mults[0] * 100),
                String.format("%.0f", mults[1] * 100),
                String.format("%.0f", mults[2] * 100)));

        return lines;
    }
}

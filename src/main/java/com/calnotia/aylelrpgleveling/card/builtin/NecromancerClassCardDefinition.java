/*
 * Defines the necromancer class card: the constructor gives the base card an id, a name
 * translation key, a rarity, one integer per major stat and a tooltip key, and getSkillsForTier
 * asks the shared tier table which of its two skills are open.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.necromancer.NecromancerMiasmeDesMortsSkill;
import com.calnotia.aylelrpgleveling.classes.skill.necromancer.NecromancerSoulHarvestSkill;
import com.calnotia.aylelrpgleveling.classes.tier.NecromancerSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NecromancerClassCardDefinition extends ClassCardDefinition {

    public NecromancerClassCardDefinition() {
        // Map.of throws on a duplicate stat or a null value and yields an unmodifiable map, so
        // each stat appears exactly once, zeros included.
        super(
            "necromancer",
            "aylelrpgleveling.card.necromancer.name",
            TooltipStyle.Rarity.RARE,
            Map.of(
                MajorStatType.FORCE, 0,
                MajorStatType.INTELLIGENCE, 14,
                MajorStatType.VITALITE, 1,
                MajorStatType.SAGESSE, 16,
                MajorStatType.AGILITE, 0,
                MajorStatType.DEXTERITE, 0,
                MajorStatType.VITESSE, 1,
                MajorStatType.VOLONTE, 11,
                MajorStatType.CHANCE, 1
            ),
            "tooltip.aylelrpgleveling.card.necromancer.rp"
        );
    }

    @Override
    public List<IClassSkill> getSkillsForTier(int tier) {
        NecromancerSkillTierTable table = NecromancerSkillTierTable.INSTANCE;
        // A fresh list is built on every call and is empty rather than null when neither skill is
        // unlocked; the checks run in order, so soul harvest comes before the other skill when
        // both apply.
        List<IClassSkill> result = new ArrayList<>();
        if (table.isUnlockedAt("necromancer.soul_harvest", tier)) {
            result.add(NecromancerSoulHarvestSkill.INSTANCE);
        }
        if (table.isUnlockedAt("necromancer.miasme_des_morts", tier)) {
            result.add(NecromancerMiasmeDesMortsSkill.INSTANCE);
        }
        return result;
    }
}

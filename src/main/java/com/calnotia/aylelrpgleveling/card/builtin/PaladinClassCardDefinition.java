/*
 * Defines the paladin class card: fixed stat integers and keys go to the base card once, and each
 * tier query checks two skill ids against PaladinSkillTierTable.INSTANCE and collects the matching
 * singleton skills.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.paladin.PaladinBenedictionLumiereSkill;
import com.calnotia.aylelrpgleveling.classes.skill.paladin.PaladinProtectionAngeliqueSkill;
import com.calnotia.aylelrpgleveling.classes.tier.PaladinSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaladinClassCardDefinition extends ClassCardDefinition {

    public PaladinClassCardDefinition() {
        // All nine major stats are listed, AGILITE and CHANCE at 0; Map.of would fail at
        // construction if any key were repeated.
        super(
            "paladin",
            "aylelrpgleveling.card.paladin.name",
            TooltipStyle.Rarity.COMMUN_RARE,
            Map.of(
                MajorStatType.FORCE, 9,
                MajorStatType.INTELLIGENCE, 3,
                MajorStatType.VITALITE, 13,
                MajorStatType.SAGESSE, 2,
                MajorStatType.AGILITE, 0,
                MajorStatType.DEXTERITE, 5,
                MajorStatType.VITESSE, 1,
                MajorStatType.VOLONTE, 7,
                MajorStatType.CHANCE, 0
            ),
            "tooltip.aylelrpgleveling.card.paladin.rp"
        );
    }

    @Override
    public List<IClassSkill> getSkillsForTier(int tier) {
        PaladinSkillTierTable table = PaladinSkillTierTable.INSTANCE;
        // Result order follows the checks below: with both unlocked the list is [benediction,
        // protection], and with none it is an empty, modifiable list.
        List<IClassSkill> result = new ArrayList<>();
        if (table.isUnlockedAt("paladin.benediction_lumiere", tier)) {
            result.add(PaladinBenedictionLumiereSkill.INSTANCE);
        }
        // The checks are independent, so the second skill can appear alone if the table opens it
        // at a tier where the first is still locked.
        if (table.isUnlockedAt("paladin.protection_angelique", tier)) {
            result.add(PaladinProtectionAngeliqueSkill.INSTANCE);
        }
        return result;
    }
}

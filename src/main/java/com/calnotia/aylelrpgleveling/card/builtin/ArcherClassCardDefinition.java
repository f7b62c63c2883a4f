/*
 * Defines the archer card: COMMUN rarity, a base stat map led by DEXTERITE 11, AGILITE 9 and
 * VITESSE 8, and two skills gated by card level. The base class multiplies each stat by the tier,
 * so DEXTERITE becomes 22 at card level 2. The archer tier table decides which skill ids are
 * unlocked, and this class turns the unlocked ids into skill instances.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherOeilDuChasseurSkill;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherRicochetSkill;
import com.calnotia.aylelrpgleveling.classes.tier.ArcherSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Archer carte de classe.
 * Stats D : FOR 2 / AGI 9 / DEX 11 / VIT 1 / VIS 8 / CHA 6.
 */
public class ArcherClassCardDefinition extends ClassCardDefinition {

    /**
     * Zero entries are still stored, so every scaled map lists INTELLIGENCE, SAGESSE and VOLONTE
     * at 0 rather than leaving them out.
     */
    public ArcherClassCardDefinition() {
        super(
                "archer",
                "aylelrpgleveling.card.archer.name",
                TooltipStyle.Rarity.COMMUN,
                Map.of(
                        MajorStatType.FORCE,        2,
                        MajorStatType.INTELLIGENCE, 0,
                        MajorStatType.VITALITE,     1,
                        MajorStatType.SAGESSE,      0,
                        MajorStatType.AGILITE,      9,
                        MajorStatType.DEXTERITE,    11,
                        MajorStatType.VITESSE,      8,
                        MajorStatType.VOLONTE,      0,
                        MajorStatType.CHANCE,       6),
                "tooltip.aylelrpgleveling.card.archer.rp"
        );
    }

    /**
     * Builds a new mutable list on each call, with oeil_du_chasseur before ricochet, and returns
     * it empty when neither id is unlocked at this level.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        ArcherSkillTierTable t = ArcherSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>();
        if (t.isUnlockedAt("archer.oeil_du_chasseur", cardLevel)) out.add(ArcherOeilDuChasseurSkill.INSTANCE);
        if (t.isUnlockedAt("archer.ricochet", cardLevel))         out.add(ArcherRicochetSkill.INSTANCE);
        return out;
    }
}

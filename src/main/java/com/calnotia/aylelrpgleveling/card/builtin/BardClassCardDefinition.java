/*
 * Defines the bard card: COMMUN rarity, a base stat map weighted to SAGESSE and VOLONTE at 10
 * each, with INTELLIGENCE, VITALITE and CHANCE at 5, and two skills gated by card level. The base
 * class multiplies these values by the tier, so SAGESSE reaches 30 at card level 3. The bard tier
 * table decides which skill ids are unlocked.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMelodieRestaurationSkill;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMuseSkill;
import com.calnotia.aylelrpgleveling.classes.tier.BardSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bard carte de classe.
 * Stats D : FOR 0 / AGI 1 / DEX 0 / VIT 5 / VIS 1 / CHA 5 / INT 5 / SAG 10 / VOL 10.
 */
public class BardClassCardDefinition extends ClassCardDefinition {

    /**
     * Zero entries for FORCE and DEXTERITE are still stored, so the scaled maps report them as 0
     * instead of leaving them out.
     */
    public BardClassCardDefinition() {
        super(
                "bard",
                "aylelrpgleveling.card.bard.name",
                TooltipStyle.Rarity.COMMUN,
                Map.of(
                        MajorStatType.FORCE,        0,
                        MajorStatType.INTELLIGENCE, 5,
                        MajorStatType.VITALITE,     5,
                        MajorStatType.SAGESSE,      10,
                        MajorStatType.AGILITE,      1,
                        MajorStatType.DEXTERITE,    0,
                        MajorStatType.VITESSE,      1,
                        MajorStatType.VOLONTE,      10,
                        MajorStatType.CHANCE,       5),
                "tooltip.aylelrpgleveling.card.bard.rp"
        );
    }

    /**
     * Builds a new mutable list on each call, with melodie_restauration before muse, and returns
     * it empty when neither id is unlocked at this level.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        BardSkillTierTable t = BardSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>();
        if (t.isUnlockedAt("bard.melodie_restauration", cardLevel)) out.add(BardMelodieRestaurationSkill.INSTANCE);
        if (t.isUnlockedAt("bard.muse", cardLevel))                 out.add(BardMuseSkill.INSTANCE);
        return out;
    }
}

/*
 * Defines the chevalier card: COMMUN_RARE rarity, a base stat map led by VITALITE 13 and FORCE 10,
 * and two skills gated by card level. The base class multiplies each value by the tier, so
 * VITALITE becomes 39 at card level 3. The chevalier tier table decides which skill ids are
 * unlocked.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.chevalier.ChevalierBanniereSkill;
import com.calnotia.aylelrpgleveling.classes.skill.chevalier.ChevalierParadeDeSurvieSkill;
import com.calnotia.aylelrpgleveling.classes.tier.ChevalierSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chevalier carte de classe.
 * Stats D : FOR 10 / AGI 4 / DEX 7 / VIT 13 / VIS 3 / CHA 3.
 */
public class ChevalierClassCardDefinition extends ClassCardDefinition {

    /**
     * Zero entries for INTELLIGENCE, SAGESSE and VOLONTE stay in the map, so they appear as 0 in
     * every scaled result.
     */
    public ChevalierClassCardDefinition() {
        super(
                "chevalier",
                "aylelrpgleveling.card.chevalier.name",
                TooltipStyle.Rarity.COMMUN_RARE,
                Map.of(
                        MajorStatType.FORCE,        10,
                        MajorStatType.INTELLIGENCE, 0,
                        MajorStatType.VITALITE,     13,
                        MajorStatType.SAGESSE,      0,
                        MajorStatType.AGILITE,      4,
                        MajorStatType.DEXTERITE,    7,
                        MajorStatType.VITESSE,      3,
                        MajorStatType.VOLONTE,      0,
                        MajorStatType.CHANCE,       3),
                "tooltip.aylelrpgleveling.card.chevalier.rp"
        );
    }

    /**
     * Builds a new mutable list on each call, with parade_de_survie before banniere, and returns
     * it empty when neither id is unlocked at this level.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        ChevalierSkillTierTable t = ChevalierSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>();
        if (t.isUnlockedAt("chevalier.parade_de_survie", cardLevel)) out.add(ChevalierParadeDeSurvieSkill.INSTANCE);
        if (t.isUnlockedAt("chevalier.banniere", cardLevel))         out.add(ChevalierBanniereSkill.INSTANCE);
        return out;
    }
}

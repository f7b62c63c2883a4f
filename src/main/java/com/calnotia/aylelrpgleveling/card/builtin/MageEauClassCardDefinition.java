/*
 * Defines the water mage card: COMMUN_RARE rarity, a base stat map with INTELLIGENCE and VOLONTE
 * at 12 and SAGESSE at 9, and two skills gated by card level. The base class multiplies each value
 * by the tier, so VOLONTE becomes 24 at card level 2. The mage_eau tier table decides which skill
 * ids are unlocked.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauVagueDefensiveSkill;
import com.calnotia.aylelrpgleveling.classes.tier.MageEauSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mage d'eau carte de classe.
 * Stats D : FOR 0 / AGI 0 / DEX 0 / VIT 5 / VIS 0 / CHA 2 / INT 12 / SAG 9 / VOL 12.
 */
public class MageEauClassCardDefinition extends ClassCardDefinition {

    /**
     * Zero entries for FORCE, AGILITE, DEXTERITE and VITESSE stay in the map, so scaled results
     * list them as 0.
     */
    public MageEauClassCardDefinition() {
        super(
                "mage_eau",
                "aylelrpgleveling.card.mage_eau.name",
                TooltipStyle.Rarity.COMMUN_RARE,
                Map.of(
                        MajorStatType.FORCE,        0,
                        MajorStatType.INTELLIGENCE, 12,
                        MajorStatType.VITALITE,     5,
                        MajorStatType.SAGESSE,      9,
                        MajorStatType.AGILITE,      0,
                        MajorStatType.DEXTERITE,    0,
                        MajorStatType.VITESSE,      0,
                        MajorStatType.VOLONTE,      12,
                        MajorStatType.CHANCE,       2),
                "tooltip.aylelrpgleveling.card.mage_eau.rp"
        );
    }

    /**
     * Builds a new mutable list on each call, with vague_defensive before faveur_des_flots, and
     * returns it empty when neither id is unlocked at this level.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        MageEauSkillTierTable t = MageEauSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>();
        if (t.isUnlockedAt("mage_eau.vague_defensive", cardLevel))  out.add(MageEauVagueDefensiveSkill.INSTANCE);
        if (t.isUnlockedAt("mage_eau.faveur_des_flots", cardLevel)) out.add(MageEauFaveurDesFlotsSkill.INSTANCE);
        return out;
    }
}

/*
 * Defines the snow mage card: LEGENDAIRE rarity, the largest base values among the built-in mage
 * cards (INTELLIGENCE 14, VOLONTE 12, SAGESSE 11), two skills gated by card level, and a
 * reward-only flag. The base class multiplies each value by the tier, so INTELLIGENCE becomes 28
 * at card level 2. The mage_neige tier table decides which skill ids are unlocked.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage_neige.MageNeigeEnsevelissementSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage_neige.MageNeigePeauDeNeigeSkill;
import com.calnotia.aylelrpgleveling.classes.tier.MageNeigeSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mage de neige carte de classe, obtenue uniquement en récompense.
 *
 * Stats D : FOR 0 / AGI 0 / DEX 0 / VIT 7 / VIS 0 / CHA 5 / INT 14 / SAG 11 / VOL 12.
 */
public class MageNeigeClassCardDefinition extends ClassCardDefinition {

    /**
     * Zero entries for FORCE, AGILITE, DEXTERITE and VITESSE stay in the map, so scaled results
     * list them as 0.
     */
    public MageNeigeClassCardDefinition() {
        super(
                "mage_neige",
                "aylelrpgleveling.card.mage_neige.name",
                TooltipStyle.Rarity.LEGENDAIRE,
                Map.of(
                        MajorStatType.FORCE,        0,
                        MajorStatType.INTELLIGENCE, 14,
                        MajorStatType.VITALITE,     7,
                        MajorStatType.SAGESSE,      11,
                        MajorStatType.AGILITE,      0,
                        MajorStatType.DEXTERITE,    0,
                        MajorStatType.VITESSE,      0,
                        MajorStatType.VOLONTE,      12,
                        MajorStatType.CHANCE,       5),
                "tooltip.aylelrpgleveling.card.mage_neige.rp"
        );
    }

    /**
     * Returns true for every instance, regardless of level. Among the card types defined here,
     * only this one overrides the flag, so any code that filters on it sets this card apart.
     */
    @Override
    public boolean isRewardOnly() {
        return true;
    }

    /**
     * The list is sized for the two possible skills, with ensevelissement before peau_de_neige. A
     * new mutable list is built on each call and returned empty when neither id is unlocked.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        MageNeigeSkillTierTable t = MageNeigeSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>(2);
        if (t.isUnlockedAt("mage_neige.ensevelissement", cardLevel)) out.add(MageNeigeEnsevelissementSkill.INSTANCE);
        if (t.isUnlockedAt("mage_neige.peau_de_neige", cardLevel))   out.add(MageNeigePeauDeNeigeSkill.INSTANCE);
        return out;
    }
}

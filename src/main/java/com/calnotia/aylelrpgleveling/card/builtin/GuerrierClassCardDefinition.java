/*
 * Defines the guerrier card: COMMUN rarity, a base stat map with FORCE, VITALITE and DEXTERITE at
 * 9 each, and two skills gated by card level. The base class multiplies these values by the tier,
 * so FORCE becomes 18 at card level 2. The guerrier tier table decides which skill ids are
 * unlocked. Levels below 1 never reach that table.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.guerrier.GuerrierInepuisableSkill;
import com.calnotia.aylelrpgleveling.classes.skill.guerrier.GuerrierPeauDeFerSkill;
import com.calnotia.aylelrpgleveling.classes.tier.GuerrierSkillTierTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Guerrier carte de classe.
 * Stats D : FOR 9 / AGI 3 / DEX 9 / VIT 9 / VIS 4 / CHA 3.
 */
public class GuerrierClassCardDefinition extends ClassCardDefinition {

    /**
     * Zero entries for INTELLIGENCE, SAGESSE and VOLONTE stay in the map, so scaled results report
     * them as 0.
     */
    public GuerrierClassCardDefinition() {
        super(
                "guerrier",
                "aylelrpgleveling.card.guerrier.name",
                TooltipStyle.Rarity.COMMUN,
                Map.of(
                        MajorStatType.FORCE,        9,
                        MajorStatType.INTELLIGENCE, 0,
                        MajorStatType.VITALITE,     9,
                        MajorStatType.SAGESSE,      0,
                        MajorStatType.AGILITE,      3,
                        MajorStatType.DEXTERITE,    9,
                        MajorStatType.VITESSE,      4,
                        MajorStatType.VOLONTE,      0,
                        MajorStatType.CHANCE,       3),
                "tooltip.aylelrpgleveling.card.guerrier.rp"
        );
    }

    /**
     * Unlike getStatBonuses, which treats levels below 1 as tier 1, this method returns no skills
     * for those levels.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        // This early return hands back the shared immutable empty list, so callers must not add to
        // it. From level 1 up, a new mutable list is built instead.
        if (cardLevel < 1) return Collections.emptyList();
        List<IClassSkill> out = new ArrayList<>();
        // Order is fixed, with peau_de_fer before inepuisable; the list is empty when neither id
        // is unlocked.
        if (GuerrierSkillTierTable.INSTANCE.isUnlockedAt("guerrier.peau_de_fer", cardLevel))  out.add(GuerrierPeauDeFerSkill.INSTANCE);
        if (GuerrierSkillTierTable.INSTANCE.isUnlockedAt("guerrier.inepuisable", cardLevel))  out.add(GuerrierInepuisableSkill.INSTANCE);
        return out;
    }
}

/*
 * Defines the mage card: COMMUN rarity, a base stat map led by INTELLIGENCE 12, with SAGESSE and
 * VOLONTE at 9, and two skills gated by card level. The base class multiplies these values by the
 * tier, so INTELLIGENCE becomes 36 at card level 3. The mage tier table decides which skill ids
 * are unlocked.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage.MageChargesArcaniquesSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage.MageEchoArcaniqueSkill;
import com.calnotia.aylelrpgleveling.classes.tier.MageSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mage carte de classe.
 * Stats D : FOR 0 / AGI 0 / DEX 0 / VIT 3 / VIS 0 / CHA 4 / INT 12 / SAG 9 / VOL 9.
 */
public class MageClassCardDefinition extends ClassCardDefinition {

    /**
     * The physical stats FORCE, AGILITE, DEXTERITE and VITESSE are stored as 0, so they appear as
     * 0 in every scaled map.
     */
    public MageClassCardDefinition() {
        super(
                "mage",
                "aylelrpgleveling.card.mage.name",
                TooltipStyle.Rarity.COMMUN,
                Map.of(
                        MajorStatType.FORCE,        0,
                        MajorStatType.INTELLIGENCE, 12,
                        MajorStatType.VITALITE,     3,
                        MajorStatType.SAGESSE,      9,
                        MajorStatType.AGILITE,      0,
                        MajorStatType.DEXTERITE,    0,
                        MajorStatType.VITESSE,      0,
                        MajorStatType.VOLONTE,      9,
                        MajorStatType.CHANCE,       4),
                "tooltip.aylelrpgleveling.card.mage.rp"
        );
    }

    /**
     * Builds a new mutable list on each call, with charges_arcaniques before echo_arcanique, and
     * returns it empty when neither id is unlocked at this level.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        MageSkillTierTable t = MageSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>();
        if (t.isUnlockedAt("mage.charges_arcaniques", cardLevel)) out.add(MageChargesArcaniquesSkill.INSTANCE);
        if (t.isUnlockedAt("mage.echo_arcanique", cardLevel))     out.add(MageEchoArcaniqueSkill.INSTANCE);
        return out;
    }
}

/*
 * Defines the assassin card: COMMUN_RARE rarity, a base stat map led by VITESSE 12 and DEXTERITE
 * 10, two skills gated by card level, the faceless trait, and a class-specific stat conversion.
 * The base class scales the stat map by tier. The conversion table is a constant map that is
 * returned unchanged at every level. The assassin tier table decides which skill ids are unlocked
 * at a given level.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.AssassinDoubleDOmbreSkill;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.AssassinOmbresAffameesSkill;
import com.calnotia.aylelrpgleveling.classes.tier.AssassinSkillTierTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Assassin carte de classe.
 * Stats D : FOR 3 / AGI 7 / DEX 10 / VIT 1 / VIS 12 / CHA 7.
 * Conversion de classe : +0,7 pts GDC phys par pt VIS.
 */
public class AssassinClassCardDefinition extends ClassCardDefinition {

    /**
     * The VITESSE conversion is kept out of this map, so it is not multiplied by the tier; it is
     * exposed only through getClassStatConversions.
     */
    public AssassinClassCardDefinition() {
        super(
                "assassin",
                "aylelrpgleveling.card.assassin.name",
                TooltipStyle.Rarity.COMMUN_RARE,
                Map.of(
                        MajorStatType.FORCE,        3,
                        MajorStatType.INTELLIGENCE, 0,
                        MajorStatType.VITALITE,     1,
                        MajorStatType.SAGESSE,      0,
                        MajorStatType.AGILITE,      7,
                        MajorStatType.DEXTERITE,    10,
                        MajorStatType.VITESSE,      12,
                        MajorStatType.VOLONTE,      0,
                        MajorStatType.CHANCE,       7),
                "tooltip.aylelrpgleveling.card.assassin.rp"
        );
    }

    /**
     * The list is sized for the two possible skills, with ombres_affamees before double_d_ombre.
     * When none are unlocked, the shared immutable empty list is returned instead, so callers must
     * not add to the result.
     */
    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        AssassinSkillTierTable t = AssassinSkillTierTable.INSTANCE;
        List<IClassSkill> out = new ArrayList<>(2);
        if (t.isUnlockedAt("assassin.ombres_affamees", cardLevel)) out.add(AssassinOmbresAffameesSkill.INSTANCE);
        if (t.isUnlockedAt("assassin.double_d_ombre", cardLevel))  out.add(AssassinDoubleDOmbreSkill.INSTANCE);
        return out.isEmpty() ? Collections.emptyList() : out;
    }

    /** Passif isFaceless. */
    @Override public boolean hasFacelessTrait() { return true; }

    /** Conversions de stats propres à la classe : VIS vers dégâts physiques. */
    private static final Map<MajorStatType, Map<String, Double>> CLASS_STAT_CONVERSIONS = Map.of(
            MajorStatType.VITESSE, Map.of("physical_damage", 0.7)
    );

    /**
     * Returns the same immutable map on every call, keyed by stat and then by an output key: its
     * single entry maps VITESSE to 0.7 under "physical_damage".
     */
    @Override
    public Map<MajorStatType, Map<String, Double>> getClassStatConversions() {
        return CLASS_STAT_CONVERSIONS;
    }
}

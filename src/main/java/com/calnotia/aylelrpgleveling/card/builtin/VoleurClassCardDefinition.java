/*
 * Defines the voleur class card: besides the stats, keys and tier-gated skill list built like the
 * other cards, it overrides three hooks of the base card, reporting the faceless trait, returning
 * a fixed stat conversion table and marking its auto-attacks as magical.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.voleur.VoleurInstinctDuTueurSkill;
import com.calnotia.aylelrpgleveling.classes.skill.voleur.VoleurMarqueDuFilSkill;
import com.calnotia.aylelrpgleveling.classes.tier.VoleurSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoleurClassCardDefinition extends ClassCardDefinition {

    public VoleurClassCardDefinition() {
        super(
            "voleur",
            "aylelrpgleveling.card.voleur.name",
            TooltipStyle.Rarity.COMMUN,
            Map.of(
                MajorStatType.FORCE, 0,
                MajorStatType.INTELLIGENCE, 0,
                MajorStatType.VITALITE, 5,
                MajorStatType.SAGESSE, 6,
                MajorStatType.AGILITE, 11,
                MajorStatType.DEXTERITE, 0,
                MajorStatType.VITESSE, 3,
                MajorStatType.VOLONTE, 7,
                MajorStatType.CHANCE, 5
            ),
            "tooltip.aylelrpgleveling.card.voleur.rp"
        );
    }

    @Override
    public List<IClassSkill> getSkillsForTier(int tier) {
        VoleurSkillTierTable table = VoleurSkillTierTable.INSTANCE;
        List<IClassSkill> result = new ArrayList<>();
        // Only skills whose id the table reports unlocked at this tier are added, in this order;
        // if none is unlocked the list is empty.
        if (table.isUnlockedAt("voleur.thread_mark", tier)) {
            result.add(VoleurMarqueDuFilSkill.INSTANCE);
        }
        if (table.isUnlockedAt("voleur.instinct_du_tueur", tier)) {
            result.add(VoleurInstinctDuTueurSkill.INSTANCE);
        }
        return result;
    }

    @Override
    public boolean hasFacelessTrait() {
        return true;
    }

    /**
     * Maps AGILITE to 0.6 and VOLONTE to 0.4 of a magic_damage key; the map is built once and is
     * unmodifiable, so any caller that tries to change it gets UnsupportedOperationException.
     */
    private static final Map<MajorStatType, Map<String, Double>> CLASS_STAT_CONVERSIONS = Map.of(
        MajorStatType.AGILITE,  Map.of("magic_damage", 0.6),
        MajorStatType.VOLONTE,  Map.of("magic_damage", 0.4)
    );

    @Override
    public Map<MajorStatType, Map<String, Double>> getClassStatConversions() {
        // Returns the same shared instance on every call; because the map is immutable, no caller
        // can alter it for the others.
        return CLASS_STAT_CONVERSIONS;
    }

    /** Les auto-attaques du Voleur sont magiques. */
    @Override
    public boolean hasMagicalAutoAttacks() {
        return true;
    }
}

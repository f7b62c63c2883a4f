/*
 * Defines the adventurer class card by passing its id, name key, basic rarity, fixed major stat
 * values and tooltip key to ClassCardDefinition. Its skill list for a given card level comes from
 * the adventurer tier table. Both skill objects live in static fields, so every card instance and
 * every call share the same skill objects.
 */
package com.calnotia.aylelrpgleveling.card.builtin;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.skill.adventurer.AdventurerFirstChestSkill;
import com.calnotia.aylelrpgleveling.classes.skill.adventurer.AdventurerResilienceSkill;
import com.calnotia.aylelrpgleveling.classes.tier.AdventurerSkillTierTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Carte de classe statique : Aventurier. */
public class AdventurerClassCardDefinition extends ClassCardDefinition {

    /**
     * The first-chest skill is created once when the class loads, while resilience reuses that
     * skill's shared INSTANCE.
     */
    private static final AdventurerFirstChestSkill FIRST_CHEST_SKILL = new AdventurerFirstChestSkill();
    private static final AdventurerResilienceSkill RESILIENCE_SKILL = AdventurerResilienceSkill.INSTANCE;

    public AdventurerClassCardDefinition() {
        super(
                "adventurer",
                "aylelrpgleveling.card.adventurer.name",
                TooltipStyle.Rarity.BASIQUE,
                Map.of(
                        MajorStatType.FORCE, 3,
                        MajorStatType.INTELLIGENCE, 4,
                        MajorStatType.VITALITE, 4,
                        MajorStatType.SAGESSE, 2,
                        MajorStatType.AGILITE, 3,
                        MajorStatType.DEXTERITE, 3,
                        MajorStatType.VITESSE, 5,
                        MajorStatType.VOLONTE, 2,
                        MajorStatType.CHANCE, 9
                ),
                "tooltip.aylelrpgleveling.card.adventurer.rp"
        );
    }

    @Override
    public List<IClassSkill> getSkillsForTier(int cardLevel) {
        // Each call builds a new list, so callers can change it without affecting later calls. If
        // neither skill is unlocked at this level, the list is empty.
        List<IClassSkill> skills = new ArrayList<>();
        AdventurerSkillTierTable tierTable = AdventurerSkillTierTable.INSTANCE;
        // Each skill key is checked on its own, so a level can unlock one skill, both or neither.
        // When both are unlocked, resilience comes first.
        if (tierTable.isUnlockedAt("adventurer.resilience", cardLevel)) {
            skills.add(RESILIENCE_SKILL);
        }
        if (tierTable.isUnlockedAt("adventurer.first_chest", cardLevel)) {
            skills.add(FIRST_CHEST_SKILL);
        }
        return skills;
    }
}

package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Paliers de déblocage des skills d'Aventurier.
 *
 * <ul>
 *   <li>Palier 1 : uniquement Résilience niveau 1.</li>
 *   <li>Palier 2 : Résilience niveau 2 + Premier Coffre niveau 1.</li>
 *   <li>Palier 3 : Résilience niveau 3 + Premier Coffre niveau 2.</li>
 *   <li>Palier 4 : Premier Coffre niveau 3.</li>
 * </ul>
 */
public final class AdventurerSkillTierTable extends ClassSkillTierTable {

    public static final AdventurerSkillTierTable INSTANCE = new AdventurerSkillTierTable();

    /**
     * Levels 1 to 3 of each skill sit on non-decreasing tiers, as seal() requires. The order of
     * the calls does not matter.
     */
    private AdventurerSkillTierTable() {
        // Résilience (palier et niveau de skill)
        unlock(1, "adventurer.resilience", 1);
        unlock(2, "adventurer.resilience", 2);
        unlock(3, "adventurer.resilience", 3);

        // Premier Coffre
        unlock(2, "adventurer.first_chest", 1);
        unlock(3, "adventurer.first_chest", 2);
        unlock(4, "adventurer.first_chest", 3);

        // Must stay last, because unlock calls made after seal() are never indexed.
        seal();
    }
}

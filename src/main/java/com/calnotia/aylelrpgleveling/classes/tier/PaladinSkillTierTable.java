package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Paliers de déblocage des skills de Paladin.
 *
 * <ul>
 *   <li>Palier 1 : Bénédiction de lumière niveau 1.</li>
 *   <li>Palier 2 : Bénédiction niveau 2 + Protection angélique niveau 1.</li>
 *   <li>Palier 3 : Bénédiction niveau 3 + Protection angélique niveau 2.</li>
 *   <li>Palier 4 : Protection angélique niveau 3.</li>
 * </ul>
 */
public final class PaladinSkillTierTable extends ClassSkillTierTable {

    public static final PaladinSkillTierTable INSTANCE = new PaladinSkillTierTable();

    /**
     * Repeating a level for the same skill, even on the same tier, makes seal() throw.
     */
    private PaladinSkillTierTable() {
        // Bénédiction de lumière
        unlock(1, "paladin.benediction_lumiere", 1);
        unlock(2, "paladin.benediction_lumiere", 2);
        unlock(3, "paladin.benediction_lumiere", 3);

        // Protection angélique
        unlock(2, "paladin.protection_angelique", 1);
        unlock(3, "paladin.protection_angelique", 2);
        unlock(4, "paladin.protection_angelique", 3);

        // Must stay last: seal() validates the declarations above and builds the lookup index.
        seal();
    }
}

package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Paliers de déblocage des skills de Mage d'Eau.
 *
 * <ul>
 *   <li>Palier 1 : Vague défensive niveau 1.</li>
 *   <li>Palier 2 : Vague défensive niveau 2 + Faveur des flots niveau 1.</li>
 *   <li>Palier 3 : Vague défensive niveau 3 + Faveur des flots niveau 2.</li>
 *   <li>Palier 4 : Faveur des flots niveau 3.</li>
 * </ul>
 */
public final class MageEauSkillTierTable extends ClassSkillTierTable {

    public static final MageEauSkillTierTable INSTANCE = new MageEauSkillTierTable();

    /**
     * An ID that is never declared here gives level 0 and unlock tier Integer.MAX_VALUE.
     */
    private MageEauSkillTierTable() {
        // Vague défensive
        unlock(1, "mage_eau.vague_defensive", 1);
        unlock(2, "mage_eau.vague_defensive", 2);
        unlock(3, "mage_eau.vague_defensive", 3);

        // Faveur des flots
        unlock(2, "mage_eau.faveur_des_flots", 1);
        unlock(3, "mage_eau.faveur_des_flots", 2);
        unlock(4, "mage_eau.faveur_des_flots", 3);

        // Must stay last; unlock calls made after it are ignored by every lookup.
        seal();
    }
}

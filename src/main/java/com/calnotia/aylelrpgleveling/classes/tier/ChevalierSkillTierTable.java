/*
 * Fills the only chevalier table: parade_de_survie reaches rank 3 at number 3, banniere starts at
 * number 2 and reaches rank 3 at number 4, then seal is called.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

public final class ChevalierSkillTierTable extends ClassSkillTierTable {
    public static final ChevalierSkillTierTable INSTANCE = new ChevalierSkillTierTable();

    private ChevalierSkillTierTable() {
        unlock(1, "chevalier.parade_de_survie", 1);
        unlock(2, "chevalier.parade_de_survie", 2);
        unlock(2, "chevalier.banniere", 1);
        unlock(3, "chevalier.parade_de_survie", 3);
        unlock(3, "chevalier.banniere", 2);
        unlock(4, "chevalier.banniere", 3);
        seal();
    }
}

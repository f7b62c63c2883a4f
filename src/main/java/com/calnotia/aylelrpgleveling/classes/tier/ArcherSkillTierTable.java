/*
 * Fills the one shared archer table with two skills at ranks 1 to 3, ricochet one step behind
 * oeil_du_chasseur, then seals it.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

public final class ArcherSkillTierTable extends ClassSkillTierTable {
    public static final ArcherSkillTierTable INSTANCE = new ArcherSkillTierTable();

    private ArcherSkillTierTable() {
        unlock(1, "archer.oeil_du_chasseur", 1);
        unlock(2, "archer.oeil_du_chasseur", 2);
        unlock(2, "archer.ricochet", 1);
        unlock(3, "archer.oeil_du_chasseur", 3);
        unlock(3, "archer.ricochet", 2);
        unlock(4, "archer.ricochet", 3);
        seal();
    }
}

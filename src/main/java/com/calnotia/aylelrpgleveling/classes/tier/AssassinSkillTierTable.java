/*
 * Builds the sole assassin table: ombres_affamees gets ranks 1 to 3 under numbers 1 to 3,
 * double_d_ombre the same ranks under 2 to 4, then seal runs.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

public final class AssassinSkillTierTable extends ClassSkillTierTable {
    public static final AssassinSkillTierTable INSTANCE = new AssassinSkillTierTable();

    private AssassinSkillTierTable() {
        unlock(1, "assassin.ombres_affamees", 1);
        unlock(2, "assassin.ombres_affamees", 2);
        unlock(2, "assassin.double_d_ombre", 1);
        unlock(3, "assassin.ombres_affamees", 3);
        unlock(3, "assassin.double_d_ombre", 2);
        unlock(4, "assassin.double_d_ombre", 3);
        seal();
    }
}

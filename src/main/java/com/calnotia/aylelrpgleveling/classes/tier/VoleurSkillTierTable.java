/*
 * Lists the voleur skill ranks per number: thread_mark at 1 to 3, instinct_du_tueur one step later
 * at 2 to 4.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Déclaration statique des paliers de compétences du Voleur
 * (thread_mark, instinct_du_tueur).
 */
public final class VoleurSkillTierTable extends ClassSkillTierTable {
    /**
     * Built at class initialisation through the private constructor, so it is the only instance
     * and its entries are registered once, before seal.
     */
    public static final VoleurSkillTierTable INSTANCE = new VoleurSkillTierTable();

    private VoleurSkillTierTable() {
        unlock(1, "voleur.thread_mark", 1);
        unlock(2, "voleur.thread_mark", 2);
        unlock(2, "voleur.instinct_du_tueur", 1);
        unlock(3, "voleur.thread_mark", 3);
        unlock(3, "voleur.instinct_du_tueur", 2);
        unlock(4, "voleur.instinct_du_tueur", 3);
        seal();
    }
}

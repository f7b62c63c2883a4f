/*
 * Declares which snow mage skill rank each number 1 to 4 brings, with peau_de_neige trailing
 * ensevelissement by one step.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Déclaration statique des paliers de compétences du Mage de Neige
 * (ensevelissement, peau_de_neige).
 */
public final class MageNeigeSkillTierTable extends ClassSkillTierTable {
    /**
     * The private constructor makes this the only instance, built when the class initialises, so
     * its unlock and seal calls run once before any reader sees the field.
     */
    public static final MageNeigeSkillTierTable INSTANCE = new MageNeigeSkillTierTable();

    private MageNeigeSkillTierTable() {
        unlock(1, "mage_neige.ensevelissement", 1);
        unlock(2, "mage_neige.ensevelissement", 2);
        unlock(2, "mage_neige.peau_de_neige", 1);
        unlock(3, "mage_neige.ensevelissement", 3);
        unlock(3, "mage_neige.peau_de_neige", 2);
        unlock(4, "mage_neige.peau_de_neige", 3);
        seal();
    }
}

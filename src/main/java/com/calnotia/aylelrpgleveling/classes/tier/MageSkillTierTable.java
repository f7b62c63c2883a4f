/*
 * Fills the one mage table with charges_arcaniques ranks at numbers 1 to 3 and echo_arcanique
 * ranks at 2 to 4, then calls seal.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Déclaration statique des paliers de compétences du Mage
 * (charges_arcaniques, echo_arcanique).
 */
public final class MageSkillTierTable extends ClassSkillTierTable {
    /**
     * With a private constructor, this field holds the only instance, built once at class
     * initialisation, so every caller shares the same sealed table.
     */
    public static final MageSkillTierTable INSTANCE = new MageSkillTierTable();

    private MageSkillTierTable() {
        unlock(1, "mage.charges_arcaniques", 1);
        unlock(2, "mage.charges_arcaniques", 2);
        unlock(2, "mage.echo_arcanique", 1);
        unlock(3, "mage.charges_arcaniques", 3);
        unlock(3, "mage.echo_arcanique", 2);
        unlock(4, "mage.echo_arcanique", 3);
        seal();
    }
}

/*
 * Registers melodie_restauration at ranks 1 to 3 and muse one number later at ranks 1 to 3, then
 * seals the table.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

public final class BardSkillTierTable extends ClassSkillTierTable {
    public static final BardSkillTierTable INSTANCE = new BardSkillTierTable();

    private BardSkillTierTable() {
        unlock(1, "bard.melodie_restauration", 1);
        unlock(2, "bard.melodie_restauration", 2);
        unlock(2, "bard.muse", 1);
        unlock(3, "bard.melodie_restauration", 3);
        unlock(3, "bard.muse", 2);
        unlock(4, "bard.muse", 3);
        seal();
    }
}

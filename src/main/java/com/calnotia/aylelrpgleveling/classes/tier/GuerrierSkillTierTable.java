/*
 * Builds the single guerrier table, pairing peau_de_fer ranks 1 to 3 at numbers 1 to 3 with
 * inepuisable ranks 1 to 3 at 2 to 4, then seals it.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

public final class GuerrierSkillTierTable extends ClassSkillTierTable {
    public static final GuerrierSkillTierTable INSTANCE = new GuerrierSkillTierTable();

    private GuerrierSkillTierTable() {
        unlock(1, "guerrier.peau_de_fer", 1);
        unlock(2, "guerrier.peau_de_fer", 2);
        unlock(2, "guerrier.inepuisable", 1);
        unlock(3, "guerrier.peau_de_fer", 3);
        unlock(3, "guerrier.inepuisable", 2);
        unlock(4, "guerrier.inepuisable", 3);
        seal();
    }
}

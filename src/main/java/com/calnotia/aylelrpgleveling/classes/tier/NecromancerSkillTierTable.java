/*
 * Fills the sole necromancer table with two skills whose ranks interleave over numbers 1 to 5,
 * then seals it.
 */
package com.calnotia.aylelrpgleveling.classes.tier;

/**
 * Déclaration statique des paliers de compétences du Nécromancien
 * ({@code necromancer.soul_harvest}, {@code necromancer.miasme_des_morts}).
 */
public final class NecromancerSkillTierTable extends ClassSkillTierTable {
    public static final NecromancerSkillTierTable INSTANCE = new NecromancerSkillTierTable();

    private NecromancerSkillTierTable() {
        unlock(1, "necromancer.soul_harvest", 1);
        unlock(2, "necromancer.miasme_des_morts", 1);
        unlock(3, "necromancer.soul_harvest", 2);
        unlock(3, "necromancer.miasme_des_morts", 2);
        unlock(4, "necromancer.miasme_des_morts", 3);
        // The third soul_harvest rank sits at 5, one past the last miasme_des_morts rank at 4, so
        // this table spans 1 to 5 where the other classes stop at 4.
        unlock(5, "necromancer.soul_harvest", 3);
        seal();
    }
}

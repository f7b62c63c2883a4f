/*
 * Class card item whose card id is the fixed string "necromancer".
 */
package com.calnotia.aylelrpgleveling.item;

public class NecromancerCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "necromancer";
    }
}

/*
 * Class card item whose card id is the fixed string "paladin".
 */
package com.calnotia.aylelrpgleveling.item;

public class PaladinCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "paladin";
    }
}

/*
 * Class card item whose card id is the fixed string "voleur".
 */
package com.calnotia.aylelrpgleveling.item;

public class VoleurCardItem extends ClassCardItem {
    @Override
    public String getCardId() {
        return "voleur";
    }
}

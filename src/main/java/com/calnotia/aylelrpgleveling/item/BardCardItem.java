/*
 * Overrides getCardId to return "bard"; all other behavior comes from ClassCardItem.
 */
package com.calnotia.aylelrpgleveling.item;

public class BardCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "bard";
    }
}

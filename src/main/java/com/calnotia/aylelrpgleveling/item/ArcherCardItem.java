/*
 * Overrides getCardId to return "archer"; all other behavior comes from ClassCardItem.
 */
package com.calnotia.aylelrpgleveling.item;

public class ArcherCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "archer";
    }
}

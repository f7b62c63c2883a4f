/*
 * Overrides getCardId to return "adventurer"; all other behavior comes from ClassCardItem.
 */
package com.calnotia.aylelrpgleveling.item;

public class AdventurerCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "adventurer";
    }
}

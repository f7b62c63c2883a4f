/*
 * Overrides getCardId to return "assassin"; all other behavior comes from ClassCardItem.
 */
package com.calnotia.aylelrpgleveling.item;

public class AssassinCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "assassin";
    }
}

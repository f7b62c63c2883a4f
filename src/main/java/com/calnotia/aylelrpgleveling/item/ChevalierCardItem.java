/*
 * Overrides getCardId to return "chevalier"; all other behavior comes from ClassCardItem.
 */
package com.calnotia.aylelrpgleveling.item;

public class ChevalierCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "chevalier";
    }
}

package com.calnotia.aylelrpgleveling.item;

/**
 * Carte pour la classe Mage Eau.
 */
public class MageEauCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        // Registry key for the Mage Eau card; it must match its definition.
        return "mage_eau";
    }
}

package com.calnotia.aylelrpgleveling.item;

/** Carte de classe "mage_neige". */
public class MageNeigeCardItem extends ClassCardItem {
    /**
     * Must match a ClassCardRegistry id; unknown ids render generic tooltips.
     */
    @Override public String getCardId() { return "mage_neige"; }
}

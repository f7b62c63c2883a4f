package com.calnotia.aylelrpgleveling.item.rpg;

/**
 * Tout item custom rollé selon une fiche config implémente cette interface.
 */
public interface RPGConfiguredItem {
    /** ID de fiche associé à l'item. */
    String getItemConfigId();
}

package com.calnotia.aylelrpgleveling.compat.bettercombat;

import net.minecraftforge.fml.ModList;

/**
 * Compatibilité optionnelle avec Better Combat : indique seulement si le mod
 * "bettercombat" est chargé.
 */
public class BetterCombatCompat {

    /**
     * Evaluated once when the class loads; isLoaded only returns this cached value.
     */
    private static final boolean LOADED = ModList.get().isLoaded("bettercombat");

    public static boolean isLoaded() {
        return LOADED;
    }
}

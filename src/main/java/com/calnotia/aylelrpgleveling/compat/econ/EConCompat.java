package com.calnotia.aylelrpgleveling.compat.econ;

import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;

import net.minecraftforge.fml.ModList;

/**
 * Presence test for EconMC. Balance access goes through {@link MerchantEconomyHandler}, which owns the
 * {@code IValensProvider} abstraction; EconMC's own API is touched only from {@link EConValensProvider}.
 */
public class EConCompat {

    /**
     * Read once when the class initialises and cached for the life of the JVM.
     */
    private static final boolean LOADED = ModList.get().isLoaded("econmc");

    public static boolean isLoaded() { return LOADED; }

    /**
     * True if a Valens read/write impl is available — either a registered {@code IValensProvider} or
     * {@code econmc} — or if the emerald fallback is enabled in the merchant config.
     */
    public static boolean isTransactionAvailable() {
        // Also true in pure emerald mode, so true here does not mean a Valens provider exists.
        return MerchantEconomyHandler.isValensAvailable()
                || MerchantConfigLoader.isEmeraldFallback();
    }
}

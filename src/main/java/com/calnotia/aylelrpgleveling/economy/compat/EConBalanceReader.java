package com.calnotia.aylelrpgleveling.economy.compat;

import com.calnotia.aylelrpgleveling.compat.econ.EConCompat;
import com.fishguy129.econmc.data.BalanceSavedData;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Leitura de saldos do E-Con via {@link BalanceSavedData} (API nativa).
 */
public final class EConBalanceReader {
    private EConBalanceReader() {}

    public static boolean isAvailable() {
        return EConCompat.isLoaded();
    }

    /**
     * @return snapshot dos saldos, ou mapa vazio se o E-Con estiver indisponível ou a leitura falhar
     */
    public static Map<UUID, Long> getAllBalances(MinecraftServer server) {
        if (server == null) {
            return Collections.emptyMap();
        }
        if (!EConCompat.isLoaded()) {
            return Collections.emptyMap();
        }
        // Catching Throwable also covers errors such as NoClassDefFoundError, so callers always
        // get a map, which is empty on failure.
        try {
            return readSnapshot(server);
        } catch (Throwable t) {
            return Collections.emptyMap();
        }
    }

    /**
     * BalanceSavedData is referenced only in this method, which runs after the isLoaded check.
     */
    private static Map<UUID, Long> readSnapshot(MinecraftServer server) {
        return BalanceSavedData.get(server).getAllBalancesSnapshot();
    }
}

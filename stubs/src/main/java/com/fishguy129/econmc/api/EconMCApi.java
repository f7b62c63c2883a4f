// Stand-in for EconMC's EconMCApi: only the members this mod calls.
package com.fishguy129.econmc.api;

import com.fishguy129.econmc.data.BalanceSavedData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class EconMCApi {
    private EconMCApi() {
    }

    public static long getBalance(MinecraftServer server, UUID playerId) {
        return BalanceSavedData.get(server).getBalance(playerId);
    }

    /** Takes the amount when the balance covers it; false (and nothing taken) otherwise. */
    public static boolean trySubtract(MinecraftServer server, UUID playerId, long amount) {
        BalanceSavedData data = BalanceSavedData.get(server);
        long balance = data.getBalance(playerId);
        if (amount < 0 || balance < amount) return false;
        data.setBalance(playerId, balance - amount);
        return true;
    }

    public static void addBalance(MinecraftServer server, UUID playerId, long amount) {
        BalanceSavedData data = BalanceSavedData.get(server);
        data.setBalance(playerId, data.getBalance(playerId) + amount);
    }
}

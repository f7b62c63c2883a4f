/*
 * Adapts the IValensProvider calls to EconMC's static API. Each method checks for null or
 * non-positive input first, then wraps the EconMC call in a catch of Throwable. Any failure from
 * the other mod therefore becomes a sentinel value (-1, false or an empty map) instead of an
 * exception reaching the caller.
 */
package com.calnotia.aylelrpgleveling.compat.econ;

import com.calnotia.aylelrpgleveling.api.economy.IValensProvider;
import com.fishguy129.econmc.api.EconMCApi;
import com.fishguy129.econmc.api.EconMCMenuApi;
import com.fishguy129.econmc.data.BalanceSavedData;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Built-in {@link IValensProvider} backed by EconMC's public Java API
 * ({@link EconMCApi} / {@link EconMCMenuApi}). A provider registered through
 * {@link MerchantEconomyHandler#registerProvider} takes precedence over this one.
 */
final class EConValensProvider implements IValensProvider {

    @Override
    public long getBalance(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) return -1L;          // -1 = balance unavailable
        try { return EconMCApi.getBalance(server, playerId); }
        catch (Throwable t) { return -1L; }
    }

    @Override
    public boolean tryWithdraw(MinecraftServer server, UUID playerId, long amount) {
        // Zero or negative amounts are refused with false instead of being passed to EconMC.
        if (server == null || playerId == null || amount <= 0) return false;
        // Success is whatever trySubtract reports, so false means nothing was taken.
        try { return EconMCApi.trySubtract(server, playerId, amount); }
        catch (Throwable t) { return false; }
    }

    @Override
    public boolean deposit(MinecraftServer server, UUID playerId, long amount) {
        if (server == null || playerId == null || amount <= 0) return false;
        // addBalance returns nothing, so true means only that the call completed without throwing.
        try { EconMCApi.addBalance(server, playerId, amount); return true; }
        catch (Throwable t) { return false; }
    }

    @Override
    public Map<UUID, Long> getAllBalances(MinecraftServer server) {
        if (server == null) return Collections.emptyMap();
        // Balances come from EconMC's saved data as a snapshot map. Any error yields an empty map.
        try { return BalanceSavedData.get(server).getAllBalancesSnapshot(); }
        catch (Throwable t) { return Collections.emptyMap(); }
    }

    @Override
    public boolean hasMarket() { return true; }

    @Override
    public void openMarket(ServerPlayer player) {
        // Errors are swallowed, so a failed open gives the player no feedback.
        try { EconMCMenuApi.openShop(player); } catch (Throwable ignored) {}
    }
}

package com.calnotia.aylelrpgleveling.economy.compat;

import com.fishguy129.econmc.api.EconMCMenuApi;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ponte para o menu de mercado do E-Con ({@link com.fishguy129.econmc.api.EconMCMenuApi}).
 */
public final class EConMenuBridge {
    private EConMenuBridge() {}

    /**
     * This method does no availability check of its own; the packet handler checks
     * EConCompat.isLoaded() first.
     */
    public static void openMarket(ServerPlayer player) {
        EconMCMenuApi.openShop(player);
    }
}

// Stand-in for EconMC's EconMCMenuApi: only the members this mod calls.
package com.fishguy129.econmc.api;

import net.minecraft.server.level.ServerPlayer;

public class EconMCMenuApi {
    private EconMCMenuApi() {
    }

    /** Opens EconMC's market screen for the player: that screen belongs to the other mod, so nothing is shown here. */
    public static void openShop(ServerPlayer player) {
    }
}

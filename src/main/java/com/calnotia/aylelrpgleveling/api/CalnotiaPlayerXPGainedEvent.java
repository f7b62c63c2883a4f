package com.calnotia.aylelrpgleveling.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge bus event carrying a player and the amount of XP they gained.
 */
public class CalnotiaPlayerXPGainedEvent extends Event {
    private final ServerPlayer player;
    /**
     * Not cancellable and carries no result; the amount is stored as given, with no check for zero
     * or negative values.
     */
    private final long amount;

    public CalnotiaPlayerXPGainedEvent(ServerPlayer player, long amount) {
        this.player = player;
        this.amount = amount;
    }

    public ServerPlayer getPlayer() { return player; }
    public long getAmount() { return amount; }
}

package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus for a gear-repair pulse on a player.
 */
public class CalnotiaPlayerGearRepairPulseEvent extends Event {
    private final ServerPlayer player;
    private final double fraction;

    /**
     * Fraction is not clamped. For example, 0.25 on a piece with max durability 400 means 100
     * points of repair.
     */
    public CalnotiaPlayerGearRepairPulseEvent(ServerPlayer player, double fraction) {
        this.player = player;
        this.fraction = fraction;
    }

    /** The player receiving the gear-repair pulse. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The fraction of each piece's max durability to repair in this pulse. */
    public double getFraction() {
        return fraction;
    }
}

package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Request to reduce a player's active spell cooldowns by a percentage of
 * each cooldown's full duration.
 */
public class CalnotiaSpellCooldownReductionRequestEvent extends Event {
    private final ServerPlayer player;
    private final double percentOfFullCooldown;
    private final String sourceId;

    public CalnotiaSpellCooldownReductionRequestEvent(ServerPlayer player, double percentOfFullCooldown, String sourceId) {
        this.player = player;
        // Negative input becomes 0.0, so a request can never lengthen cooldowns. For example, -0.2
        // stores 0.0 and 0.3 stays 0.3, and values above 1 are not capped.
        this.percentOfFullCooldown = Math.max(0.0D, percentOfFullCooldown);
        this.sourceId = sourceId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Fraction of each cooldown's full duration to remove; never negative. */
    public double getPercentOfFullCooldown() {
        return percentOfFullCooldown;
    }

    /** Identifier of the system that fired this request. */
    public String getSourceId() {
        return sourceId;
    }
}

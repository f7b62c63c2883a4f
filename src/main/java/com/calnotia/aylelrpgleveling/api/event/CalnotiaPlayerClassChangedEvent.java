package com.calnotia.aylelrpgleveling.api.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when a player's class changes. Either class
 * ID may be {@code null}.
 */
public class CalnotiaPlayerClassChangedEvent extends Event {
    private final ServerPlayer player;
    @Nullable
    private final String previousClassId;
    @Nullable
    private final String newClassId;

    /**
     * Both IDs are kept as given, including null. Listeners must null-check each getter before
     * comparing class IDs.
     */
    public CalnotiaPlayerClassChangedEvent(ServerPlayer player, @Nullable String previousClassId, @Nullable String newClassId) {
        this.player = player;
        this.previousClassId = previousClassId;
        this.newClassId = newClassId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Nullable
    public String getPreviousClassId() {
        return previousClassId;
    }

    @Nullable
    public String getNewClassId() {
        return newClassId;
    }
}

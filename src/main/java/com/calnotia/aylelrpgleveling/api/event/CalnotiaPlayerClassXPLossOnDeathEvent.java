package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus before a player loses class XP on death.
 * Cancelling this event prevents that class-XP loss.
 */
@Cancelable
public class CalnotiaPlayerClassXPLossOnDeathEvent extends Event {
    private final ServerPlayer player;
    private final String classId;
    private final long xpLost;

    /**
     * XpLost is stored without clamping. Cancelling drops the whole loss, because the event offers
     * no way to reduce the amount.
     */
    public CalnotiaPlayerClassXPLossOnDeathEvent(ServerPlayer player, String classId, long xpLost) {
        this.player = player;
        this.classId = classId;
        this.xpLost = xpLost;
    }

    /** The player about to lose class XP. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The class ID whose progress is being reduced. */
    public String getClassId() {
        return classId;
    }

    /** The XP amount to be lost. */
    public long getXpLost() {
        return xpLost;
    }
}

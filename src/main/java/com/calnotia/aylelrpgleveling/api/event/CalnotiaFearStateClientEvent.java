package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus on the <b>logical client</b> when an entity's
 * Fear state changes — both when it starts (ticks > 0) and when it ends
 * (ticks == 0).
 */
public class CalnotiaFearStateClientEvent extends Event {
    private final Entity entity;
    private final int ticks;

    public CalnotiaFearStateClientEvent(Entity entity, int ticks) {
        this.entity = entity;
        this.ticks = ticks;
    }

    /** The feared entity. */
    public Entity getEntity() {
        return entity;
    }

    /** Ticks remaining; 0 means Fear just ended for this entity. */
    public int getTicks() {
        return ticks;
    }

    /**
     * This depends only on ticks. For example, 40 gives true and 0 gives false, and a negative
     * value would also read as not starting.
     */
    public boolean isStarting() {
        return ticks > 0;
    }
}

package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus on the <b>logical client</b> when an entity's
 * Frost stacks or Frozen state change.
 */
public class CalnotiaFrostStateClientEvent extends Event {
    private final Entity entity;
    private final int stacks;
    private final int frozenTicks;

    /**
     * Stacks and frozenTicks are independent. An event with 3 stacks and 0 frozenTicks means Frost
     * is still active but not Frozen.
     */
    public CalnotiaFrostStateClientEvent(Entity entity, int stacks, int frozenTicks) {
        this.entity = entity;
        this.stacks = stacks;
        this.frozenTicks = frozenTicks;
    }

    /** The affected entity. */
    public Entity getEntity() {
        return entity;
    }

    /** Frost stack count; 0 means Frost ended for this entity. */
    public int getStacks() {
        return stacks;
    }

    /** Frozen duration; 0 means Frozen ended for this entity. */
    public int getFrozenTicks() {
        return frozenTicks;
    }

    /** Whether this entity is currently frozen. */
    public boolean isFreezing() {
        // This reads only frozenTicks, so an entity with Frost stacks but no Frozen time returns
        // false.
        return frozenTicks > 0;
    }
}

package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when an entity's Frozen state ends.
 * {@link #isRemovedEarly()} indicates whether it was removed early or ran
 * its full duration.
 */
public class CalnotiaFrozenEndedEvent extends Event {
    private final LivingEntity entity;
    private final LivingEntity freezer;
    private final boolean removedEarly;

    /**
     * Freezer is stored with no null check. The event is not cancelable, so listeners cannot undo
     * the end of Frozen, only react to how it ended.
     */
    public CalnotiaFrozenEndedEvent(LivingEntity entity, LivingEntity freezer, boolean removedEarly) {
        this.entity = entity;
        this.freezer = freezer;
        this.removedEarly = removedEarly;
    }

    /** The entity that was Frozen. */
    public LivingEntity getEntity() {
        return entity;
    }

    /** The entity that applied Freeze. */
    public LivingEntity getFreezer() {
        return freezer;
    }

    /** {@code true} if Frozen was removed early; {@code false} if it ran its full duration. */
    public boolean isRemovedEarly() {
        return removedEarly;
    }
}

package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when a pet's worn items change.
 */
public class CalnotiaPetWornItemsChangedEvent extends Event {
    private final LivingEntity pet;
    private final boolean pieceBroken;

    /**
     * The pet is stored as passed. With no cancel state, listeners can react to the change but
     * cannot stop it.
     */
    public CalnotiaPetWornItemsChangedEvent(LivingEntity pet, boolean pieceBroken) {
        this.pet = pet;
        this.pieceBroken = pieceBroken;
    }

    public LivingEntity getPet() {
        return pet;
    }

    /**
     * Whether this change came from a piece breaking ({@code true}) rather
     * than a normal change ({@code false}).
     */
    public boolean isPieceBroken() {
        return pieceBroken;
    }
}

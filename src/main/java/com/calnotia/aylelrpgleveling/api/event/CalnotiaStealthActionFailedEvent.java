package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when a stealth action against a target fails.
 * Reports the action and the witness count.
 */
public class CalnotiaStealthActionFailedEvent extends Event {

    public enum Action {
        PICKPOCKET,
        POISON
    }

    private final ServerPlayer thief;
    private final LivingEntity target;
    private final Action action;
    private final int witnesses;

    public CalnotiaStealthActionFailedEvent(ServerPlayer thief, LivingEntity target, Action action, int witnesses) {
        this.thief = thief;
        this.target = target;
        this.action = action;
        // Negative counts are stored as 0, so -3 becomes 0. Listeners can use the value as a plain
        // count without their own check.
        this.witnesses = Math.max(0, witnesses);
    }

    public ServerPlayer getThief() {
        return thief;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public Action getAction() {
        return action;
    }

    /** Count of witnesses; never negative. */
    public int getWitnessCount() {
        return witnesses;
    }

    /** Whether the target was a player. */
    public boolean wasTargetPlayer() {
        // This checks the runtime type, so any non-player LivingEntity, such as a mob or villager,
        // returns false.
        return target instanceof ServerPlayer;
    }
}

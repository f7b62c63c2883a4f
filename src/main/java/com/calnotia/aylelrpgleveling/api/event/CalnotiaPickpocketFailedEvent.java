package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Tiré lorsqu'une tentative de vol échoue.
 * Permet aux addons d'appliquer des conséquences.
 */
public class CalnotiaPickpocketFailedEvent extends Event {

    /**
     * This tells listeners whether the roll itself failed or a witness saw the theft, so each
     * cause can have different consequences.
     */
    public enum FailureCause {
        /** Échec du jet de vol lui-même. */
        ATTEMPT_FAILED,
        /** Le vol a été observé par un témoin. */
        SPOTTED_BY_WITNESS
    }

    private final ServerPlayer thief;
    private final LivingEntity target;
    private final FailureCause cause;
    private final boolean targetWasPlayer;

    public CalnotiaPickpocketFailedEvent(ServerPlayer thief, LivingEntity target, FailureCause cause) {
        this.thief           = thief;
        this.target          = target;
        this.cause           = cause;
        // The flag is computed once, when the event is built. A null target gives false.
        this.targetWasPlayer = target instanceof ServerPlayer;
    }

    public ServerPlayer getThief()         { return thief; }
    public LivingEntity getTarget()        { return target; }
    public FailureCause getCause()         { return cause; }

    /** Vrai si la cible est un autre joueur. */
    public boolean wasTargetPlayer()       { return targetWasPlayer; }
}

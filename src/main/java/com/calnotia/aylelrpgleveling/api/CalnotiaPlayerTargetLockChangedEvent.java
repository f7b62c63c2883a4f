package com.calnotia.aylelrpgleveling.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Événement Forge lancé quand la cible verrouillée d'un joueur change.
 */
public class CalnotiaPlayerTargetLockChangedEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;
    private final boolean ally;

    /**
     * All fields are final, so listeners can read the lock change but cannot alter it through the
     * event.
     */
    public CalnotiaPlayerTargetLockChangedEvent(ServerPlayer player, LivingEntity target, boolean ally) {
        this.player = player;
        this.target = target;
        this.ally = ally;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Vrai si le verrouillage porte sur un allié. */
    public boolean isAllyLock() {
        return ally;
    }
}

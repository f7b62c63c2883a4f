package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus for a Shadow double strike by {@code player}
 * against {@code target}.
 */
public class CalnotiaAssassinShadowDoubleStrikeEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;

    /**
     * Both entities are stored as passed, with no null check. The event has no damage value or
     * cancel state, so listeners can only react to the strike.
     */
    public CalnotiaAssassinShadowDoubleStrikeEvent(ServerPlayer player, LivingEntity target) {
        this.player = player;
        this.target = target;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public LivingEntity getTarget() {
        return target;
    }
}

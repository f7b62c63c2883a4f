package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when a player dodges an incoming attack.
 */
public class CalnotiaPlayerDodgedAttackEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity attacker;
    private final boolean physical;

    /**
     * Physical is a single flag, so false covers every non-physical dodge with no finer kind. The
     * attacker is stored without a null check.
     */
    public CalnotiaPlayerDodgedAttackEvent(ServerPlayer player, LivingEntity attacker, boolean physical) {
        this.player = player;
        this.attacker = attacker;
        this.physical = physical;
    }

    /** The player who dodged the attack. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The entity whose attack was dodged. */
    public LivingEntity getAttacker() {
        return attacker;
    }

    /** {@code true} for a physical dodge, {@code false} otherwise. */
    public boolean isPhysical() {
        return physical;
    }
}

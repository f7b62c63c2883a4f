package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when a player auto-attacks with a staff.
 * Listeners that actually fire the attack report it via {@link #markShot()}.
 */
public class CalnotiaStaffAutoAttackEvent extends Event {
    private final ServerPlayer player;
    private final ItemStack staff;
    /**
     * This starts false and only markShot sets it. Nothing clears it, so isShot stays true once
     * any listener has fired the attack.
     */
    private boolean shot;

    public CalnotiaStaffAutoAttackEvent(ServerPlayer player, ItemStack staff) {
        this.player = player;
        this.staff = staff;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ItemStack getStaff() {
        return staff;
    }

    /** Reports that an attack was actually fired. */
    public void markShot() {
        this.shot = true;
    }

    public boolean isShot() {
        return shot;
    }
}

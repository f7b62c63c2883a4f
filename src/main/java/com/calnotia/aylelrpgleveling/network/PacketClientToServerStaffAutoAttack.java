/*
 * Runs a server-side automatic attack with the mana staff in the player's main hand when the
 * client signals one. The packet has no payload. The handler checks each gate in turn and returns
 * silently if one fails: the sender, the staff type, the level requirement and the item cooldown.
 * RPG staffs fire their own bolt, while other mana staffs post an event whose listeners decide
 * whether a shot happened. Only after a shot does it swing the arm, damage the staff by one and
 * put the item on a cooldown based on the player's attacks per second.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerStaffAutoAttack {

    /**
     * No fields are read; the packet itself is the whole signal.
     */
    public static PacketClientToServerStaffAutoAttack decode(FriendlyByteBuf buf) {
        return new PacketClientToServerStaffAutoAttack();
    }

    public static void encode(PacketClientToServerStaffAutoAttack packet, FriendlyByteBuf buf) {
    }

    public static void handle(PacketClientToServerStaffAutoAttack packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) {
                return;
            }

            ItemStack staff = player.m_21205_();
            if (!RPGWeaponTypeClassifier.isManaStaff(staff)) {
                return;
            }
            if (!WornItemStatRules.meetsLevelRequirement(player, staff)) {
                return;
            }
            // This cooldown is the one set at the end of a successful shot, so it is what limits
            // how often the client's requests can fire.
            if (player.m_36335_().m_41519_(staff.m_41720_())) {
                return;
            }

            //RPG staffs fire their own bolt; other mana staffs go through the
            //auto-attack event.
            boolean shot;
            net.minecraft.world.item.Item staffItem = staff.m_41720_();
            if (staffItem instanceof com.calnotia.aylelrpgleveling.item.rpg.RPGStaffItem rpgStaff) {
                shot = rpgStaff.fireAutoBolt(player);
            } else {
                com.calnotia.aylelrpgleveling.api.event.CalnotiaStaffAutoAttackEvent evt =
                        new com.calnotia.aylelrpgleveling.api.event.CalnotiaStaffAutoAttackEvent(player, staff);
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(evt);
                // If no listener marks the event as shot, nothing else happens: no swing, no
                // damage, no cooldown.
                shot = evt.isShot();
            }
            if (!shot) {
                return;
            }
            player.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            // Durability loss of one per shot; the callback runs on break for the main hand, which
            // holds the staff.
            staff.m_41622_(1, player, p -> p.m_21190_(net.minecraft.world.InteractionHand.MAIN_HAND));

            // The cooldown length comes from the player's current attacks per second, so raising
            // that stat shortens the wait between shots.
            player.m_36335_().m_41524_(staff.m_41720_(),
                    AutoAttackRules.ticksBetweenAttacks(com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender.getAttacksPerSecond(player)));
        });
        context.setPacketHandled(true);
    }
}

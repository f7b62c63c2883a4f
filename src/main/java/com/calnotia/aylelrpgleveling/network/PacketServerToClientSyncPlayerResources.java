/*
 * Sends current and maximum mana and endurance from server to client as four floats. handle moves
 * the work onto the client's main thread. There the current values go into the local player's
 * capability, and all four values go into PlayerRPGClientDataCache.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncPlayerResources {
    private final float currentMana;
    private final float currentEndurance;
    private final float manaMax;
    private final float enduranceMax;

    public PacketServerToClientSyncPlayerResources(float currentMana, float currentEndurance, float manaMax, float enduranceMax) {
        this.currentMana = currentMana;
        this.currentEndurance = currentEndurance;
        this.manaMax = manaMax;
        this.enduranceMax = enduranceMax;
    }

    public static void encode(PacketServerToClientSyncPlayerResources packet, FriendlyByteBuf buf) {
        // The order is current mana, current endurance, max mana, max endurance. decode reads in
        // that order because Java evaluates constructor arguments left to right.
        buf.writeFloat(packet.currentMana);
        buf.writeFloat(packet.currentEndurance);
        buf.writeFloat(packet.manaMax);
        buf.writeFloat(packet.enduranceMax);
    }

    public static PacketServerToClientSyncPlayerResources decode(FriendlyByteBuf buf) {
        return new PacketServerToClientSyncPlayerResources(
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat()
        );
    }

    public static void handle(PacketServerToClientSyncPlayerResources packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(packet))
        );
        contextSupplier.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(PacketServerToClientSyncPlayerResources packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Unlike the player data packet, nothing is kept for later, so an update that arrives
        // before the local player exists is dropped.
        if (player == null) {
            return;
        }
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(capability -> {
            capability.setCurrentMana(packet.currentMana);
            capability.setCurrentEndurance(packet.currentEndurance);
            // Only the current values are stored on the capability, and the resources dirty flag
            // is cleared after they are set.
            capability.clearResourcesDirty();
        });
        // The maxima reach only this cache, which is updated whether or not the capability is
        // present, as long as a player exists.
        PlayerRPGClientDataCache.updateResources(
                packet.currentMana,
                packet.currentEndurance,
                packet.manaMax,
                packet.enduranceMax
        );
    }
}

/*
 * Client-to-server request with no payload: encode writes nothing and decode builds a fresh
 * instance. The handler queues its work, then marks the packet handled right away. The queued work
 * drops the request when there is no sender or the sender's f_36096_ is not an ItemBuyerMenu. If
 * E-Con is not loaded, it sends a translated chat message instead. Otherwise it calls m_6915_ on
 * the player and then opens the E-Con market through EConMenuBridge.
 */
package com.calnotia.aylelrpgleveling.economy.network;

import com.calnotia.aylelrpgleveling.compat.econ.EConCompat;
import com.calnotia.aylelrpgleveling.economy.compat.EConMenuBridge;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cliente → servidor: abre o menu de mercado do E-Con para o jogador com {@link ItemBuyerMenu} aberto.
 */
public class PacketClientToServerRequestOpenMarket {

    public static void encode(PacketClientToServerRequestOpenMarket packet, FriendlyByteBuf buf) {
    }

    public static PacketClientToServerRequestOpenMarket decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestOpenMarket();
    }

    public static void handle(PacketClientToServerRequestOpenMarket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // This makes the market reachable only while an ItemBuyerMenu is open; a request from
            // any other screen does nothing.
            if (!(player.f_36096_ instanceof ItemBuyerMenu)) {
                return;
            }
            // This check comes before any call into EConMenuBridge, so the E-Con API class it
            // references is reached only when E-Con is present.
            if (!EConCompat.isLoaded()) {
                player.m_213846_(Component.m_237115_("chat.aylelrpgleveling.merchant.market_unavailable"));
                return;
            }
            player.m_6915_();
            EConMenuBridge.openMarket(player);
        });
        ctx.get().setPacketHandled(true);
    }
}

package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.combat.EntityShieldClientCache;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestSync;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resynchronise l'état du serveur quand le joueur client est recréé (changement de dimension, etc.).
 *
 * Quand le client reçoit une nouvelle instance de joueur ([ClientPlayerNetworkEvent.Clone]),
 * on vide le cache client des boucliers et on envoie [PacketClientToServerRequestSync] au serveur
 * pour recevoir un snapshot complet.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class PlayerRPGClientDimensionChangeHandler {

    /**
     * Runs when the client gets a new player instance. The cached shield data is cleared before
     * the full snapshot is requested, so old entries are not shown while the reply is on its way.
     */
    @SubscribeEvent
    public static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        // Vider le cache client des boucliers d'entités
        EntityShieldClientCache.clear();

        // Demander un snapshot complet au serveur.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestSync());
    }
}

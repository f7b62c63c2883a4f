/*
 * On the client's LoggingOut event, calls the clear methods of the potion-potency active-effect
 * store, the client potency rule table and the entity shield client cache, so a later connection
 * does not start from data received during this one.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.combat.EntityShieldClientCache;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyActiveEffectStore;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nettoyage côté client, à la déconnexion, des données de potency et du cache des boucliers.
 */
@Mod.EventBusSubscriber(
        modid = "aylelrpgleveling",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class PotionPotencyClientDataClearOnLogoutHandler {

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        PotionPotencyActiveEffectStore.clearClient();
        PotionPotencyRules.clearClientTable();
        EntityShieldClientCache.clear();
    }

    /**
     * The private constructor keeps the class as a holder for its static event handler only.
     */
    private PotionPotencyClientDataClearOnLogoutHandler() {}
}

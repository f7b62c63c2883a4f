package com.calnotia.aylelrpgleveling.compat.curios;

import com.calnotia.aylelrpgleveling.handler.PlayerRPGItemEquipHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

/**
 * Ecoute les changements d'objets dans les slots Curios pour rafraichir les
 * restrictions/bonus du joueur cote serveur.
 */
public final class CuriosEquipmentChangeListener {

    private CuriosEquipmentChangeListener() {
        // Utilitaire statique.
    }

    /** Abonne le listener a l'evenement Curios de changement d'objet. */
    public static void register() {
        // Registers a handler typed on the Curios event class, so call this only once Curios is
        // known to be loaded.
        MinecraftForge.EVENT_BUS.addListener(CuriosEquipmentChangeListener::onCurioChange);
    }

    private static void onCurioChange(CurioChangeEvent event) {
        // Only server-side players are refreshed. Other entities and client-side players firing
        // the same event are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerRPGItemEquipHandler.onWornItemChanged(player, event.getFrom(), event.getTo());
    }
}

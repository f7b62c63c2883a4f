package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Réapplique les données PlayerRPGData au respawn du joueur et les synchronise vers le client.
 *
 * Couvre deux situations :
 *
 * 1. MORT (joueur retourne au spawn) -> PlayerEvent.PlayerRespawnEvent
 * 2. SORTIE DE L'END -> aussi PlayerRespawnEvent, avec isEndConquered() vrai.
 *
 * La copie de la capability est faite par PlayerRPGDataCloneOnRespawnHandler.
 *
 * Après un respawn (player entity reconstruite), les modificateurs d'attributs
 * doivent être réappliqués, puis l'état complet est renvoyé au client.
 */
@Mod.EventBusSubscriber
public class PlayerRPGDataRespawnHandler {

    /**
     * Déclenché après la reconstruction du ServerPlayer.
     * Re-applique les modificateurs d'attributs sur la nouvelle entité.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // If the capability is absent, modifiers, health and resources are all skipped, but the
        // client sync below still runs.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            // Les AttributeInstance(s) est(sont) une nouvelle(s) instance(s) côté serveur - il faut re-appliquer les modifs.
            PlayerStatPointSpender.applyAttributeModifiers(player, data);
            // This consumes the health remembered by the clone handler when leaving the End. It
            // runs after the modifiers are reapplied.
            PlayerStatPointSpender.restoreRememberedHealth(player);

            // Pas de restauration complète des ressources en sortie de l'End.
            if (!event.isEndConquered()) {
                // Runs last, after the remembered health, and only for a death respawn. Leaving
                // the End keeps current mana and endurance.
                PlayerResourceFullRestorer.restoreAll(player, data);
            }
        });

        // Resynchronise l'état complet du joueur vers le client.
        PlayerRPGLevelManager.syncFullPlayerStateToClient(player);
    }
}

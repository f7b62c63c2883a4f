package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataImpl;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataSerializer;
import com.calnotia.aylelrpgleveling.classes.handler.ActiveSkillCastManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sauvegarde les données RPG du joueur à la déconnexion.
 *
 * Utilise [PlayerRPGDataSerializer] pour centraliser la logique de persistance.
 * Ne sauvegarde que si les données sont marquées dirty.
 */
@Mod.EventBusSubscriber
public class PlayerRPGDataSaveOnLogoutHandler {

    /**
     * Nettoie l'état de compétences du joueur, mémorise sa santé, capture son XP pour le
     * classement, puis sérialise la capability si elle a été modifiée.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players are handled, so non-server players get no cleanup, health memory or
        // save.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Libère l'état des compétences actives du joueur.
        ActiveSkillCastManager.onPlayerLogout(player);

        // Mémoriser la santé pour la restaurer à la reconnexion
        com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender.rememberHealthToRestore(player, player.m_21223_());

        // Snapshot XP de classe pour le site de classement
        com.calnotia.aylelrpgleveling.site.SiteRankingExporter.capturePlayerXp(player);

        // Skill cleanup, health memory and the XP snapshot happen on every logout. Only
        // serialisation depends on the dirty flag.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            if (!data.isDirty()) return; // Aucune donnée modifiée : pas besoin d'écrire

            // The cast assumes the capability is a PlayerRPGDataImpl. Any other implementation
            // throws ClassCastException here.
            PlayerRPGDataSerializer.serialize((PlayerRPGDataImpl) data);

            // Cleared only after serialize returns, so if it throws, the data stays marked dirty.
            data.clearDirty();
            CalnotiaRPGLevelingMod.LOGGER.debug(
                "[CalnotiaRPGLeveling] Données RPG sauvegardées pour {}",
                player.m_7755_().getString()
            );
        });
    }


}

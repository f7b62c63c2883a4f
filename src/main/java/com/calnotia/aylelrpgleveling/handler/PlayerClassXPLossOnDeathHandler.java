package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassXPLossOnDeathEvent;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Perte d'XP de classe à la mort du joueur.
 *
 * Applique le pourcentage configuré du budget d'XP requis au prochain niveau, plafonné à l'XP
 * actuelle. Déclenche {@code CalnotiaPlayerClassXPLossOnDeathEvent} avant de modifier le capability,
 * pour permettre aux modules d'annuler la perte.
 *
 * Ne s'applique pas aux morts en mode Créatif, Spectateur, ou si le pourcentage vaut 0.
 */
@Mod.EventBusSubscriber
public class PlayerClassXPLossOnDeathHandler {

    /**
     * LOWEST priority lets every other death listener run first. If one of them cancels the death,
     * this handler is not called, because it does not receive cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;

        double percent = LevelingConfigLoader.getClassXpLossOnDeathPercent();
        // A percent of zero or below turns the loss off entirely.
        if (percent <= 0) return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            String classId = data.getActiveClassId();
            if (classId == null || classId.isEmpty()) return;

            long currentXP = data.getCurrentXP();
            if (currentXP <= 0) return;

            long required = PlayerXPCurveCalculator.getXPRequiredForNextLevel(data.getLevel());
            // The loss is a share of the next-level requirement, not of current XP. For example,
            // 1000 required at 15% gives floor(150.0) = 150, and the min below keeps XP from going
            // under zero.
            long loss = (long) Math.floor(required * percent / 100.0);
            loss = Math.min(currentXP, loss);
            if (loss <= 0) return;

            CalnotiaPlayerClassXPLossOnDeathEvent deathEvent =
                new CalnotiaPlayerClassXPLossOnDeathEvent(player, classId, loss);
            // post returns true when a listener cancels the event. In that case XP, the sync and
            // the chat message are all skipped.
            if (MinecraftForge.EVENT_BUS.post(deathEvent)) return;

            data.setCurrentXP(currentXP - loss);
            // Copies the reduced XP into the per-class store for the active class, so both values
            // stay equal.
            data.setClassXP(classId, data.getCurrentXP());
            PlayerRPGLevelManager.syncPlayerDataToClient(player);
            player.m_213846_(
                Component.m_237110_("chat.aylelrpgleveling.death_xp_loss", new Object[]{loss})
                    .m_130940_(ChatFormatting.RED)
            );
        });
    }
}

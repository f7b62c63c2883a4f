package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Highest damage survived</b> – records the single largest hit an RPG-leveled mob has ever
 * dealt to a player and <em>survived</em>. Survived matters: a hit that kills is not a survived
 * hit.
 * <p>
 * Unlike the mob feats this one hooks <em>damage taken</em> rather than a death.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HighestDamageSurvivedFeatOnPlayerDamageHandler {

    /**
     * Translation key prefix; "new", "own" or "first" is appended to pick the message.
     */
    private static final String KEY = "chat.aylelrpgleveling.feat.highest_damage_survived.";

    /**
     * {@code LOWEST} so we run after other handlers have adjusted the amount – we want the
     * damage that actually lands, not the raw swing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        double damage = event.getAmount();
        // The negated comparison rejects NaN as well as zero and negative amounts.
        if (!(damage > 0.0)) {
            return;
        }
        // Must survive the hit: a hit that would take all remaining health is ignored.
        if (damage >= player.m_21223_()) {
            return;
        }

        // Hits whose source entity is absent or not living are skipped.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        if (!MobLevelOnSpawnHandler.isRpgScaledMob(attacker)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Damage from a player's tamed mob does not count.
        if (HighestMobLevelFeatOnMobDeathHandler.isOwnedByPlayer(attacker, server)) {
            return;
        }

        // Cheap pre-screen before submitting to the saved data.
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        // Checked before the class capability is read, so a hit that is not a personal best costs
        // nothing more.
        if (!registry.wouldBeatPersonalBest("highest_damage_survived", player.m_20148_(), damage)) {
            return;
        }

        // A missing capability and a null class id both become "".
        String classId = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> data.getActiveClassId() == null ? "" : data.getActiveClassId())
                .orElse("");

        WorldFeatSavedData.SubmitResult result = registry.submit("highest_damage_survived",
                player.m_20148_(), damage, MobLevelOnSpawnHandler.getEntityId(attacker),
                classId, server.m_129783_().m_46467_());
        if (!result.isAnnounceable()) {
            return;
        }

        Component attackerName = attacker.m_6095_().m_20676_();
        // Locale.ROOT keeps a dot as the decimal mark on any server locale: 12.345 becomes "12.3".
        String damageText = String.format(Locale.ROOT, "%.1f", damage);
        Component body;
        // NEW_RECORD takes over someone else's record, so only this message also names the
        // previous holder.
        if (result.outcome() == WorldFeatSavedData.SubmitOutcome.NEW_RECORD) {
            body = Component.m_237110_(KEY + "new", player.m_7755_(), damageText,
                    attackerName, WorldFeatAnnouncer.resolvePlayerName(server, result.previousHolder()));
        } else if (result.outcome() == WorldFeatSavedData.SubmitOutcome.OWN_RECORD_BEATEN) {
            body = Component.m_237110_(KEY + "own", player.m_7755_(), damageText, attackerName);
        } else {
            // Any other announceable outcome uses the "first" message.
            body = Component.m_237110_(KEY + "first", player.m_7755_(), damageText, attackerName);
        }
        WorldFeatAnnouncer.announce(server, "highest_damage_survived", "world_feats", body);
    }

    private HighestDamageSurvivedFeatOnPlayerDamageHandler() {
    }
}

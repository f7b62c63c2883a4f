/*
 * Submits the RPG level of each qualifying slain mob to the world feat registry under
 * "highest_mob_level_slain". The kill is credited to the same player the XP handler picks. A
 * persistent-data flag on the mob stops a second death event for it from submitting again, and
 * mobs tamed by a known player are excluded. When the registry reports an announceable outcome, a
 * translated message is chosen by that outcome and broadcast through the announcer.
 * isOwnedByPlayer is public and is also called by the two damage feat handlers.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Highest level mob slain</b> – records the RPG level of the highest-level mob a player has
 * killed.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HighestMobLevelFeatOnMobDeathHandler {

    /** Persistent-data flag marking a mob whose death has already been submitted. */
    private static final String COUNTED_TAG = "aylelrpg_world_feat_counted";

    private static final String KEY = "chat.aylelrpgleveling.feat.highest_mob_level_slain.";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity mob = event.getEntity();
        if (mob.m_9236_().m_5776_()) {
            return;
        }
        // Credit the same player the XP handler credits.
        ServerPlayer player = MobKillGrantsPlayerXPHandler.findXpRecipient(event);
        // With no XP recipient there is nobody to credit, so the death is not recorded.
        if (player == null) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // A mob whose counted flag is already set was submitted by an earlier death event and must
        // not be scored twice.
        if (mob.getPersistentData().m_128471_(COUNTED_TAG)) {
            return;
        }
        if (isOwnedByPlayer(mob, server)) {
            return;
        }

        // A missing capability or uninitialized data both give level 0, which the check below
        // rejects.
        int mobLevel = mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(data -> data.isInitialized() ? data.getLevel() : 0)
                .orElse(0);
        if (mobLevel <= 0) {
            return;
        }
        // The flag is set only after the level check passes, so an unleveled mob is never marked.
        // Setting it before submitting means any repeat death event for this mob stops at the flag
        // check above.
        mob.getPersistentData().m_128379_(COUNTED_TAG, true);

        // An absent capability and a null class id both become an empty string, so submit never
        // receives null.
        String classId = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> data.getActiveClassId() == null ? "" : data.getActiveClassId())
                .orElse("");

        WorldFeatSavedData.SubmitResult result = WorldFeatSavedData.get(server)
                .submit("highest_mob_level_slain", player.m_20148_(), mobLevel,
                        MobLevelOnSpawnHandler.getEntityId(mob), classId,
                        server.m_129783_().m_46467_());
        // Results that are not announceable end here without a message.
        if (!result.isAnnounceable()) {
            return;
        }

        Component mobName = mob.m_6095_().m_20676_();
        Component body;
        // NEW_RECORD also names the previous holder, resolved from its UUID. OWN_RECORD_BEATEN
        // omits that name, and any other announceable outcome uses the "first" key.
        if (result.outcome() == WorldFeatSavedData.SubmitOutcome.NEW_RECORD) {
            body = Component.m_237110_(KEY + "new", player.m_7755_(), mobLevel, mobName,
                    WorldFeatAnnouncer.resolvePlayerName(server, result.previousHolder()));
        } else if (result.outcome() == WorldFeatSavedData.SubmitOutcome.OWN_RECORD_BEATEN) {
            body = Component.m_237110_(KEY + "own", player.m_7755_(), mobLevel, mobName);
        } else {
            body = Component.m_237110_(KEY + "first", player.m_7755_(), mobLevel, mobName);
        }
        WorldFeatAnnouncer.announce(server, "highest_mob_level_slain", "world_feats", body);
    }

    /**
     * Whether the mob is tamed by an owner that the player name directory knows as a player.
     */
    public static boolean isOwnedByPlayer(LivingEntity mob, MinecraftServer server) {
        // Only an OwnableEntity can have an owner. A null owner UUID means not tamed. An owner the
        // name directory has no name for also returns false.
        if (mob instanceof OwnableEntity ownable) {
            UUID owner = ownable.m_21805_();
            return owner != null
                    && PlayerNameDirectoryData.get(server).getPlayerName(owner) != null;
        }
        return false;
    }
}

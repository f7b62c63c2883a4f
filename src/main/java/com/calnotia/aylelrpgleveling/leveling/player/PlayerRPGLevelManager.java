/*
 * Turns XP gains into levels for a player's active class and keeps the client in step. addXP adds
 * the amount, runs the level-up loop, syncs a packet and posts an event. The loop caps levels by
 * config and by the equipped class card tier, and records each new level in the server class
 * ranking. Once any level is crossed, it refreshes set bonuses, attributes and full resources.
 * Ranking leaders are snapshotted before the first recorded level, so the Pantheon announcement
 * can tell a first, kept or taken #1 spot. The sync methods push level, XP, stats, resources,
 * skill slots and card to the client.
 */
package com.calnotia.aylelrpgleveling.leveling.player;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaPlayerXPGainedEvent;
import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.config.WorldFeatConfigLoader;
import com.calnotia.aylelrpgleveling.data.ClassRankingData;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerData;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerResources;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncSkillSlots;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

public class PlayerRPGLevelManager {

    public static void addXP(ServerPlayer player, long amount) {
        // All work happens inside ifPresent, so a player without the RPG data capability gets no
        // XP, no sync and no event.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {

            // With no active class the gain is dropped before the data is touched, because levels
            // are stored per class id.
            if (data.getActiveClassId() == null || data.getActiveClassId().isEmpty()) {
                return;
            }

            // A negative amount is still added and synced; only the event below is skipped for it.
            data.addXP(amount);

            // The level-up runs before the sync, so the packet already carries the new level and
            // the leftover XP.
            checkAndProcessLevelUp(player, data);

            syncPlayerDataToClient(player);
            
            // Dispatcher l'événement pour les autres mods
            if (amount > 0) {
                // Posted after the client sync and only for positive gains, so listeners see
                // already-updated data.
                MinecraftForge.EVENT_BUS.post(new CalnotiaPlayerXPGainedEvent(player, amount));
            }
        });
    }

    private static void checkAndProcessLevelUp(ServerPlayer player, PlayerRPGData data) {
        String classId = data.getActiveClassId();
        if (classId == null || classId.isEmpty()) {
            return;
        }

        // A config max of 0 or less means no global cap, though the card may still set one below.
        int maxLevel = LevelingConfigLoader.getMaxLevel();
        ItemStack equippedCard = data.getEquippedCardStack();
        if (!equippedCard.m_41619_() && equippedCard.m_41720_() instanceof com.calnotia.aylelrpgleveling.item.ClassCardItem cardItem) {
            com.calnotia.aylelrpgleveling.api.card.IClassCard classCard = com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry
                    .get(cardItem.getCardId());
            if (classCard != null) {
                int cardLevel = com.calnotia.aylelrpgleveling.item.ClassCardItem.getCardLevel(equippedCard);
                int tierCap = classCard.getMaxClassLevel(cardLevel);
                // The lower cap wins, and the card cap alone applies when config has none. Config
                // 100 with tierCap 50 gives 50, config 0 with tierCap 50 gives 50, and config 100
                // with tierCap 150 stays 100.
                maxLevel = (maxLevel <= 0 || tierCap < maxLevel) ? tierCap : maxLevel;
            }
        }

        boolean leveledUp = false;

        // Capture feat leaders only when a level is actually crossed (cheap when no level-up)
        boolean featLeadersCaptured = false;
        // These snapshots stay null unless a level is crossed while a server is available.
        ClassRankingData.RankingLeader classLeaderBefore = null;
        ClassRankingData.RankingLeader generalLeaderBefore = null;

        // Loops so that one large gain can cross several levels. At level 5 with 250 XP and 100
        // required per level, two passes leave level 7 with 50 XP, and the third pass stops.
        while (true) {
            int currentLevel = data.getLevel();

            // At the cap, leftover XP is discarded, so a capped player shows 0 current XP.
            if (maxLevel > 0 && currentLevel >= maxLevel) {
                data.setCurrentXP(0);
                break;
            }

            long xpRequired = PlayerXPCurveCalculator.getXPRequiredForNextLevel(currentLevel);

            if (data.getCurrentXP() < xpRequired) {
                break;
            }

            // Subtracting the requirement carries the excess into the next level instead of
            // resetting it.
            data.setCurrentXP(data.getCurrentXP() - xpRequired);
            data.setLevel(currentLevel + 1);
            leveledUp = true;
            // The per-class level and XP entries are kept equal to the active values after every
            // crossed level.
            data.setClassLevel(classId, data.getLevel());
            data.setClassXP(classId, data.getCurrentXP());

            MinecraftServer rankingServer = player.m_20194_();
            if (rankingServer != null) {
                // Leaders are read once, before the first recordClassLevel call, so they reflect
                // the ladder as it stood before this whole gain. Capturing on each pass would
                // compare against levels this same loop already recorded.
                if (!featLeadersCaptured) {
                    ClassRankingData rankingBefore = ClassRankingData.get(rankingServer);
                    Function<UUID, String> names = PlayerNameDirectoryData.get(rankingServer)::getPlayerName;
                    classLeaderBefore = rankingBefore.getLeader(classId, names);
                    generalLeaderBefore = rankingBefore.getLeader("general", names);
                    featLeadersCaptured = true;
                }
                // Each crossed level is recorded, not only the final one.
                ClassRankingData.get(rankingServer).recordClassLevel(player.m_20148_(),
                        player.m_7755_().getString(), classId, data.getLevel(),
                        rankingServer.m_129783_().m_46467_());
            }

            player.m_213846_(
                    Component.m_237110_("chat.aylelrpgleveling.level_up", data.getLevel())
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
            );

            CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] {} est passé niveau {} en classe {}", player.m_7755_().getString(), data.getLevel(), classId);
        }

        // Sync class XP
        data.setClassXP(classId, data.getCurrentXP());
        data.setClassLevel(classId, data.getLevel());

        // Run heavy passive refreshes (set bonuses, attribute modifiers, full restore) only on level-up, not every XP gain
        if (leveledUp) {
            PlayerEquipmentSetBonusTracker.refresh(player);
            PlayerStatPointSpender.applyAttributeModifiers(player, data);
            PlayerResourceFullRestorer.restoreAll(player, data);
        }

        // True only when at least one level was crossed with a non-null server, so plain XP gains
        // never reach the ranking lookups.
        if (featLeadersCaptured) {
            announceClassLevelFeats(player, classId, data.getLevel(), classLeaderBefore,
                    generalLeaderBefore);
        }
    }

    /**
     * World feat when a player holds the {@literal #1} rank on the server Pantheon class
     * ladder or on the general (all-classes) ladder after a level-up.
     */
    private static void announceClassLevelFeats(ServerPlayer player, String classId, int newLevel,
            ClassRankingData.RankingLeader classBefore, ClassRankingData.RankingLeader generalBefore) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Both announcement ids are checked first, so the ranking and name lookups are skipped
        // when neither is enabled.
        boolean classEnabled = WorldFeatConfigLoader.isAnnouncementEnabled("class_level_record");
        boolean generalEnabled = WorldFeatConfigLoader.isAnnouncementEnabled("general_level_record");
        if (!classEnabled && !generalEnabled) {
            return;
        }

        ClassRankingData ranking = ClassRankingData.get(server);
        Function<UUID, String> names = PlayerNameDirectoryData.get(server)::getPlayerName;
        IClassCard card = ClassCardRegistry.get(classId);
        // A class id with no registered card falls back to the raw id as literal text.
        Component className = card != null ? Component.m_237115_(card.getTranslationKey())
                : Component.m_237113_(classId);

        // Each clause compares the leader snapshot taken before the loop with the current leader
        // of the same ladder. A disabled scope yields null.
        Component classClause = classEnabled
                ? buildLevelFeatClause(server, "class", player.m_20148_(), classId, className, classBefore,
                        ranking.getLeader(classId, names))
                : null;
        Component generalClause = generalEnabled
                ? buildLevelFeatClause(server, "general", player.m_20148_(), classId, className, generalBefore,
                        ranking.getLeader("general", names))
                : null;

        // No clause means the player is not #1 on any enabled ladder with this class, so nothing
        // is announced.
        if (classClause == null && generalClause == null) {
            return;
        }

        MutableComponent body = Component.m_237110_("chat.aylelrpgleveling.feat.class_level.main",
                player.m_7755_(), newLevel, className);
        if (classClause != null) {
            body.m_130946_(" ").m_7220_(classClause);
        }
        if (generalClause != null) {
            body.m_130946_(" ").m_7220_(generalClause);
        }

        // When a class clause exists, a combined class and general record is filed under
        // class_level_record. The general id is used only when the class clause is null.
        WorldFeatAnnouncer.announce(server,
                classClause != null ? "class_level_record"
                        : "general_level_record",
                "pantheon", body);
    }

    /** Returns null when the player is not the leader of that scope with this class. */
    private static Component buildLevelFeatClause(MinecraftServer server, String scope, UUID playerUuid,
            String classId, Component className, ClassRankingData.RankingLeader before,
            ClassRankingData.RankingLeader after) {
        // Returns null unless the current leader is this player and the record is held with the
        // class just leveled. On the general ladder, a record held with another class gives no
        // clause.
        if (after == null) {
            return null;
        }
        if (!playerUuid.equals(after.playerUuid())) {
            return null;
        }
        if (!classId.equals(after.classId())) {
            return null;
        }

        // The key suffix picks the wording: first when there was no previous leader, own when the
        // player already held it, new when it was taken from someone else. For example, a general
        // record taken from another player uses chat.aylelrpgleveling.feat.class_level.general.new
        // with that player's name.
        String key = "chat.aylelrpgleveling.feat.class_level." + scope + ".";
        // Only class-scope keys take the class name as an argument. General-scope keys take none,
        // or only the previous holder's name.
        boolean classScope = "class".equals(scope);
        if (before == null) {
            return classScope ? Component.m_237110_(key + "first", className)
                    : Component.m_237115_(key + "first");
        }
        if (playerUuid.equals(before.playerUuid())) {
            return classScope ? Component.m_237110_(key + "own", className)
                    : Component.m_237115_(key + "own");
        }
        // The previous holder's name is looked up through WorldFeatAnnouncer from the old leader's
        // UUID.
        String previousHolder = WorldFeatAnnouncer.resolvePlayerName(server, before.playerUuid());
        return classScope ? Component.m_237110_(key + "new", className, previousHolder)
                : Component.m_237110_(key + "new", previousHolder);
    }

    public static void syncPlayerDataToClient(ServerPlayer player) {
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {

            int level = data.getLevel();
            long currentXP = data.getCurrentXP();
            // The requirement is computed from the level held now, using the same curve the
            // level-up loop uses.
            long xpRequired = PlayerXPCurveCalculator.getXPRequiredForNextLevel(level);
            int availableStatPoints = data.getAvailableStatPoints();

            // Calculer le seuil de la récolte d'âmes du nécromancien
            if ("necromancer".equals(data.getActiveClassId())) {
                ItemStack soulCard = data.getEquippedCardStack();
                int soulTier = soulCard.m_41619_() ? 1 : com.calnotia.aylelrpgleveling.item.ClassCardItem.getCardLevel(soulCard);
                int soulSkillLevel = com.calnotia.aylelrpgleveling.classes.skill.necromancer.NecromancerSoulHarvestSkill.INSTANCE.getSkillLevel(soulTier);
                data.setSoulHarvestThreshold(com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader.getSoulHarvestThreshold(soulSkillLevel));
            }

            // The packet carries spent points per major stat, one entry for every MajorStatType.
            java.util.EnumMap<com.calnotia.aylelrpgleveling.api.type.MajorStatType, Integer> majorStats = new java.util.EnumMap<>(com.calnotia.aylelrpgleveling.api.type.MajorStatType.class);
            for (com.calnotia.aylelrpgleveling.api.type.MajorStatType stat : com.calnotia.aylelrpgleveling.api.type.MajorStatType.values()) {
                majorStats.put(stat, data.getSpentStat(stat));
            }

            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncPlayerData(level, currentXP, xpRequired, availableStatPoints, majorStats,
                            data.getTotalSoulsCollected(),
                            data.getSoulHarvestThreshold(),
                            data.getPickpocketSuccessNpc(),
                            data.getPickpocketSuccessPlayer(),
                            PacketServerToClientSyncPlayerData.captureSoulBonus(data),
                            data.getSoulHarvestTiersEarned(),
                            data.getSoulsSinceLastTier(),
                            PacketServerToClientSyncPlayerData.captureExternalMajorBonus(data),
                            PacketServerToClientSyncPlayerData.captureExternalDerivedPercent(data))
            );
        });
    }

    /**
     * Synchronise l'etat complet apres une action qui peut modifier majeures, bonus de jumelage,
     * maximums derives, progression de classe ou equipements affectant Mana/Endurance.
     */
    public static void syncFullPlayerStateToClient(ServerPlayer player) {
        // Class progression goes first, then player data, resources, skill slots and finally the
        // equipped card, in that order.
        PlayerClassChangeHandler.syncClassProgressionToClient(player);
        syncPlayerDataToClient(player);

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {

            // Max mana and endurance come from the same derived-stat map that restoreAll uses, so
            // the client sees the maxima the server restores to.
            Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(player, data);
            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncPlayerResources(
                            data.getCurrentMana(),
                            data.getCurrentEndurance(),
                            PlayerResourceFullRestorer.maxMana(derived),
                            PlayerResourceFullRestorer.maxEndurance(derived))
            );

            String[] slots = new String[5];
            // Exactly five skill slots, indices 0 to 4, are read and sent.
            for (int i = 0; i < 5; i++) {
                slots[i] = data.getSkillSlot(i);
            }
            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncSkillSlots(slots)
            );
        });

        PlayerClassChangeHandler.syncEquippedCardToClient(player);
    }

    public static int getLevel(ServerPlayer player) {
        // Returns 0 when the capability is absent.
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getLevel)
                .orElse(0);
    }

    public static long getCurrentXP(ServerPlayer player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getCurrentXP)
                .orElse(0L);
    }

    public static long getXPRequiredForNextLevel(ServerPlayer player) {
        // A player without the capability is treated as level 0 for the curve.
        int level = getLevel(player);
        return PlayerXPCurveCalculator.getXPRequiredForNextLevel(level);
    }

}

/*
 * Resolves a thief's pickpocket attempt, started from a spell through resolveFromSpell rather than
 * through onEvent. The attempt is first run through getBlockedMessage, the same check callers can
 * use to show a refusal. It then runs a StealthActionDuel through the thief's RPG data and
 * branches on the outcome. Success on a player moves currency from the target's balance, while
 * success on an NPC creates currency, either with a level-scaled roll and a jackpot chance or with
 * an emerald range set by the card level. Failure on an NPC angers it and sets nearby golems on
 * the thief. Each success raises a counter, syncs the data to the client and can record world
 * feats, and the tooltip shows success chances and counters.
 */
package com.calnotia.aylelrpgleveling.classes.skill.voleur;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPickpocketFailedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.VoleurSkillTierTable;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Compétence Voleur : Vol à la tire.
 *
 * <p>Le vol est résolu via {@link #resolveFromSpell}. Ce handler ne résout pas le vol
 * lui-même depuis {@link #onEvent}.</p>
 */
public class VoleurPickpocketSkill implements IPassiveSkill {

    public static final VoleurPickpocketSkill INSTANCE = new VoleurPickpocketSkill();

    public static final String ID = "voleur.pickpocket";
    private static final String NAME = "skill.aylelrpgleveling.voleur.pickpocket.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    /**
     * The unlock tier and skill level both come from the shared thief tier table keyed by ID.
     */
    @Override public int getRequiredTier() { return VoleurSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return VoleurSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData playerData, int cardTier) {
        // Pas utilisé : la gestion est faite via resolveFromSpell.
    }

    /**
     * Retourne un message d'erreur si la cible n'est pas valide pour le vol, ou {@code null} si OK.
     * Les joueurs valides sont toujours autorisés ; les PNJ en colère contre le voleur sont refusés.
     */
    public static Component getBlockedMessage(ServerPlayer thief, LivingEntity target) {
        // A null thief or target, self-targeting, or a target failing m_6084_ all get the same
        // invalid-target message.
        if (thief == null || target == null || target == thief || !target.m_6084_()) {
            return Component.m_237115_("skill.aylelrpgleveling.voleur.pickpocket.invalid_target")
                    .m_130940_(ChatFormatting.RED);
        }
        if (!INSTANCE.isValidTarget(target)) {
            return Component.m_237115_("skill.aylelrpgleveling.voleur.pickpocket.invalid_target")
                    .m_130940_(ChatFormatting.RED);
        }
        // Player targets skip the anger check entirely.
        if (target instanceof ServerPlayer) {
            return null;
        }
        // Anger is stored in the thief's own data, keyed by the target's UUID, so it holds per
        // thief; a missing capability counts as not angry.
        long tick = thief.m_9236_().m_46467_();
        boolean angry = thief.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> data.isNpcAngry(target.m_20148_(), tick))
                .orElse(false);
        if (angry) {
            return Component.m_237110_(
                            "skill.aylelrpgleveling.voleur.pickpocket.npc_angry",
                            target.m_7755_())
                    .m_130940_(ChatFormatting.RED);
        }
        return null;
    }

    /**
     * Résout le vol avec le réglage par défaut.
     */
    public static void resolveFromSpell(ServerPlayer thief, LivingEntity target) {
        resolveFromSpell(thief, target, CalnotiaRPGAPI.PickpocketTuning.DEFAULT);
    }

    public static void resolveFromSpell(ServerPlayer thief, LivingEntity target,
                                        CalnotiaRPGAPI.PickpocketTuning tuning) {
        // A blocked attempt returns silently; callers that want to show the reason call
        // getBlockedMessage themselves.
        if (getBlockedMessage(thief, target) != null) {
            return;
        }
        // A null tuning falls back to DEFAULT, and without the capability nothing happens.
        CalnotiaRPGAPI.PickpocketTuning safeTuning = tuning != null ? tuning : CalnotiaRPGAPI.PickpocketTuning.DEFAULT;
        thief.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> INSTANCE.resolve(thief, target, data, safeTuning));
    }

    private void resolve(ServerPlayer player, LivingEntity target, PlayerRPGData data,
                         CalnotiaRPGAPI.PickpocketTuning tuning) {
        long tick = player.m_9236_().m_46467_();
        // Expired pickpocket entries are purged at the current tick before the duel runs.
        data.purgeExpiredPickpocketEntries(tick);

        // The duel outcome alone picks the branch; player targets and every other valid target are
        // handled separately.
        StealthActionDuel.Outcome outcome = StealthActionDuel.resolve(player, target, CalnotiaStealthActionFailedEvent.Action.PICKPOCKET);

        if (outcome.success()) {
            if (target instanceof ServerPlayer targetPlayer) {
                handleSuccessOnPlayer(player, targetPlayer, data, tuning);
            } else {
                handleSuccessOnNpc(player, target, data, tuning);
            }
        } else {
            handleFailure(player, target, data, tick);
        }
    }

    /**
     * No card gives level 1, and the card level is clamped to 1..3: level 5 becomes 3 and level 0
     * becomes 1.
     */
    private static int getCardStealLevel(PlayerRPGData data) {
        ItemStack card = data.getEquippedCardStack();
        if (card == null || card.m_41619_()) {
            return 1;
        }
        return Math.max(1, Math.min(3, ClassCardItem.getCardLevel(card)));
    }

    private void handleSuccessOnPlayer(ServerPlayer player, ServerPlayer targetPlayer, PlayerRPGData data,
                                       CalnotiaRPGAPI.PickpocketTuning tuning) {
        long targetBalance = MerchantEconomyHandler.getBalance(targetPlayer);
        // A broke target ends the attempt with only a message: no transfer, no counter and no
        // feat.
        if (targetBalance <= 0L) {
            player.m_213846_(Component.m_237115_("skill.aylelrpgleveling.voleur.pickpocket.target_broke")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }

        // A negative tuning percent is clamped to 0 and then turned into a fraction.
        double percent = Math.max(0.0D, tuning.playerStealPercent()) / 100.0D;
        // Example: balance 1000 at 2.5 percent gives floor(25) = 25, while balance 30 at 2 percent
        // floors 0.6 to 0 and is raised to 1; the value is capped at Integer.MAX_VALUE before the
        // int cast.
        int stealAmount = (int) Math.max(1L, Math.min((long) Math.floor(targetBalance * percent), Integer.MAX_VALUE));
        // The amount never exceeds the target's balance, which is at least 1 here.
        stealAmount = (int) Math.min(stealAmount, targetBalance);

        // Only when real stealing is configured does the target lose the amount, and a failed
        // removal aborts before the thief is paid; otherwise the thief gains without the target
        // losing anything.
        if (VoleurConfigLoader.isPlayerStealReal()) {
            boolean removed = MerchantEconomyHandler.removeBalance(targetPlayer, stealAmount);
            if (!removed) {
                player.m_213846_(Component.m_237115_("skill.aylelrpgleveling.voleur.pickpocket.target_broke")
                        .m_130940_(ChatFormatting.YELLOW));
                return;
            }
        }

        MerchantEconomyHandler.addBalance(player, stealAmount);
        data.setPickpocketSuccessPlayer(data.getPickpocketSuccessPlayer() + 1);
        // The new counter is synced to the client right after being raised.
        com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager.syncPlayerDataToClient(player);

        targetPlayer.m_213846_(Component.m_237110_(
                "skill.aylelrpgleveling.voleur.pickpocket.player_stolen",
                stealAmount, MerchantEconomyHandler.getCurrencyName()
        ).m_130940_(ChatFormatting.DARK_RED));

        sendSuccessMessage(player, stealAmount);
        // Player thefts always go to the feat registry, whereas NPC thefts go there only when
        // Valens is available.
        submitBiggestPickpocketFeat(player, targetPlayer, data, stealAmount);
    }

    private void handleSuccessOnNpc(ServerPlayer player, LivingEntity target, PlayerRPGData data,
                                    CalnotiaRPGAPI.PickpocketTuning tuning) {
        boolean jackpot = false;
        int giveAmount;

        if (MerchantEconomyHandler.isValensAvailable()) {
            // An uninitialized mob or a missing capability counts as level 1.
            int mobLevel = target.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                    .map(mobData -> mobData.isInitialized() ? mobData.getLevel() : 1)
                    .orElse(1);
            // Example: a rate of 10 percent at mob level 5 gives 1 + 0.1 × 4 = 1.4; level 1 or
            // lower gives 1.0.
            double levelMultiplier = 1.0D + (Math.max(0.0D, tuning.villagerLevelRatePercent()) / 100.0D)
                    * Math.max(0, mobLevel - 1);

            // The roll is scaled to 0–100 and compared with the jackpot percent, so a chance of 2
            // hits when the roll is below 2; a negative chance never hits.
            double jackpotRoll = player.m_9236_().m_213780_().m_188500_() * 100.0D;
            jackpot = jackpotRoll < Math.max(0.0D, tuning.jackpotChancePercent());
            int baseRoll = jackpot
                    ? randomBetween(player, tuning.jackpotMin(), tuning.jackpotMax())
                    : randomBetween(player, tuning.villagerMin(), tuning.villagerMax());

            // The base roll is scaled and rounded, at least 1 and capped at the int maximum: 20 ×
            // 1.4 gives 28.
            int finalRoll = (int) Math.max(1L, Math.min(Math.round(baseRoll * levelMultiplier), Integer.MAX_VALUE));
            giveAmount = finalRoll;
        } else {
            // Despite its name, max holds the card steal level (1..3), which selects the
            // configured emerald minimum and maximum.
            int max = getCardStealLevel(data);
            int min = VoleurConfigLoader.getStealEmeraldsMin(max);
            int maxEmeralds = VoleurConfigLoader.getStealEmeraldsMax(max);
            // The bound covers maxEmeralds − min + 1 values and is kept at least 1 when the
            // configured maximum is below the minimum.
            int roll = min + player.m_9236_().m_213780_().m_188503_(Math.max(1, maxEmeralds - min + 1));
            // The roll is divided by the configured divisor, rounded, and kept at least 1.
            giveAmount = (int) Math.max(1L, Math.round(roll / VoleurConfigLoader.getPickpocketSpellGainDivisor()));
        }

        MerchantEconomyHandler.addBalance(player, giveAmount);
        data.setPickpocketSuccessNpc(data.getPickpocketSuccessNpc() + 1);
        com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager.syncPlayerDataToClient(player);

        sendSuccessMessage(player, giveAmount);
        // Only a jackpot is announced to every online player.
        if (jackpot) {
            broadcastJackpot(player, giveAmount);
        }
        if (MerchantEconomyHandler.isValensAvailable()) {
            submitBiggestPickpocketFeat(player, target, data, giveAmount);
        }
    }

    /**
     * Soumet le total pickpocké (tous types confondus) et le plus gros vol (par type de cible)
     * au registre de records.
     */
    private static void submitBiggestPickpocketFeat(ServerPlayer player, LivingEntity target, PlayerRPGData data, int amount) {
        MinecraftServer server = player.m_20194_();
        // Without a server, or with a zero or negative amount, nothing is recorded.
        if (server == null || amount <= 0) {
            return;
        }
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        String playerClassId = data.getActiveClassId() == null ? "" : data.getActiveClassId();
        long currentTick = server.m_129783_().m_46467_();

        String totalFeatId = "total_pickpocketed";
        // The lifetime total is the stored value plus this theft: 120 already stored plus 30
        // submits 150, for players and NPCs alike.
        long totalValueToSubmit = (long) registry.getValue(totalFeatId, player.m_20148_()) + amount;
        registry.submit(totalFeatId, player.m_20148_(), totalValueToSubmit, "", playerClassId, currentTick);

        String targetKey = target instanceof ServerPlayer ? "biggest_pickpocket_player" : "biggest_pickpocket_npc";
        // The per-target-type record is submitted only when this amount would beat the player's
        // personal best.
        if (!registry.wouldBeatPersonalBest(targetKey, player.m_20148_(), amount)) {
            return;
        }

        String subjectId = "";
        if (!(target instanceof ServerPlayer)) {
            // For NPCs the subject is the entity type's registry key, empty when the key is not
            // found; for player targets it stays empty.
            ResourceLocation mobKey = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            subjectId = mobKey == null ? "" : mobKey.toString();
        }

        WorldFeatSavedData.SubmitResult result = registry.submit(
                targetKey,
                player.m_20148_(),
                amount,
                subjectId,
                playerClassId,
                currentTick
        );
        // Only a submission the registry reports as announceable is broadcast.
        if (!result.isAnnounceable()) {
            return;
        }

        WorldFeatAnnouncer.announce(
                server,
                targetKey,
                "world_feats",
                Component.m_237110_(
                        "chat.aylelrpgleveling.feat." + targetKey,
                        String.valueOf(amount),
                        MerchantEconomyHandler.getCurrencyName()
                )
        );
    }

    private void sendSuccessMessage(ServerPlayer player, int amount) {
        player.m_213846_(Component.m_237110_(
                "skill.aylelrpgleveling.voleur.pickpocket.success",
                amount, MerchantEconomyHandler.getCurrencyName()
        ).m_130940_(ChatFormatting.GREEN));
    }

    private void broadcastJackpot(ServerPlayer player, int amount) {
        // Without a server there is no player list to broadcast to.
        if (player.m_20194_() == null) {
            return;
        }
        Component message = Component.m_237110_(
                        "skill.aylelrpgleveling.voleur.pickpocket.jackpot_broadcast",
                        amount, MerchantEconomyHandler.getCurrencyName()
                )
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer online : player.m_20194_().m_6846_().m_11314_()) {
            online.m_213846_(message);
        }
    }

    private void handleFailure(ServerPlayer player, LivingEntity target, PlayerRPGData data, long tick) {
        // Only non-player targets get anger, golem aggro and the caught message; the failure event
        // below is posted for every failure.
        if (!(target instanceof ServerPlayer)) {
            // The anger lasts until tick plus the configured duration, and during that time
            // getBlockedMessage refuses this target for this thief.
            long angerUntil = tick + VoleurConfigLoader.getNpcAngerDurationTicks();
            data.setNpcAngry(target.m_20148_(), angerUntil);
            aggroNearbyGolems(player, tick);

            player.m_213846_(Component.m_237110_(
                    "skill.aylelrpgleveling.voleur.pickpocket.npc_caught",
                    target.m_7755_()
            ).m_130940_(ChatFormatting.DARK_RED));
        }

        MinecraftForge.EVENT_BUS.post(new CalnotiaPickpocketFailedEvent(
                player,
                target,
                CalnotiaPickpocketFailedEvent.FailureCause.ATTEMPT_FAILED
        ));
    }

    /**
     * A negative min is treated as 0, and a max not above min returns max(0, min). Example: min 5
     * and max 10 use a bound of 6 values starting at 5, while min −3 and max 4 use a bound of 5
     * starting at 0.
     */
    private int randomBetween(ServerPlayer player, int min, int max) {
        if (max <= min) {
            return Math.max(0, min);
        }
        return Math.max(0, min) + player.m_9236_().m_213780_().m_188503_(max - Math.max(0, min) + 1);
    }

    private void aggroNearbyGolems(ServerPlayer player, long tick) {
        double radius = VoleurConfigLoader.getGolemAggroRadiusBlocks();
        long expireTick = tick + VoleurConfigLoader.getGolemAggroDurationTicks();
        // The search box is the player's bounding box grown by the configured radius.
        AABB aabb = player.m_20191_().m_82400_(radius);

        // Iron golems and snow golems are gathered separately, each without any filter.
        player.m_9236_().m_6443_(IronGolem.class, aabb, golem -> true)
                .forEach(golem -> applyGolemAggro(golem, player, expireTick));

        player.m_9236_().m_6443_(SnowGolem.class, aabb, golem -> true)
                .forEach(golem -> applyGolemAggro(golem, player, expireTick));
    }

    private void applyGolemAggro(Mob golem, ServerPlayer player, long expireTick) {
        // The thief's UUID string and the expiry tick are stored in the golem's persistent data
        // under fixed keys before the golem is given the thief as its target.
        golem.getPersistentData().m_128359_("aylelrpg_aggro_uuid", player.m_20149_());
        golem.getPersistentData().m_128356_("aylelrpg_aggro_expire", expireTick);
        golem.m_6710_(player);
    }

    private boolean isValidTarget(LivingEntity entity) {
        // Only server players, villagers, ClassMasterEntity and ItemBuyerEntity can be
        // pickpocketed.
        return entity instanceof ServerPlayer
                || entity instanceof AbstractVillager
                || entity instanceof ClassMasterEntity
                || entity instanceof ItemBuyerEntity;
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData playerData) {
        int skillLevel = getSkillLevel(cardTier);
        // Without player data the CHANCE bonus and both counters show as 0.
        double stats = playerData != null ? playerData.getMajorStat(MajorStatType.CHANCE) : 0.0D;
        // The same bonus is added to both chances: CHANCE 20 at 0.5 per point adds 10.
        double bonus = stats * VoleurConfigLoader.getSuccessChanceBonusPerPoint();
        double playerPercent = VoleurConfigLoader.getSuccessChancePlayer(skillLevel) + bonus;
        double npcPercent = VoleurConfigLoader.getSuccessChanceNpc(skillLevel) + bonus;
        long successNpc = playerData != null ? playerData.getPickpocketSuccessNpc() : 0L;
        long successPlayer = playerData != null ? playerData.getPickpocketSuccessPlayer() : 0L;

        return List.of(
                Component.m_237110_(
                        "skill.aylelrpgleveling.voleur.pickpocket.desc",
                        String.format("%.2f", playerPercent),
                        String.format("%.2f", npcPercent),
                        String.format("%.2f", bonus)
                ),
                Component.m_237110_(
                        "skill.aylelrpgleveling.voleur.pickpocket.desc_counters",
                        successNpc,
                        successPlayer
                )
        );
    }
}

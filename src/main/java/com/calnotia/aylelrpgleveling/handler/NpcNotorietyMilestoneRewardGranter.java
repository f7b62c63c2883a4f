package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyCommonConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyRewardConfigLoader;
import com.calnotia.aylelrpgleveling.data.NpcNotorietySavedData;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.item.NotorietyRecommendationLetterItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Versee les gratifications paliers de l'API au joueur (idempotent via {@link NpcNotorietySavedData}) + migration d'echelle. */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class NpcNotorietyMilestoneRewardGranter {

    private NpcNotorietyMilestoneRewardGranter() {}

    /**
     * Versee les gratifications des paliers manques jusqu'au {@code level} courant.
     * Ne credite jamais un palier dont un item-gratification d'un mod charge n'est pas encore dans le registre :
     * ce palier et les suivants restent en attente et seront repris a un prochain appel.
     * Les items sont donnes par piles bornees a maxStackSize.
     */
    public static void grantMissedRewards(ServerPlayer player, String npcType, int level) {
        // Nothing is ever paid for level 0 or below.
        if (player == null || player.f_8924_ == null || level <= 0) return;
        NpcNotorietyRewardConfigLoader.NpcRewards rewards = NpcNotorietyRewardConfigLoader.get(npcType);
        if (rewards == null) return;

        NpcNotorietySavedData data = NpcNotorietySavedData.get(player.f_8924_);
        // rewarded is the highest level already paid for this player and NPC type. Only levels
        // above it count, so a repeated call with the same level does nothing.
        int rewarded = data.getRewardedLevel(npcType, player.m_20148_());
        if (level <= rewarded) return;

        // Le PREMIER palier manque qui requiert un item pas encore enregistre (mod charge, item absent du
        // registre) arrete le credit : seuls les paliers precedents sont verses, les autres attendent.
        int reachable = level;
        // The scan stops at the first blocked level. With rewarded 2 and level 6, where level 5 is
        // blocked, reachable becomes 4: levels 3 and 4 are paid, and 5 and 6 wait for a later
        // call.
        for (int lvl = rewarded + 1; lvl <= level; lvl++) {
            if (hasGiftNotYetCreated(rewards.giftsFor(lvl))) { reachable = lvl - 1; break; }
        }
        if (reachable <= rewarded) return;       // un palier requiert un item pas encore cree : on attend

        // The paid level is saved before any delivery, so the same levels can never be paid twice.
        // A gift that deliver skips is not retried later.
        data.setRewardedLevel(npcType, player.m_20148_(), reachable);

        boolean anyGift = false;
        for (int lvl = rewarded + 1; lvl <= reachable; lvl++) {
            List<NpcNotorietyRewardConfigLoader.Gift> gifts = rewards.giftsFor(lvl);
            if (gifts.isEmpty()) continue;       // palier sans gratification : ignore
            MutableComponent given = Component.m_237119_();
            boolean first = true;
            for (NpcNotorietyRewardConfigLoader.Gift gift : gifts) {
                Component part = deliver(player, npcType, gift);
                if (part == null) continue;      // gratification skipee (mod absent / valeur nulle)
                if (!first) given.m_7220_(Component.m_237113_(", "));
                given.m_7220_(part);
                first = false;
            }
            // A level whose gifts were all skipped sends no message. One sound plays for the whole
            // batch, and only if some gift was given.
            if (!first) { anyGift = true; player.m_213846_(Component.m_237110_("chat.aylelrpgleveling.notoriety_reward.gift", npcName(npcType), lvl, given).m_130940_(ChatFormatting.GOLD)); }
        }
        if (anyGift) player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    /** Vrai si une gratification item requiert un item d'un mod charge qui n'existe pas encore dans le registre. */
    private static boolean hasGiftNotYetCreated(List<NpcNotorietyRewardConfigLoader.Gift> gifts) {
        for (NpcNotorietyRewardConfigLoader.Gift gift : gifts) {
            if (!gift.isItem()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(gift.itemId());
            // Only items of a loaded mod make the level wait. An id that does not parse, or an
            // item from a mod that is not loaded, never blocks; deliver skips it instead.
            if (id != null && ModList.get().isLoaded(id.m_135827_()) && !ForgeRegistries.ITEMS.containsKey(id)) return true;
        }
        return false;
    }

    public static Component npcName(String npcType) {
        return Component.m_237115_("gui.aylelrpgleveling.notoriety_reward.npc." + npcType);
    }

    private static Component deliver(ServerPlayer player, String npcType, NpcNotorietyRewardConfigLoader.Gift gift) {
        if (gift.isItem()) {
            ResourceLocation id = ResourceLocation.m_135820_(gift.itemId());
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // A failed lookup skips this gift for good, because its level is already recorded as
            // paid.
            if (item == null || item == Items.f_41852_) return null;     // item absent : skip
            int remaining = gift.count();
            ItemStack sample = new ItemStack(item);
            while (remaining > 0) {                                      // empile par maxStackSize, jamais plus
                // Each chunk is capped at the stack limit and is at least 1. For example, 100
                // items with a limit of 64 are given as 64 and then 36.
                int chunk = Math.min(remaining, Math.max(1, sample.m_41741_()));
                give(player, new ItemStack(item, chunk));
                remaining -= chunk;
            }
            // The message shows the configured count, even when part of it went to the ground
            // through give.
            return Component.m_237110_("chat.aylelrpgleveling.notoriety_reward.item_count", gift.count(), sample.m_41786_());
        }
        if (gift.isLetter()) {                                           // lettre de recommandation
            ItemStack letter = NotorietyRecommendationLetterItem.create();
            give(player, letter);
            return letter.m_41786_();
        }
        if (gift.isInterest()) {
            long earned = CalnotiaRPGAPI.getNotorietyInterestSource(npcType, player);
            if (earned < 0L) return null;                                // source d'interet inconnue : skip
            NpcNotorietySavedData data = NpcNotorietySavedData.get(player.f_8924_);
            // Interest is paid only on value earned since the last interest gift. Example: earned
            // 1500, base 1000, percent 10 gives 50, and the base becomes 1500.
            long sold = earned - data.getInterestBase(npcType, player.m_20148_());
            data.setInterestBase(npcType, player.m_20148_(), earned);    // la base avance même si l'interet est nul
            long amount = Math.round(Math.max(0L, sold) * gift.interestPercent() / 100.0);
            if (amount <= 0L) return null;
            // The balance call is capped at Integer.MAX_VALUE, but the message shows the uncapped
            // amount.
            MerchantEconomyHandler.addBalance(player, (int) Math.min(Integer.MAX_VALUE, amount));
            return Component.m_237110_("chat.aylelrpgleveling.notoriety_reward.interest", amount, MerchantEconomyHandler.getCurrencySymbol());
        }
        return null;
    }

    /**
     * Migration d'echelle, faite une seule fois (version de courbe < 2) : multiplie les points des autres PNJ par
     * leur facteur de conversion et recalcule ceux d'item_buyer depuis la valeur vendue, ainsi que sa base d'interet.
     * Les paliers deja credites ne changent pas.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        NpcNotorietySavedData data = NpcNotorietySavedData.get(server);
        // Curve version 2 marks the migration as done. It is set only at the end, so a completed
        // migration never runs twice.
        if (data.getCurveVersion() >= 2) return;

        for (String npcType : data.npcTypes()) {
            if ("item_buyer".equals(npcType)) continue;              // traite a part ci-dessous
            // Points of every type except item_buyer are multiplied by that type's configured
            // conversion multiplier.
            data.multiplyPoints(npcType, NpcNotorietyCommonConfigLoader.getConversionMultiplier(npcType));
        }
        String aldric = "item_buyer";                                // convertit depuis l'echelle economique
        double oldFactor = MerchantConfigLoader.getNotorietyFactor();
        double oldExponent = MerchantConfigLoader.getNotorietyExponent();
        // Example: old factor 50 and new factor 100 give scale 2, so 300 earned value becomes 600
        // points.
        double scale = NpcNotorietyCommonConfigLoader.getFactor() / oldFactor;
        for (Map.Entry<UUID, Long> e : TopCustomersData.get(server).valueEarnedSnapshot().entrySet()) {
            long valens = e.getValue();
            // Players with zero or negative earned value keep their current item_buyer points and
            // interest base.
            if (valens <= 0L) continue;
            data.setPoints(aldric, e.getKey(), Math.round(valens * scale));
            int rewarded = data.getRewardedLevel(aldric, e.getKey());     // interet deja debite sur la base de l'ancienne echelle
            long paid = 0L;
            // paid adds up the old-curve steps for the levels already rewarded. Capping it at
            // valens keeps the base within what was earned, so the next interest gift pays only on
            // value above it.
            for (int n = 1; n <= rewarded; n++) paid += NpcNotorietySnapshot.pointsForLevelStep(n, oldFactor, oldExponent);
            data.setInterestBase(aldric, e.getKey(),
                    Math.min(valens, paid));
        }
        data.setCurveVersion(2);
        CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Notoriete : points convertis vers la barre commune (niveaux inchanges).");
    }

    /** Ajoute a l'inventaire ; si l'inventaire est plein, dépose le reste au sol. */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
    }
}

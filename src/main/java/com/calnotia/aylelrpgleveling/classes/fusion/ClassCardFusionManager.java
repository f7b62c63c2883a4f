package com.calnotia.aylelrpgleveling.classes.fusion;

import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.config.FusionConfigLoader;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Fusion rules for class cards. Nothing here changes the stacks passed in; callers decide what to
 * consume.
 */
public class ClassCardFusionManager {

    private static final Random RANDOM = new Random();

    /**
     * Returns true if two ItemStacks can be fused
     * Cards must be the same type at the same level
     */
    public static boolean canFuse(ItemStack cardA, ItemStack cardB) {
        // An empty stack on either side ends the check before its item is read.
        if (cardA.m_41619_() || cardB.m_41619_()) return false;

        if (!(cardA.m_41720_() instanceof ClassCardItem itemA)) return false;
        if (!(cardB.m_41720_() instanceof ClassCardItem itemB)) return false;

        // Both stacks being ClassCardItem is not enough; the card IDs must also be equal.
        if (!itemA.getCardId().equals(itemB.getCardId())) return false;

        int tierA = ClassCardItem.getCardLevel(cardA);
        int tierB = ClassCardItem.getCardLevel(cardB);

        return tierA == tierB;
    }

    /**
     * Attempts to fuse two ItemStacks.
     * On success: returns a result holding a new card at (tier + 1).
     * On failure: returns a failure result with an empty card.
     * On canFuse()==false or an unknown card: returns an invalid ClassCardFusionResult.
     * The stacks themselves are not modified here.
     */
    public static ClassCardFusionResult attemptFusion(ItemStack cardA, ItemStack cardB) {
        if (!canFuse(cardA, cardB)) {
            return ClassCardFusionResult.invalid();
        }

        // canFuse has already proved this. The match is repeated only to bind cardItem.
        if (!(cardA.m_41720_() instanceof ClassCardItem cardItem)) {
            return ClassCardFusionResult.invalid();
        }

        String cardId = cardItem.getCardId();
        IClassCard classCard = ClassCardRegistry.get(cardId);
        // An ID missing from the registry gives INVALID instead of a roll, because rarity comes
        // from the registry entry.
        if (classCard == null) {
            return ClassCardFusionResult.invalid();
        }

        int currentTier = ClassCardItem.getCardLevel(cardA);
        TooltipStyle.Rarity rarity = classCard.getRarity();

        // Looked up by the rarity's enum name and the tier before fusing, so going from tier 3 to
        // tier 4 uses the tier 3 chance.
        double failureChance = FusionConfigLoader.getFailureChance(rarity.name(), currentTier);
        // nextDouble is in [0,1). A chance of 0.05 fails about 1 roll in 20, 0 never fails, and
        // 1.0 or more always fails.
        boolean failed = RANDOM.nextDouble() < failureChance;

        if (failed) {
            return ClassCardFusionResult.failure(rarity, failureChance);
        }

        ItemStack resultCard = cardItem.createCard(currentTier + 1);
        return ClassCardFusionResult.success(resultCard, rarity, failureChance);
    }

    /**
     * Submits a newly forged tier to the world feat registry and
     * announces it if the registry accepts it as a record.
     * Tiers below 2 are ignored.
     */
    public static void recordForgedCard(ServerPlayer player, ItemStack sourceCard, int newTier) {
        // Tiers below 2 are never submitted or announced.
        if (player == null || newTier < 2) return;
        if (!(sourceCard.m_41720_() instanceof ClassCardItem cardItem)) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        String featId = "highest_forged_card";

        // Skip unless this beats the player's personal best
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        // Checked first, so submit is reached only when the tier beats this player's own best.
        if (!registry.wouldBeatPersonalBest(featId, player.m_20148_(), newTier)) {
            return;
        }

        String cardId = cardItem.getCardId();

        WorldFeatSavedData.SubmitResult result = registry.submit(
                featId,
                player.m_20148_(),
                newTier,
                "",                     // no class ID
                cardId,                 // card ID
                server.m_129783_().m_46467_()
        );

        // Announce if the registry accepted this as a record
        if (!result.isAnnounceable()) return;

        // Resolve card display name for the chat message
        IClassCard card = ClassCardRegistry.get(cardId);
        // If the card is not registered, the raw card ID is shown as literal text so the message
        // still names something.
        Component className = card != null
                ? Component.m_237115_(card.getTranslationKey())
                : Component.m_237113_(cardId);

        String key = "chat.aylelrpgleveling.feat.highest_forged_card.";

        Component announcement;
        // Only the "new" key takes a fourth argument, the previous holder's name. Each translation
        // must expect its own argument count.
        if (result.outcome() == WorldFeatSavedData.SubmitOutcome.NEW_RECORD) {
            // Include the name of the previous holder
            announcement = Component.m_237110_(key + "new",
                    player.m_7755_(),
                    className,
                    newTier,
                    WorldFeatAnnouncer.resolvePlayerName(server, result.previousHolder()));
        } else if (result.outcome() == WorldFeatSavedData.SubmitOutcome.OWN_RECORD_BEATEN) {
            announcement = Component.m_237110_(key + "own",
                    player.m_7755_(),
                    className,
                    newTier);
        } else {
            // Any other announceable outcome uses the "first" message.
            announcement = Component.m_237110_(key + "first",
                    player.m_7755_(),
                    className,
                    newTier);
        }

        WorldFeatAnnouncer.announce(server, featId, "world_feats", announcement);
    }

    /**
     * Returns the failure chance as a decimal for display purposes
     * e.g. 0.05 for 5%, or -1.0 if the cards cannot be fused
     */
    public static double getDisplayedFailureChance(ItemStack cardA, ItemStack cardB) {
        // -1.0 covers every reason fusion is impossible: empty or mismatched stacks, different
        // tiers, or an unregistered card.
        if (!canFuse(cardA, cardB)) return -1.0;

        if (!(cardA.m_41720_() instanceof ClassCardItem cardItem)) return -1.0;

        IClassCard classCard = ClassCardRegistry.get(cardItem.getCardId());
        if (classCard == null) return -1.0;

        int tier = ClassCardItem.getCardLevel(cardA);
        // Same lookup as attemptFusion, so the figure shown is the chance that is actually rolled.
        return FusionConfigLoader.getFailureChance(classCard.getRarity().name(), tier);
    }
}

/*
 * Letter item that, when used on the server, draws a random class card for the player and then
 * uses up one letter unless the player is in creative mode. Use calls drawCard. drawCard rolls a
 * rarity from the configured weights. From that rarity it steps down through the rarity order
 * until the card options of the configured NPC sources leave a non-empty pool. It then picks one
 * option at random and hands a copy to the API to finish. The display name and tooltip come from
 * the shared rarity styling helpers.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class NotorietyRecommendationLetterItem extends Item implements TooltipStyle.RarityStyledItem {

    private static final String BASE = "item.aylelrpgleveling.recommendation_letter";

    public NotorietyRecommendationLetterItem() {
        // Letters stack up to 16 per slot.
        super(new Properties().m_41487_(16));
    }

    public static ItemStack create() {
        return new ItemStack(ModItems.RECOMMENDATION_LETTER.get());
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.RARE;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return TooltipStyle.buildTranslatedItemName(BASE, getRarity());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side calls and non-server players get the stack back unchanged, so only the
        // server draws a card and consumes a letter.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        ItemStack card = drawCard(serverPlayer);
        // An empty result means no configured rarity or no tier at or below the rolled one had an
        // option; the letter is kept and a red status message is shown.
        if (card.m_41619_()) {
            serverPlayer.m_5661_(Component.m_237115_("message.aylelrpgleveling.recommendation_letter.no_cards").m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // The name is read before the card goes into the inventory, because adding it can shrink
        // the stack to empty and lose its name for the chat message.
        Component name = card.m_41786_();
        // A card that could not fit, or fit only in part, is dropped into the world so it is not
        // lost.
        if (!serverPlayer.m_150109_().m_36054_(card) && !card.m_41619_()) {
            serverPlayer.m_36176_(card, false);
        }
        if (!serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        level.m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0F, 0.8F);
        serverPlayer.m_213846_(Component.m_237110_("chat.aylelrpgleveling.recommendation_letter.picked", new Object[]{name}).m_130940_(ChatFormatting.GOLD));
        return InteractionResultHolder.m_19096_(stack);
    }

    private static ItemStack drawCard(ServerPlayer player) {
        var cfg = com.calnotia.aylelrpgleveling.config.NpcNotorietyRewardConfigLoader.strangeLetter();
        List<String> rarities = new java.util.ArrayList<>(cfg.rarityWeights().keySet());
        // With no rarity weights configured there is nothing to roll, so no card is drawn.
        if (rarities.isEmpty()) return ItemStack.f_41583_;
        double total = 0.0;
        for (double w : cfg.rarityWeights().values()) total += w;
        // Weighted pick: with weights RARE=3 and EPIC=1 the total is 4, and a roll of 3.5 becomes
        // 0.5 after RARE and -0.5 after EPIC, which selects EPIC; the rarities are taken in the
        // map's iteration order.
        double roll = player.m_217043_().m_188500_() * total;
        // Defaults to the last rarity for the case where the roll never drops below zero, for
        // example when every weight is 0 and the roll stays at 0.
        int picked = rarities.size() - 1;
        for (int i = 0; i < rarities.size(); i++) {
            roll -= cfg.rarityWeights().get(rarities.get(i));
            if (roll < 0.0) { picked = i; break; }
        }
        TooltipStyle.Rarity[] order = TooltipStyle.Rarity.values();
        // Walk down from the rolled rarity until the union of source options at that tier is non-empty.
        int start = indexOf(order, rarities.get(picked));
        for (int r = start; r >= 0; r--) {
            List<java.util.Map.Entry<String,ItemStack>> pool = new java.util.ArrayList<>();
            for (String npc : cfg.cardSources()) {
                for (ItemStack option : CalnotiaRPGAPI.getNotorietyLetterCardOptions(npc, order[r].name())) {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(option.m_41720_());
                    // Empty options are skipped, as are items whose registry id appears in the
                    // exclusion list.
                    if (option.m_41619_() || (id != null && cfg.excludedItems().contains(id.toString()))) continue;
                    pool.add(java.util.Map.entry(npc, option));
                }
            }
            if (!pool.isEmpty()) {
                // The choice is uniform over the pooled options, so a source that offers more
                // options at this tier is chosen more often.
                java.util.Map.Entry<String,ItemStack> chosen = pool.get(player.m_217043_().m_188503_(pool.size()));
                return CalnotiaRPGAPI.finishNotorietyLetterCard(chosen.getKey(), player, chosen.getValue().m_41777_());
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Maps a rarity name to its position in the enum order; an unknown name gives 0, so only the
     * lowest tier is searched.
     */
    private static int indexOf(TooltipStyle.Rarity[] order, String name) {
        for (int i = 0; i < order.length; i++) if (order[i].name().equals(name)) return i;
        return 0;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        List<Component> rp = List.of(Component.m_237115_("item.aylelrpgleveling.recommendation_letter.tooltip.rp.1"), Component.m_237115_("item.aylelrpgleveling.recommendation_letter.tooltip.rp.2"));
        List<Component> effect = List.of(Component.m_237115_("item.aylelrpgleveling.recommendation_letter.tooltip.effect.1"), Component.m_237115_("item.aylelrpgleveling.recommendation_letter.tooltip.effect.2"));
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rp, effect);
        super.m_7373_(stack, level, tooltip, flag);
    }
}

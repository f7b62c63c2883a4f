/*
 * Adds a colour-coded durability line to item tooltips. Items without RPG stats then get a blank
 * line and a sell value line, priced from the client-side price cache.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.economy.MerchantSellPriceResolver;
import com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemTooltipHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ajoute au tooltip la durabilite restante et, pour les items sans stats RPG, la valeur de
 * revente. Prix lus via {@link com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache}.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class RPGItemSellValueTooltipHandler {

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();

        if (stack.m_41763_() && !event.getFlags().m_7050_()) {
            int max = stack.m_41776_();
            int remaining = max - stack.m_41773_();
            ChatFormatting color;
            // The durability colour is chosen with integer products instead of division: green
            // above half, yellow above a fifth, red otherwise. For example, with max 250 and
            // remaining 100, 200 is not above 250 but 500 is, so the line is yellow; remaining 50
            // gives exactly 250, so it is red.
            if (remaining * 2 > max) {
                color = ChatFormatting.GREEN;
            } else if (remaining * 5 > max) {
                color = ChatFormatting.YELLOW;
            } else {
                color = ChatFormatting.RED;
            }
            event.getToolTip().add(Component.m_237115_("tooltip.aylelrpgleveling.durability")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(remaining + " / " + max).m_130940_(color)));
        }

        // Items with RPG stats return after the durability line, so they never get the sell value
        // lines.
        if (RPGItemNBTHelper.hasRPGStats(stack)) {
            return;
        }
        int sellValue = resolvePrice(stack);
        // A negative price skips both the blank line and the sell value line.
        if (sellValue < 0) {
            return;
        }
        event.getToolTip().add(Component.m_237119_());
        event.getToolTip().add(RPGItemTooltipHelper.buildSellValueLine(stack, sellValue));
    }

    private static int resolvePrice(ItemStack stack) {
        return MerchantSellPriceResolver.resolve(stack,
            VanillaItemPriceClientCache::getRawEntry, true);
    }

}

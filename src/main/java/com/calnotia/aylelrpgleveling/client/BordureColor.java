/*
 * Recolours tooltip borders on the client so that both border ends take TooltipStyle's border
 * color for the stack's rarity. Stacks with RPG stats get their rarity from the stack through
 * RPGItemTooltipHelper and return early, so that path wins. Otherwise an item implementing
 * TooltipStyle.RarityStyledItem supplies its own rarity, and any other stack keeps its default
 * border.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemTooltipHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BordureColor {
    @SubscribeEvent
    public static void onRenderTooltipColor(RenderTooltipEvent.Color event) {
        ItemStack stack = event.getItemStack();

        if (RPGItemNBTHelper.hasRPGStats(stack)) {
            TooltipStyle.Rarity rarity = RPGItemTooltipHelper.getRarityFromStack(stack);
            int color = TooltipStyle.getBorderColor(rarity);
            // Start and end get the same value, so the border is one solid color rather than a
            // gradient.
            event.setBorderStart(color);
            event.setBorderEnd(color);
            return;
        }

        if (stack.m_41720_() instanceof TooltipStyle.RarityStyledItem rarityStyledItem) {
            TooltipStyle.Rarity rarity = rarityStyledItem.getRarity();
            int color = TooltipStyle.getBorderColor(rarity);
            event.setBorderStart(color);
            event.setBorderEnd(color);
        }
    }
}

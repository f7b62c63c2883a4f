package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemTooltipHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Appends the RPG stat tooltip to items carrying RPG NBT stats that don't
 * build that tooltip themselves.
 *
 * <p>Skipped are:
 * <ol>
 *   <li>{@link RPGConfiguredItem}s, which add their own tooltip.</li>
 *   <li>Items implementing
 *       {@link com.calnotia.aylelrpgleveling.api.style.TooltipStyle.RarityStyledItem},
 *       or directly implementing any interface with the simple name
 *       {@code RarityStyledItem}, which are responsible for their own stat
 *       block.</li>
 * </ol>
 *
 * <p>Everything else gets the block from
 * {@link RPGItemTooltipHelper#appendRPGTooltip(ItemStack, java.util.List)}.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ExternalItemTooltipHandler {

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks and stacks without RPG NBT stats get no stat block.
        if (stack.m_41619_()) return;
        if (!RPGItemNBTHelper.hasRPGStats(stack)) return;

        if (stack.m_41720_() instanceof RPGConfiguredItem) return;
        // instanceof also matches the interface when a superclass implements it.
        if (stack.m_41720_() instanceof TooltipStyle.RarityStyledItem) return;

        // Also match a RarityStyledItem interface from another package by
        // its simple name; only the directly declared interfaces are checked.
        for (Class<?> itf : stack.m_41720_().getClass().getInterfaces()) {
            // An interface of this name that only a superclass implements isn't seen here, so such
            // an item still gets the block appended.
            if (itf.getSimpleName().equals("RarityStyledItem")) return;
        }

        RPGItemTooltipHelper.appendRPGTooltip(stack, event.getToolTip());
    }
}

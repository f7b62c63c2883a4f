/*
 * Rolls basic RPG stats onto items that players craft on the server, and tags a stack when a roll
 * happened so that isCrafted can recognise it later.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class CraftedItemBasicRollHandler {

    public static final String CRAFTED_ITEM_TAG = "CalnotiaRPGCrafted";
    
    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof Player)) return;
        
        // The tag is added only when rollBasicStatsIfMissing returns true, so stacks that get no
        // roll here stay unmarked.
        if (RPGItemStatRoller.rollBasicStatsIfMissing(event.getCrafting())) {
            event.getCrafting().m_41784_().m_128379_(CRAFTED_ITEM_TAG, true);
        }
    }

    public static boolean isCrafted(ItemStack stack) {
        // Null and the stack's m_41619_ and m_41782_ checks are guarded before the tag is read.
        return stack != null && !stack.m_41619_() && stack.m_41782_()
                && stack.m_41783_().m_128471_(CRAFTED_ITEM_TAG);
    }
}

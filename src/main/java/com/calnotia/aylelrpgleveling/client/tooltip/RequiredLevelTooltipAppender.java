/*
 * Adds a required-level line to an item tooltip when the item's requirement is above 1. The number
 * is green when the local player meets it, or when there is no player; otherwise it is red.
 */
package com.calnotia.aylelrpgleveling.client.tooltip;

import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RequiredLevelTooltipAppender {
    private RequiredLevelTooltipAppender() {
    }

    public static void append(ItemStack stack, List<Component> tooltip) {
        int required = WornItemStatRules.requiredLevel(stack);
        // Items requiring level 1 or less get no line.
        if (required <= 1) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no client player, such as before a world is joined, the requirement counts as met.
        boolean met = minecraft.f_91074_ == null || WornItemStatRules.meetsLevelRequirement(minecraft.f_91074_, stack);
        tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.required_level")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(required))
                        .m_130940_(met ? ChatFormatting.GREEN : ChatFormatting.RED)));
    }
}

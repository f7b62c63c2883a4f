package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Strips attribute modifiers from items so they don't merge into our stat system.
 * Works for:
 *   - External mod items with rolled RPG stats or recognized as weapon/armor: every attribute
 *     is stripped except those whose id is listed in the external-mod kept attributes config
 *   - Other items with RPG stats that are not RPG-configured items: the vanilla combat
 *     attributes are stripped
 */
@Mod.EventBusSubscriber
public class ExternalItemAttributeStripHandler {

    @SubscribeEvent
    public static void onItemAttributeModifier(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks keep their modifiers untouched.
        if (stack.m_41619_()) return;

        // External mod items that have rolled RPG stats or are weapon/armor:
        // strip all attributes except the configured keep-list.
        if (RPGItemStatRoller.isExternalModItem(stack)
                && (RPGItemNBTHelper.hasRPGStats(stack) || isWeaponOrArmor(stack))) {
            Set<String> kept = ItemStatsConfigLoader.getExternalModKeptAttributes();
            // Attributes are collected first and removed afterwards, so the key set is never
            // modified while it is being iterated.
            List<Attribute> toRemove = new ArrayList<>();
            for (Attribute attribute : event.getModifiers().keySet()) {
                // An attribute with no registry id is always stripped.
                ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attribute);
                // Kept ids are matched as exact "namespace:path" strings.
                if (id != null && kept.contains(id.toString())) {
                    continue;
                }
                toRemove.add(attribute);
            }
            for (Attribute attribute : toRemove) {
                event.removeAttribute(attribute);
            }
            // External items return here and never reach the vanilla-only strip below.
            return;
        }

        if (!RPGItemNBTHelper.hasRPGStats(stack)) return;
        // RPG-configured items keep all their modifiers.
        if (stack.m_41720_() instanceof RPGConfiguredItem) return;

        // Only these four attributes are removed; all other modifiers on the item stay.
        event.removeAttribute(Attributes.f_22281_);
        event.removeAttribute(Attributes.f_22283_);
        event.removeAttribute(Attributes.f_22284_);
        event.removeAttribute(Attributes.f_22285_);
    }

    private static boolean isWeaponOrArmor(ItemStack stack) {
        return RPGItemClassifier.isWeapon(stack) || RPGItemClassifier.getArmorSlot(stack) != null;
    }
}

// Stand-in for Minecraft's Bootstrap: the game's start-up that fills the vanilla registries.
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Registers the vanilla content this host has: loading Items, Enchantments, PotionUtils,
 * EntityType and Attributes registers their entries (items, enchantments, the empty potion, the
 * player and ender dragon types, the attributes) under their ids.
 */
public class Bootstrap {
    private static boolean done;

    /** Runs before anything looks a vanilla entry up by its id; later calls do nothing. */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Objects.requireNonNull(Items.f_41852_);
        Objects.requireNonNull(Enchantments.f_44962_);
        Objects.requireNonNull(PotionUtils.m_43579_(ItemStack.f_41583_));
        Objects.requireNonNull(EntityType.PLAYER);
        Objects.requireNonNull(Attributes.f_22276_);
    }
}

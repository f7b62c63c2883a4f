// Stand-in for Minecraft's EnchantedBookItem: only the members this mod calls.
package net.minecraft.world.item;

public class EnchantedBookItem extends Item {
}

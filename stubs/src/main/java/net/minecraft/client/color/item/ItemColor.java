// Stand-in for Minecraft's ItemColor: only the members this mod calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    // getColor: the tint of a layer of the stack's model (-1: no tint)
    int m_92671_(ItemStack stack, int layer);
}

// Stand-in for Minecraft's ItemColors: the tints registered per item.
package net.minecraft.client.color.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new ConcurrentHashMap<>();

    /** Keeps a tint for each of the items. */
    public void add(ItemColor color, Item... items) {
        for (Item item : items) {
            colors.put(item, color);
        }
    }

    /** The tint of a layer of the stack's model: -1 when its item has no tint. */
    public int colorOf(ItemStack stack, int layer) {
        ItemColor color = colors.get(stack.m_41720_());
        return color == null ? -1 : color.m_92671_(stack, layer);
    }
}

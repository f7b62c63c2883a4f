// Stand-in for Forge's RegisterColorHandlersEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraftforge.eventbus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;

        public Item(ItemColors itemColors) {
            this.itemColors = itemColors;
        }

        /**
         * Forge's register also accepts blocks, taking ItemLike rather than Item.
         */
        public void register(ItemColor color, net.minecraft.world.item.Item... items) {
            itemColors.add(color, items);
        }
    }
}

// Stand-in for Forge's RenderTooltipEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The tooltip's colours are chosen (ARGB). */
    public static class Color extends RenderTooltipEvent {
        /**
         * Unlike Forge's Color event, which lets listeners read and set the background, this stub
         * has no getter or setter for it.
         */
        private final int background;
        private int borderStart;
        private int borderEnd;

        public Color(ItemStack itemStack, int background, int borderStart, int borderEnd) {
            super(itemStack);
            this.background = background;
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public int getBorderStart() {
            return borderStart;
        }

        public void setBorderStart(int borderStart) {
            this.borderStart = borderStart;
        }

        public void setBorderEnd(int borderEnd) {
            this.borderEnd = borderEnd;
        }
    }
}

// Stand-in for Minecraft's DyeableLeatherItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** An item that can be dyed; its colour is kept under display.color. */
public interface DyeableLeatherItem {
    /** getColor: the dyed colour, or leather's brown when undyed */
    default int m_41121_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("display", 10)) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128425_("color", 99)) return display.m_128451_("color");
        }
        return 0xA06540;
    }
}

// Stand-in for Minecraft's ItemInput: only the members this mod calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A typed item: the item and the optional tag written after it. */
public class ItemInput {
    private final Item item;
    private final CompoundTag tag;

    public ItemInput(Item item, CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    /** createItemStack: a stack of count of the item, with a copy of the typed tag */
    public ItemStack m_120980_(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) stack.m_41751_(tag.m_6426_());
        if (!allowOversizedStacks && count > stack.m_41741_()) {
            throw new CommandSyntaxException("Can't give more than " + stack.m_41741_() + " of " + item);
        }
        return stack;
    }
}

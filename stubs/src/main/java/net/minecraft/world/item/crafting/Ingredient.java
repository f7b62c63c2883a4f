// Stand-in for Minecraft's Ingredient: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** One slot of a recipe: the stacks that fit it. */
public class Ingredient {
    private final List<ItemStack> stacks;

    public Ingredient(List<ItemStack> stacks) {
        this.stacks = List.copyOf(stacks);
    }

    /** isEmpty */
    public boolean m_43947_() {
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) return false;
        }
        return true;
    }
}

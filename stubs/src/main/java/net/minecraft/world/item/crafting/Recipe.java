// Stand-in for Minecraft's Recipe: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    /** getIngredients */
    List<Ingredient> m_7527_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registryAccess);
}

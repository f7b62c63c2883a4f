// Stand-in for Minecraft's RecipeManager: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The server's recipes, as the loaded data packs define them. */
public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableList(recipes);
    }
}

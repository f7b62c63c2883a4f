// Stand-in for Minecraft's RecipeManager: only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** The server's recipes, as the loaded data packs define them. */
public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableList(recipes);
    }

    /**
     * Host side (the game's data-pack reload): replaces the recipes with those of the data packs'
     * recipe files, by id. Crafting recipes: "ingredients" (shapeless) or "pattern" + "key" (shaped),
     * and a "result" item with its count. Tag ingredients match nothing here (no item tags loaded).
     */
    public void load(Map<ResourceLocation, JsonElement> files) {
        recipes.clear();
        for (JsonElement file : files.values()) {
            JsonObject json = file.getAsJsonObject();
            List<Ingredient> ingredients = new ArrayList<>();
            if (json.has("ingredients")) {
                json.getAsJsonArray("ingredients").forEach(e -> ingredients.add(ingredient(e)));
            } else if (json.has("pattern")) {
                JsonObject key = json.getAsJsonObject("key");
                for (JsonElement row : json.getAsJsonArray("pattern")) {
                    for (char c : row.getAsString().toCharArray()) {
                        ingredients.add(key.has(String.valueOf(c)) ? ingredient(key.get(String.valueOf(c))) : new Ingredient(List.of()));
                    }
                }
            }
            JsonObject result = json.getAsJsonObject("result");
            ItemStack output = new ItemStack(item(result.get("item").getAsString()),
                    result.has("count") ? result.get("count").getAsInt() : 1);
            recipes.add(new DataRecipe(List.copyOf(ingredients), output));
        }
    }

    private static Ingredient ingredient(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement choice : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            JsonObject o = choice.getAsJsonObject();
            if (o.has("item")) {
                stacks.add(new ItemStack(item(o.get("item").getAsString())));
            }
        }
        return new Ingredient(stacks);
    }

    private static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
    }

    /** A recipe read from a data pack. */
    private record DataRecipe(List<Ingredient> ingredients, ItemStack result) implements Recipe<Object> {
        @Override
        public List<Ingredient> m_7527_() {
            return ingredients;
        }

        @Override
        public ItemStack m_8043_(RegistryAccess registryAccess) {
            return result.m_41777_();
        }
    }
}

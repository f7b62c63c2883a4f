// Stand-in for Minecraft's FoodData: only the members this mod calls.
package net.minecraft.world.food;

public class FoodData {
}

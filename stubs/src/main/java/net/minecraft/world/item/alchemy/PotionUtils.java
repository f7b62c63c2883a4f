// Stand-in for Minecraft's PotionUtils: only the members this mod calls.
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}

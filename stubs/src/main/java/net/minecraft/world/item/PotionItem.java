// Stand-in for Minecraft's PotionItem: only the members this mod calls.
package net.minecraft.world.item;

public class PotionItem extends Item {
}

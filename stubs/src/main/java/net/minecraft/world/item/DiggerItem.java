// Stand-in for Minecraft's DiggerItem: only the members this mod calls.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
}

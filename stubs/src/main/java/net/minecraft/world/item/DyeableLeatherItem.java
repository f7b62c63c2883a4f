// Stand-in for Minecraft's DyeableLeatherItem: only the members this mod calls.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
}

// Stand-in for Minecraft's AnvilMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
}

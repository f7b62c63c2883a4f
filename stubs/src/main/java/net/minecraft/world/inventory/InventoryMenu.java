// Stand-in for Minecraft's InventoryMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}

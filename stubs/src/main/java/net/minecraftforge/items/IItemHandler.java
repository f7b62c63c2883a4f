// Stand-in for Forge's IItemHandler: only the members this mod calls.
package net.minecraftforge.items;

public interface IItemHandler {
}

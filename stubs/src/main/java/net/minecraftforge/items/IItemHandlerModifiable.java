// Stand-in for Forge's IItemHandlerModifiable: only the members this mod calls.
package net.minecraftforge.items;

public interface IItemHandlerModifiable extends IItemHandler {
}

// Stand-in for Curios' ICuriosItemHandler: only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public interface ICuriosItemHandler {
    /** Every curio slot of the wearer, in slot order. */
    IItemHandlerModifiable getEquippedCurios();

    /**
     * Host-only here (Curios' own API call, which this mod does not make): puts a stack in the
     * index-th slot of a slot type (e.g. "ring"), the way a player equips a curio.
     */
    void setEquippedCurio(String identifier, int index, ItemStack stack);
}

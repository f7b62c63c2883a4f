// Stand-in for Curios' CurioChangeEvent: only the members this mod calls.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Unlike Curios' event, this one has no getters for the slot identifier and index; only toString
 * shows them.
 */
public class CurioChangeEvent extends LivingEvent {
    private final String identifier;
    private final int index;
    private final ItemStack from;
    private final ItemStack to;

    public CurioChangeEvent(LivingEntity wearer, String identifier, int index, ItemStack from, ItemStack to) {
        super(wearer);
        this.identifier = identifier;
        this.index = index;
        this.from = from;
        this.to = to;
    }

    public ItemStack getFrom() {
        return from;
    }

    public ItemStack getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "CurioChangeEvent{" + identifier + "#" + index + ": " + from + " -> " + to + "}";
    }
}

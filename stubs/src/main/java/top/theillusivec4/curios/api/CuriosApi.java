// Stand-in for Curios' CuriosApi: only the members this mod calls.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /** The curio inventory of a living entity (created empty on first use). */
    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Every living entity gets a slotless inventory here, whereas Curios gives an empty
        // LazyOptional to entities lacking its capability.
        ICuriosItemHandler handler = INVENTORIES.computeIfAbsent(entity, Inventory::new);
        return LazyOptional.of(() -> handler);
    }

    /** One wearer's curio slots: (slot type, index) to stack; a change fires CurioChangeEvent. */
    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity wearer;
        private final List<String> identifiers = new ArrayList<>();
        private final List<Integer> indexes = new ArrayList<>();
        private final List<ItemStack> stacks = new ArrayList<>();

        Inventory(LivingEntity wearer) {
            this.wearer = wearer;
        }

        @Override
        public IItemHandlerModifiable getEquippedCurios() {
            return new IItemHandlerModifiable() {
                public int getSlots() {
                    return stacks.size();
                }

                public ItemStack getStackInSlot(int slot) {
                    return stacks.get(slot);
                }
            };
        }

        /**
         * An unknown (identifier, index) pair adds a slot, and each call posts the event at once,
         * even for an unchanged stack; Curios posts it from a per-tick check.
         */
        @Override
        public void setEquippedCurio(String identifier, int index, ItemStack stack) {
            for (int i = 0; i < stacks.size(); i++) {
                if (identifiers.get(i).equals(identifier) && indexes.get(i) == index) {
                    ItemStack from = stacks.set(i, stack);
                    MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(wearer, identifier, index, from, stack));
                    return;
                }
            }
            identifiers.add(identifier);
            indexes.add(index);
            stacks.add(stack);
            MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(wearer, identifier, index, ItemStack.f_41583_, stack));
        }
    }
}

// Stand-in for Minecraft's Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 41 slots: 36 main slots (0-8 the hotbar), then 4 armor slots (feet to head), then
 * the offhand.
 */
public class Inventory {
    private static final int MAIN_SIZE = 36;
    private static final int ARMOR_SIZE = 4;

    // items: the main slots
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(MAIN_SIZE, ItemStack.f_41583_);
    // armor: feet, legs, chest, head
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(ARMOR_SIZE, ItemStack.f_41583_);
    private final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);
    // selected: the held hotbar slot
    public int f_35977_;
    private final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    List<ItemStack> offhand() {
        return offhand;
    }

    // getContainerSize
    public int m_6643_() {
        return MAIN_SIZE + ARMOR_SIZE + 1;
    }

    // getItem
    public ItemStack m_8020_(int slot) {
        List<ItemStack> list = listOf(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    // removeItem: takes up to count from the slot and returns what was taken
    public ItemStack m_7407_(int slot, int count) {
        List<ItemStack> list = listOf(slot);
        if (list == null || count <= 0) return ItemStack.f_41583_;
        int index = indexIn(slot);
        ItemStack stack = list.get(index);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(count, stack.m_41613_());
        ItemStack removed = stack.m_255036_(taken);
        stack.m_41774_(taken);
        if (stack.m_41619_()) list.set(index, ItemStack.f_41583_);
        m_6596_();
        return removed;
    }

    /**
     * add: puts the stack in, first onto matching stacks (held slot, offhand, then the main
     * slots in order), then into empty main slots. What fits is taken out of the given stack.
     * Returns whether all of it fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        if (stack.m_41741_() > 1) {
            mergeInto(f_35974_, f_35977_, stack);
            mergeInto(offhand, 0, stack);
            for (int i = 0; i < MAIN_SIZE && !stack.m_41619_(); i++) mergeInto(f_35974_, i, stack);
        }
        for (int i = 0; i < MAIN_SIZE && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, stack.m_255036_(moved));
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41613_() != before) m_6596_();
        return stack.m_41619_();
    }

    // countItem
    public int m_18947_(Item item) {
        int count = 0;
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_41720_() == item) count += stack.m_41613_();
        }
        return count;
    }

    // setChanged
    public void m_6596_() {
        timesChanged++;
    }

    private static void mergeInto(List<ItemStack> list, int index, ItemStack stack) {
        if (stack.m_41619_()) return;
        ItemStack there = list.get(index);
        if (there.m_41619_() || there.m_41720_() != stack.m_41720_()
                || !Objects.equals(there.m_41783_(), stack.m_41783_())) {
            return;
        }
        int room = Math.min(there.m_41741_(), 64) - there.m_41613_();
        int moved = Math.min(room, stack.m_41613_());
        if (moved <= 0) return;
        there.m_41764_(there.m_41613_() + moved);
        stack.m_41774_(moved);
    }

    private List<ItemStack> listOf(int slot) {
        if (slot < 0) return null;
        if (slot < MAIN_SIZE) return f_35974_;
        if (slot < MAIN_SIZE + ARMOR_SIZE) return f_35975_;
        if (slot == MAIN_SIZE + ARMOR_SIZE) return offhand;
        return null;
    }

    private static int indexIn(int slot) {
        if (slot < MAIN_SIZE) return slot;
        if (slot < MAIN_SIZE + ARMOR_SIZE) return slot - MAIN_SIZE;
        return 0;
    }
}

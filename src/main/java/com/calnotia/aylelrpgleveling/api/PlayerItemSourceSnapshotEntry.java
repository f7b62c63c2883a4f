package com.calnotia.aylelrpgleveling.api;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A snapshot of one item in one source, identified by the source id and the slot within it.
 *
 * @param sourceId     source id; {@code "aylelrpgleveling:inventory"} for the player's inventory
 * @param sourceLabel  display label of the source
 * @param slot         slot index within the source
 * @param stack        the item stack in that slot
 */
public record PlayerItemSourceSnapshotEntry(
        String sourceId,
        Component sourceLabel,
        int slot,
        ItemStack stack
) {

    /** True if this entry was snapshotted from the player's inventory. */
    public boolean isInInventory() {
        // Comparing from the literal makes a null sourceId give false.
        return "aylelrpgleveling:inventory".equals(sourceId);
    }

    /** True if the other entry's location matches this one, ignoring the stack contents. */
    public boolean sameSlotAs(PlayerItemSourceSnapshotEntry other) {
        // Only the location is compared; this entry's sourceId must be non-null.
        return other != null
                && slot == other.slot
                && sourceId.equals(other.sourceId);
    }
}

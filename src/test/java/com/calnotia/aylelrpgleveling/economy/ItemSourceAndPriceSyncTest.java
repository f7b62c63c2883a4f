/*
 * Covers the player item-source registry and the client cache of vanilla sell prices. Through the
 * registry, other mods add containers that selling counts and draws from alongside the inventory.
 * The first test registers a lister that adds a fake backpack only for its own player, then checks
 * counting, lookup by id, snapshots and the order in which items are removed. The second compares
 * the client cache with the server's merchant config at login, and again after a datapack sync
 * event has to refill a cleared cache.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.IPlayerItemSource;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player item-source registry and the vanilla prices synced to the client. */
class ItemSourceAndPriceSyncTest {

    /** A backpack another mod would list as an item source. */
    private static final class Backpack implements IPlayerItemSource {
        /**
         * Two empty slots in a mutable list, so the test can put stacks into a chosen slot.
         */
        final List<ItemStack> slots = new ArrayList<>(List.of(ItemStack.f_41583_, ItemStack.f_41583_));

        public String getId() { return "othermod:backpack"; }
        public Component getLabel() { return Component.m_237113_("Backpack"); }
        public int getSlotCount() { return slots.size(); }
        public ItemStack getItem(int slot) { return slots.get(slot); }
        /**
         * Splits up to count items off the slot into the returned stack and shrinks the slot by
         * the same count, so the backpack keeps the rest.
         */
        public ItemStack removeItem(int slot, int count) {
            ItemStack taken = slots.get(slot).m_255036_(count);
            slots.get(slot).m_41774_(count);
            return taken;
        }
    }

    @Test
    void anotherModsSourceIsCountedAndEmptiedWithTheInventory() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("SrcOwner");
        Backpack backpack = new Backpack();
        // The lister is called per player; the identity check keeps the backpack away from the
        // other players logged into the shared host.
        CalnotiaRPGAPI.registerPlayerItemSourceLister((p, out) -> {
            if (p == player) out.add(backpack);
        });
        backpack.slots.set(1, new ItemStack(Items.f_42500_, 5));
        player.m_150109_().f_35974_.set(0, new ItemStack(Items.f_42500_, 2));
        player.m_150109_().f_35974_.set(9, new ItemStack(Items.f_42500_, 3));
        Predicate<ItemStack> bones = s -> s.m_150930_(Items.f_42500_);

        // Worked example: 5 in the backpack plus 2 and 3 in the inventory makes 10.
        assertEquals(10, PlayerItemSourceRegistry.countMatching(player, bones));
        assertNotNull(PlayerItemSourceRegistry.findSource(player, "othermod:backpack"));
        // The weapon slot is left out of the selling view.
        assertTrue(PlayerItemSourceRegistry.findSource(player, PlayerItemSourceRegistry.INVENTORY_SOURCE_ID)
                .getItem(0).m_41619_());
        // Snapshot entries carry their source id and slot, which is how a seller points at a stack
        // outside the inventory.
        assertTrue(PlayerItemSourceRegistry.collectSnapshot(player, bones).stream()
                .anyMatch(e -> e.sourceId().equals("othermod:backpack") && e.slot() == 1));

        // Worked example: the inventory's 2 + 3 = 5 go first, then 4 of the backpack's 5, leaving
        // 1.
        assertEquals(9, PlayerItemSourceRegistry.removeMatching(player, bones, 9));
        assertEquals(1, PlayerItemSourceRegistry.countMatching(player, bones));
        // The inventory is emptied first, then the other sources.
        assertTrue(player.m_150109_().f_35974_.get(9).m_41619_());
        assertEquals(1, backpack.slots.get(1).m_41613_());
    }

    @Test
    void theClientHoldsTheServersPricesFromLoginAndAfterADatapackReload() {
        Launcher host = TestHost.start();
        // The cache is already filled from login without the test asking for it.
        assertTrue(VanillaItemPriceClientCache.isLoaded());
        assertEquals(MerchantConfigLoader.getSellPriceEntry("minecraft:bone"),
                VanillaItemPriceClientCache.getRawEntry("minecraft:bone"));

        // Clearing the cache first proves that the sync event refills it; the tick lets the sent
        // prices arrive.
        VanillaItemPriceClientCache.clear();
        host.post(new OnDatapackSyncEvent(host.server.m_6846_(), null));
        host.tick();
        assertTrue(VanillaItemPriceClientCache.isLoaded());
        assertEquals(MerchantConfigLoader.getSellPriceEntry("minecraft:bone"),
                VanillaItemPriceClientCache.getRawEntry("minecraft:bone"));
    }
}

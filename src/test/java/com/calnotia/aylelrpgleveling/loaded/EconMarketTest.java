/*
 * Runs with EconMC and Curios present and checks three links to them. openBuyer spawns an Item
 * Buyer beside the host player and interacts with it, so the player's open menu is an
 * ItemBuyerMenu before any sale or click. The sale test compares payout, balance and emeralds as
 * differences from readings taken just before the sell packet. The curio test edits the equipment
 * set config on disk and reloads it. Every test puts back what it changed (inventory slot, open
 * screen and menu, config file, spawned NPC) in its finally block.
 */
package com.calnotia.aylelrpgleveling.loaded;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestSellItem;
import com.fishguy129.econmc.api.EconMCApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static com.calnotia.aylelrpgleveling.client.Screens.clickText;
import static com.calnotia.aylelrpgleveling.client.Screens.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With EconMC and Curios loaded: a sale to the Item Buyer pays into EconMC's balance and tells the
 * player; the Item Buyer's market button opens EconMC's market; a curio counts as
 * worn equipment.
 */
class EconMarketTest {
    /**
     * Prefix of the Item Buyer's lang keys; tr turns prefix plus suffix into the text the clicks
     * search for.
     */
    private static final String IB = "gui.aylelrpgleveling.item_buyer.";

    private static ItemBuyerEntity openBuyer(Launcher host) {
        ItemBuyerEntity npc = new ItemBuyerEntity(ModEntities.ITEM_BUYER.get(), host.server.m_129783_());
        npc.m_6034_(host.player.m_20185_() + 1, host.player.m_20186_(), host.player.m_20189_());
        host.server.m_129783_().m_7967_(npc);
        npc.m_6071_(host.player, InteractionHand.MAIN_HAND);
        // Stops the calling test early when the interaction did not open the buyer's menu.
        assertInstanceOf(ItemBuyerMenu.class, host.player.f_36096_);
        return npc;
    }

    @Test
    void aSalePaysIntoTheEconBalanceAndTellsThePlayer() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        // Slot 30 is copied before use and written back in finally, so whatever the player held
        // there returns.
        int slot = 30;
        ItemStack before = dev.m_150109_().f_35974_.get(slot).m_41777_();
        ItemBuyerEntity npc = openBuyer(host);
        try {
            dev.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42500_, 4));
            // Balance, lifetime earnings, emerald count and message count are read before the
            // sale, so each check below is a difference rather than an absolute value.
            long balance = EconMCApi.getBalance(host.server, dev.m_20148_());
            long earned = TopCustomersData.get(host.server).getValueEarned(dev.m_20148_());
            int emeralds = dev.m_150109_().m_18947_(Items.f_42616_);
            int from = dev.messages().size();

            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestSellItem(
                    PlayerItemSourceRegistry.INVENTORY_SOURCE_ID, slot, Items.f_42500_, true));
            // One server tick handles the sell request.
            host.tick();

            // Worked example: earnings of 100 before and 140 after make paid 40; the EconMC
            // balance must then have grown by the same 40.
            long paid = TopCustomersData.get(host.server).getValueEarned(dev.m_20148_()) - earned;
            assertTrue(paid > 0);
            assertEquals(balance + paid, EconMCApi.getBalance(host.server, dev.m_20148_()));
            // Emeralds unchanged: the payment lands in the EconMC balance, not in items.
            assertEquals(emeralds, dev.m_150109_().m_18947_(Items.f_42616_));
            String told = TestHost.told(dev, from);
            // Only the messages received since from are searched for the balance-changed key.
            assertTrue(told.contains("chat.aylelrpgleveling.balance.changed"), told);
        } finally {
            // Closes the player's menu and the client screen before the slot is restored and the
            // NPC removed.
            dev.m_6915_();
            host.client.m_91152_(null);
            dev.m_150109_().f_35974_.set(slot, before);
            npc.m_146870_();
        }
    }

    @Test
    void theMarketButtonOpensTheEconMarketInPlaceOfTheBuyersMenu() {
        Launcher host = TestHost.start();
        ItemBuyerEntity npc = openBuyer(host);
        try {
            // Two clicks: the market button, then the enter-market button shown after it.
            clickText(host, tr(IB + "btn.market"), true);
            clickText(host, tr(IB + "btn.enter_market"), true);
            host.tick();
            // Checked by the package prefix of the open menu's class, so any EconMC menu passes;
            // the class name is the failure message.
            assertTrue(host.player.f_36096_.getClass().getName().startsWith("com.fishguy129.econmc."),
                    host.player.f_36096_.getClass().getName());
        } finally {
            host.player.m_6915_();
            host.client.m_91152_(null);
            npc.m_146870_();
        }
    }

    @Test
    void aSetPieceWornAsACurioCountsForTheSet() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("CurioSetWearer");
        // The set config text is kept so finally can write it back and reload it.
        Path file = TestHost.configFile("equipment_set_bonus_config.json");
        String saved = Files.readString(file);
        try {
            JsonObject root = JsonParser.parseString(saved).getAsJsonObject();
            // Adds a set of two pieces, helmet and boots, whose only tier is at 2 pieces.
            root.getAsJsonObject("sets").add("curio_test", JsonParser.parseString("{\"pieces\": [\""
                    + ForgeRegistries.ITEMS.getKey(ModItems.LEATHER_HELMET_RPG.get()) + "\", \""
                    + ForgeRegistries.ITEMS.getKey(ModItems.LEATHER_BOOTS_RPG.get()) + "\"],"
                    + " \"tiers\": {\"2\": {\"effects\": [{\"type\": \"water_breathing\"}]}}}"));
            Files.writeString(file, root.toString());
            // Reloads the set config from the written file so curio_test is known; finally reloads
            // again after restoring the text.
            EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();
            // No piece worn yet, so the count starts at 0.
            assertEquals(0, CalnotiaRPGAPI.getEquippedSetPieceCount(player, "curio_test"));

            // The helmet goes into the first head curio slot, not an armour slot; a count of 1
            // shows curios are counted as worn.
            CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                    .setEquippedCurio("head", 0, new ItemStack(ModItems.LEATHER_HELMET_RPG.get()));
            assertEquals(1, CalnotiaRPGAPI.getEquippedSetPieceCount(player, "curio_test"));
        } finally {
            Files.writeString(file, saved);
            EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();
        }
    }
}

/*
 * Drives the client's NPC screens by clicking translated text and reading rendered frames. spawn
 * places a Class Master or Item Buyer beside the host player and adds it to the level, and each
 * test interacts with it to open its screen. After every click, settle runs a tick, a rendered
 * frame and another tick before the caller reads the frame. Each test saves what it changes
 * (inventory stacks, the fusion config file) and restores it in finally, after leave has cleared
 * the screen and menu and removed the NPC.
 */
package com.calnotia.aylelrpgleveling.npc;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.FusionConfigLoader;
import com.calnotia.aylelrpgleveling.economy.NpcTradeTest;
import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestSellItem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.client.Screens.clickText;
import static com.calnotia.aylelrpgleveling.client.Screens.frame;
import static com.calnotia.aylelrpgleveling.client.Screens.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The NPC screens on the client (Dev): fusion, rankings, the notoriety page, the Item Buyer's shop
 * grid and its top customers.
 */
class NpcScreensTest {
    /**
     * Lang key prefixes of the Class Master and Item Buyer screens; tr turns a prefixed key into
     * the text the clicks and checks look for.
     */
    private static final String CM = "gui.aylelrpgleveling.class_master.";
    private static final String IB = "gui.aylelrpgleveling.item_buyer.";

    private static void settle(Launcher host) {
        // Tick, frame, tick: a click gets a tick to reach the server, a drawn frame, and a second
        // tick for any reply before the caller reads the screen.
        host.tick();
        host.renderFrame();
        host.tick();
    }

    /** Closes the screen and the menu and takes the NPC away. */
    private static void leave(Launcher host, Mob npc) {
        host.client.m_91152_(null);
        host.player.m_6915_();
        npc.m_146870_();
    }

    private static <T extends Mob> T spawn(Launcher host, T npc) {
        // Positioned beside the player before it is added to the level; the same instance is
        // returned so the caller keeps its exact type.
        npc.m_6034_(host.player.m_20185_() + 1, host.player.m_20186_(), host.player.m_20189_());
        host.server.m_129783_().m_7967_(npc);
        return npc;
    }

    @Test
    void twoCardsPickedInTheFusionListAreFusedAndTheListShowsTheNewCard() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        Path file = TestHost.configFile("fusion_config.json");
        // The original fusion config text is kept so the failure chance can be changed here and
        // the file put back in finally.
        String original = Files.readString(file);
        ClassMasterEntity npc = spawn(host, new ClassMasterEntity(ModEntities.CLASS_MASTER.get(), host.server.m_129783_()));
        // Copies of every main-inventory stack, taken before the test empties the inventory and
        // written back afterwards.
        List<ItemStack> inventory = dev.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
        try {
            // A failure chance of 0 makes a tier-1 fusion always succeed, so the result below does
            // not depend on a roll.
            NpcTradeTest.setTier1FailureChance(file, original, 0.0);
            for (int i = 0; i < inventory.size(); i++) {
                dev.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
            }
            // With the inventory empty, these two level-1 Adventurer cards in slots 31 and 32 are
            // the only cards the fusion list can show.
            dev.m_150109_().f_35974_.set(31, new ItemStack(ModItems.ADVENTURER_CARD.get()));
            dev.m_150109_().f_35974_.set(32, new ItemStack(ModItems.ADVENTURER_CARD.get()));
            int from = dev.messages().size();

            npc.m_6071_(dev, InteractionHand.MAIN_HAND);
            clickText(host, tr(CM + "btn.fuse_line1"), true);
            settle(host);
            String card = tr("aylelrpgleveling.card.adventurer.name");
            // Rows are matched on the card name plus " +1" after trimming; exactly two must be
            // drawn, one per card, or the frame is printed.
            List<GuiGraphics.DrawnText> rows = host.renderFrame().texts().stream()
                    .filter(t -> t.text().trim().equals(card + " +1")).toList();
            assertEquals(2, rows.size(), frame(host).toString());
            for (GuiGraphics.DrawnText row : rows) {
                // Clicks 1 and 2 pixels inside each row's drawn text to pick that card.
                host.client.clickScreen(row.screenX() + 1, row.screenY() + 2, 0);
            }
            clickText(host, tr(CM + "btn.confirm"), false);
            settle(host);

            // Worked result: two +1 cards fuse into one level-2 card kept in slot 31, and slot 32
            // is emptied.
            assertEquals(2, ClassCardItem.getCardLevel(dev.m_150109_().f_35974_.get(31)));
            assertTrue(dev.m_150109_().f_35974_.get(32).m_41619_());
            String told = TestHost.told(dev, from);
            assertTrue(told.contains("chat.aylelrpgleveling.fusion.success"), told);
            List<String> shown = frame(host).stream().map(String::trim).toList();
            assertTrue(shown.contains(card + " +2"), shown.toString());
            // After the fusion the list is redrawn: a +2 row is shown and no +1 row is left.
            assertTrue(!shown.contains(card + " +1"), shown.toString());
        } finally {
            leave(host, npc);
            for (int i = 0; i < inventory.size(); i++) {
                dev.m_150109_().f_35974_.set(i, inventory.get(i));
            }
            // The original file is written back and reloaded, so the failure chance returns to its
            // configured value.
            Files.writeString(file, original);
            FusionConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void thePantheonKillsAndNotorietyPagesLoadFromTheServer() {
        Launcher host = TestHost.start();
        ClassMasterEntity npc = spawn(host, new ClassMasterEntity(ModEntities.CLASS_MASTER.get(), host.server.m_129783_()));
        try {
            npc.m_6071_(host.player, InteractionHand.MAIN_HAND);
            // Each page is opened by clicking the first line of its button's text.
            clickText(host, tr(CM + "btn.pantheon_line1"), true);
            settle(host);
            List<String> pantheon = frame(host);
            assertTrue(pantheon.contains(tr(CM + "ranking.col_player")), pantheon.toString());
            // The loading label must be gone, so the page is checked after the server's data has
            // replaced it.
            assertTrue(!pantheon.contains(tr(CM + "ranking.loading")), pantheon.toString());

            clickText(host, tr(CM + "btn.kills_line1"), true);
            settle(host);
            List<String> kills = frame(host);
            assertTrue(kills.contains(tr(CM + "kills.col.kills")), kills.toString());
            assertTrue(!kills.contains(tr(CM + "ranking.loading")), kills.toString());

            clickText(host, tr(CM + "btn.notoriety"), true);
            settle(host);
            List<String> notoriety = frame(host);
            // The notoriety page is recognised by its earn title.
            assertTrue(notoriety.contains(tr("gui.aylelrpgleveling.notoriety_page.earn_title")), notoriety.toString());
        } finally {
            leave(host, npc);
        }
    }

    @Test
    void theShopGridListsAPricedItemAndItsSellButtonSellsIt() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        ItemBuyerEntity npc = spawn(host, new ItemBuyerEntity(ModEntities.ITEM_BUYER.get(), host.server.m_129783_()));
        int slot = 30;
        ItemStack before = dev.m_150109_().f_35974_.get(slot).m_41777_();
        try {
            // Three items in slot 30; the row is expected to start with the item name, two spaces,
            // ×3 and an opening bracket.
            dev.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42500_, 3));
            npc.m_6071_(dev, InteractionHand.MAIN_HAND);
            clickText(host, tr(IB + "btn.shop"), true);
            settle(host);
            // Display name of a fresh stack, so the match follows the current language.
            String bone = new ItemStack(Items.f_42500_).m_41786_().getString();
            GuiGraphics.DrawnText row = host.renderFrame().texts().stream()
                    .filter(t -> t.text().startsWith(bone + "  \u00d73  [")).findFirst()
                    .orElseThrow(() -> new AssertionError(frame(host).toString()));
            // Hovering the row shows the item's tooltip, with its sell value.
            List<String> hovered = host.client.renderFrame(1.0F, row.screenX() + 1, row.screenY() + 2).visibleStrings();
            // Only the translated sell-value prefix is checked, not the amount.
            assertTrue(hovered.stream().anyMatch(line -> line.startsWith(tr("tooltip.aylelrpgleveling.rpg_item.sell_value"))),
                    hovered.toString());
            // Selects the row, then sells once; the count falls from 3 to 2, one item per sell
            // click.
            host.client.clickScreen(row.screenX() + 1, row.screenY() + 2, 0);
            clickText(host, tr(IB + "btn.sell"), false);
            settle(host);
            assertEquals(2, dev.m_150109_().f_35974_.get(slot).m_41613_());
        } finally {
            leave(host, npc);
            dev.m_150109_().f_35974_.set(slot, before);
        }
    }

    @Test
    void theTopCustomersPageListsARecentSeller() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        ItemBuyerEntity npc = spawn(host, new ItemBuyerEntity(ModEntities.ITEM_BUYER.get(), host.server.m_129783_()));
        int slot = 30;
        ItemStack before = dev.m_150109_().f_35974_.get(slot).m_41777_();
        try {
            npc.m_6071_(dev, InteractionHand.MAIN_HAND);
            // Two items here; the check below shows this packet with true empties the slot, while
            // the shop's sell button took one of three.
            dev.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42500_, 2));
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestSellItem(
                    PlayerItemSourceRegistry.INVENTORY_SOURCE_ID, slot, Items.f_42500_, true));
            host.tick();
            assertTrue(dev.m_150109_().f_35974_.get(slot).m_41619_());

            clickText(host, tr(IB + "btn.top_line1"), true);
            settle(host);
            List<String> top = frame(host);
            assertTrue(top.contains(tr(IB + "top.title_items")), top.toString());
            // Dev is the host player's name, expected among the listed sellers.
            assertTrue(top.stream().anyMatch(s -> s.contains("Dev")), top.toString());
            // The view arrow steps through every ranking, up to the notoriety one.
            for (int view = 1; view <= 4; view++) {
                // Four clicks on the ">" text move from the items ranking to the notoriety
                // ranking.
                clickText(host, ">", true);
                settle(host);
            }
            top = frame(host);
            assertTrue(top.contains(tr(IB + "top.title_notoriety")), top.toString());
        } finally {
            leave(host, npc);
            // Slot 30 gets its earlier stack back after the screen is closed and the NPC removed.
            dev.m_150109_().f_35974_.set(slot, before);
        }
    }
}

/*
 * Places the Item Buyer and Class Master with their items and drives selling and card fusion
 * through client packets, sent as the host's own player. Each test opens the NPC's menu by
 * interacting and writes a config with known prices or fusion odds, then reloads it. It sends
 * packets on CalnotiaRPGNetworkChannel and ticks the host so the server handles them. Then it
 * checks slots, emeralds, TopCustomersData and the translation keys in chat. The finally blocks
 * close the menu, restore the inventory and config, and remove the NPC, because the host and
 * player are shared. NpcRemovalTest also uses place.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.FusionConfigLoader;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.menu.ClassMasterFusionMenu;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestFusion;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestSellItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The NPCs placed with their items, selling to the Item Buyer and card fusion at
 * the Class Master. The client's packets come from the client's player (Dev).
 */
public class NpcTradeTest {
    /**
     * The inventory's source id, which the sell and fusion packets name to say where their slot
     * lives.
     */
    private static final String INVENTORY = PlayerItemSourceRegistry.INVENTORY_SOURCE_ID;


    /** The player uses the NPC item on the top of the block at (x, 64, z); returns what spawned above it. */
    static <T extends Entity> T place(ServerPlayer player, ItemStack item, int x, int z, Class<T> type) {
        // The item is used on the top face of the block at height 64, so the NPC is looked for in
        // the one-block box at 65 to 66 above it.
        ServerLevel level = player.m_284548_();
        InteractionResult result = item.m_41720_().m_6225_(new UseOnContext(level, player,
                InteractionHand.MAIN_HAND, item, new BlockPos(x, 64, z), Direction.UP));
        assertEquals(InteractionResult.CONSUME, result);
        List<T> spawned = level.m_6443_(type, new AABB(x, 65, z, x + 1, 66, z + 1), e -> true);
        // Exactly one is required, so a leftover NPC at the same spot fails the test; callers use
        // different coordinates and remove their NPC in finally.
        assertEquals(1, spawned.size());
        return spawned.get(0);
    }

    @Test
    void theItemBuyerIsPlacedAndBuysAStackAtTheConfiguredPrice() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        Path file = TestHost.configFile("merchant_config.json");
        String original = Files.readString(file);
        ItemStack buyerItem = new ItemStack(ModItems.ITEM_BUYER.get());
        ItemBuyerEntity buyer = place(dev, buyerItem, 40, 40, ItemBuyerEntity.class);
        // Placing empties the one-item stack, so placing uses up the item.
        assertTrue(buyerItem.m_41619_());
        int slot = 30;
        // Copies of every main slot, put back in finally so later tests find the inventory
        // unchanged.
        List<ItemStack> inventory = dev.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
        try {
            JsonObject config = JsonParser.parseString(original).getAsJsonObject();
            // A tier_1 price of 7 makes the payout known: 4 items sell for 28.
            config.getAsJsonObject("vanilla_price_tiers").addProperty("tier_1", 7);
            Files.writeString(file, config.toString());
            MerchantConfigLoader.createOrMergeDefaultConfig();

            // The sale packets below only work while this menu is open, as the last part of the
            // test shows.
            buyer.m_6071_(dev, InteractionHand.MAIN_HAND);
            assertInstanceOf(ItemBuyerMenu.class, dev.f_36096_);
            dev.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42500_, 4));
            int emeralds = dev.m_150109_().m_18947_(Items.f_42616_);
            // Baselines for the emerald count, the earned total and chat, so only this test's sale
            // is measured.
            long earned = TopCustomersData.get(host.server).getValueEarned(dev.m_20148_());
            int from = dev.messages().size();

            // A stale view (another item expected in the slot) sells nothing.
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestSellItem(INVENTORY, slot, Items.f_42412_, true));
            host.tick();
            // The slot still holds all 4, so a packet that names the wrong item is ignored.
            assertEquals(4, dev.m_150109_().f_35974_.get(slot).m_41613_());

            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestSellItem(INVENTORY, slot, Items.f_42500_, true));
            host.tick();
            assertTrue(dev.m_150109_().f_35974_.get(slot).m_41619_());
            // Worked example: 4 items × 7 = 28 more emeralds, and the same 28 added to the
            // player's earned total.
            assertEquals(emeralds + 28, dev.m_150109_().m_18947_(Items.f_42616_));
            assertEquals(earned + 28, TopCustomersData.get(host.server).getValueEarned(dev.m_20148_()));
            assertTrue(TestHost.told(dev, from).contains("chat.aylelrpgleveling.merchant.sold_stack"));

            // With every other slot full, the emeralds the freed slot cannot hold land at the feet.
            for (int i = 0; i < dev.m_150109_().f_35974_.size(); i++) {
                dev.m_150109_().f_35974_.set(i, new ItemStack(i == slot ? Items.f_42500_ : Items.f_42412_, 64));
            }
            earned = TopCustomersData.get(host.server).getValueEarned(dev.m_20148_());
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestSellItem(INVENTORY, slot, Items.f_42500_, true));
            host.tick();
            // Worked example: 64 sold at 7 pays 448; one stack of 64 fits in the freed slot and
            // 384 must lie on the ground.
            long paid = TopCustomersData.get(host.server).getValueEarned(dev.m_20148_()) - earned;
            // Only emerald item entities within 3 blocks of the player's box are counted.
            List<ItemEntity> dropped = dev.m_284548_().m_6443_(ItemEntity.class, dev.m_20191_().m_82400_(3),
                    e -> e.m_32055_().m_150930_(Items.f_42616_));
            assertTrue(paid > 64, "paid " + paid);
            assertEquals(64, dev.m_150109_().m_18947_(Items.f_42616_));
            assertEquals(paid - 64, dropped.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum());
            // The dropped emeralds are removed so they cannot be picked up or counted later.
            dropped.forEach(Entity::m_146870_);

            // Once the menu is closed, nothing more is bought.
            dev.m_6915_();
            dev.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42500_, 2));
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestSellItem(INVENTORY, slot, Items.f_42500_, true));
            host.tick();
            // The slot keeps its 2 items after the close, so nothing was sold.
            assertEquals(2, dev.m_150109_().f_35974_.get(slot).m_41613_());
        } finally {
            // Closes the menu on the server and resets the client's screen, so the next test
            // starts with no menu open.
            dev.m_6915_();
            host.client.m_91152_(null);
            for (int i = 0; i < inventory.size(); i++) {
                dev.m_150109_().f_35974_.set(i, inventory.get(i));
            }
            // Removes the NPC so the one-NPC check in place holds for later tests at this spot.
            buyer.m_146870_();
            Files.writeString(file, original);
            MerchantConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void twoCardsFuseIntoTheNextTierOrOneIsLostByTheFusionConfig() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        Path file = TestHost.configFile("fusion_config.json");
        String original = Files.readString(file);
        ClassMasterEntity master = place(dev, new ItemStack(ModItems.CLASS_MASTER.get()), 44, 40,
                ClassMasterEntity.class);
        // Inventory slots for the two cards; the packet fuses the card in b into a.
        int a = 31;
        int b = 32;
        try {
            master.m_6071_(dev, InteractionHand.MAIN_HAND);
            assertInstanceOf(ClassMasterFusionMenu.class, dev.f_36096_);

            // A failure chance of 0 makes the fusion succeed: a becomes a level-2 card and b is
            // emptied.
            setTier1FailureChance(file, original, 0.0);
            dev.m_150109_().f_35974_.set(a, new ItemStack(ModItems.ADVENTURER_CARD.get()));
            dev.m_150109_().f_35974_.set(b, new ItemStack(ModItems.ADVENTURER_CARD.get()));
            int from = dev.messages().size();
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestFusion(INVENTORY, a, INVENTORY, b));
            host.tick();
            assertEquals(2, ClassCardItem.getCardLevel(dev.m_150109_().f_35974_.get(a)));
            assertTrue(dev.m_150109_().f_35974_.get(b).m_41619_());
            assertTrue(TestHost.told(dev, from).contains("chat.aylelrpgleveling.fusion.success"));

            // A failure chance of 1 makes it fail: a is emptied, b keeps its level-1 card, and
            // both a failure message and the master's reaction are sent.
            setTier1FailureChance(file, original, 1.0);
            dev.m_150109_().f_35974_.set(a, new ItemStack(ModItems.ADVENTURER_CARD.get()));
            dev.m_150109_().f_35974_.set(b, new ItemStack(ModItems.ADVENTURER_CARD.get()));
            from = dev.messages().size();
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestFusion(INVENTORY, a, INVENTORY, b));
            host.tick();
            assertTrue(dev.m_150109_().f_35974_.get(a).m_41619_());
            assertEquals(1, ClassCardItem.getCardLevel(dev.m_150109_().f_35974_.get(b)));
            assertTrue(TestHost.told(dev, from).contains("chat.aylelrpgleveling.fusion.failure"));
            assertTrue(TestHost.told(dev, from).contains("chat.aylelrpgleveling.class_master.reaction.failure"));
        } finally {
            dev.m_6915_();
            host.client.m_91152_(null);
            dev.m_150109_().f_35974_.set(a, ItemStack.f_41583_);
            dev.m_150109_().f_35974_.set(b, ItemStack.f_41583_);
            master.m_146870_();
            Files.writeString(file, original);
            FusionConfigLoader.createOrMergeDefaultConfig();
        }
    }

    /** Writes the fusion config with every rarity's tier-1 failure chance set, and reloads it. */
    public static void setTier1FailureChance(Path file, String original, double chance) throws Exception {
        // Each call starts from the original text, so repeated calls do not build on one another;
        // top-level values that are not objects are left alone.
        JsonObject config = JsonParser.parseString(original).getAsJsonObject();
        for (String rarity : config.keySet()) {
            if (config.get(rarity).isJsonObject()) {
                config.getAsJsonObject(rarity).addProperty("tier_1", chance);
            }
        }
        Files.writeString(file, config.toString());
        // Reloading here makes the new chance apply to the next fusion packet.
        FusionConfigLoader.createOrMergeDefaultConfig();
    }
}

/*
 * Checks timed Mending repair and potion stacking. A Mending chestplate is worn half-damaged while
 * stats_config.json is temporarily set to repair every second, and its damage must drop within 20
 * ticks. The file is restored and reloaded in finally. The potion tests read the max stack size,
 * then drink one potion from a stack of three through drinkFromAStack. That helper returns and
 * removes the empty bottles lying near the player. They are counted once with room in the
 * inventory and once with every main slot full.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Timed Mending repair; potion stacking and the empty bottle. */
class MendingAndPotionTest {

    @Test
    void wornMendingGearIsRepairedEveryInterval() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearMender");
        ItemStack chest = new ItemStack(ModItems.IRON_CHESTPLATE_RPG.get());
        ListTag enchantments = new ListTag();
        CompoundTag mending = new CompoundTag();
        mending.m_128359_("id", "minecraft:mending");
        mending.m_128405_("lvl", 1);
        enchantments.add(mending);
        chest.m_41784_().m_128365_("Enchantments", enchantments);
        // Half the maximum durability is set as damage, leaving room for a repair to show.
        chest.m_41721_(chest.m_41776_() / 2);
        player.m_8061_(EquipmentSlot.CHEST, chest);

        Path file = TestHost.configFile("stats_config.json");
        String saved = Files.readString(file);
        try {
            JsonObject root = JsonParser.parseString(saved).getAsJsonObject();
            // With a one-second interval and 10 percent per repair, the 20 ticks below (one second
            // at the game's 20 ticks a second) cover at least one repair.
            root.getAsJsonObject("mending").addProperty("interval_seconds", 1);
            root.getAsJsonObject("mending").addProperty("repair_percent", 10.0);
            Files.writeString(file, root.toString());
            StatsConfigLoader.createOrMergeDefaultConfig();
            // The damage is read only after the reload, so the comparison starts from the
            // configured state.
            int before = player.m_6844_(EquipmentSlot.CHEST).m_41773_();
            for (int i = 0; i < 20; i++) host.tick();
            assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41773_() < before);
        } finally {
            Files.writeString(file, saved);
            StatsConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void potionsStackToTheConfiguredSize() {
        TestHost.start();
        // Both potion items report a maximum stack size of 16.
        assertEquals(16, new ItemStack(Items.f_42589_).m_41741_());
        assertEquals(16, new ItemStack(Items.f_42736_).m_41741_());
    }

    @Test
    void aPotionDrunkFromAStackLeavesOneEmptyBottleInTheInventoryOrAtTheFeetWhenItIsFull() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearDrinker");
        // With free slots the bottle goes into the inventory, so none lies on the ground.
        assertEquals(0, drinkFromAStack(host, player));
        assertEquals(1, player.m_150109_().m_18947_(Items.f_42590_));

        // Every main slot is filled with 64 of f_42500_, so there is no room for the bottle and it
        // must be dropped.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            player.m_150109_().f_35974_.set(i, new ItemStack(Items.f_42500_, 64));
        }
        assertEquals(1, drinkFromAStack(host, player));
    }

    /** The player drinks one of 3 potions held in hand; returns the empty bottles dropped around it. */
    private static int drinkFromAStack(Launcher host, ServerPlayer player) {
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42589_, 3));
        player.m_6672_(InteractionHand.MAIN_HAND);
        // The loop stops as soon as the player stops using the item, or after 40 ticks at most.
        for (int i = 0; i < 40 && player.m_6117_(); i++) host.tick();
        // Only one potion of the three is used up.
        assertEquals(2, player.m_21205_().m_41613_());
        // Bottles within 3 blocks around the player's box are counted and then removed, so a later
        // call counts only its own.
        List<ItemEntity> bottles = player.m_9236_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(3.0)).stream()
                .filter(e -> e.m_32055_().m_150930_(Items.f_42590_)).toList();
        bottles.forEach(ItemEntity::m_146870_);
        return bottles.size();
    }
}

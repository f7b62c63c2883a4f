/*
 * Exercises the RPG item stats end to end through events posted on the test host. Crafting,
 * picking up and rolling by hand put stats into a stack's NBT, read back through RPGItemNBTHelper
 * and checked against ItemStatsConfigLoader bounds. The tooltip is drawn into a GuiGraphics and
 * its texts are read. Attribute modifier events check which vanilla attributes survive on
 * stat-bearing items. Equipping checks the level warning, and an anvil event checks the
 * enchantment limit. The helper modifiers() builds the three-attribute map that every modifier
 * event starts from.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.handler.CraftedItemBasicRollHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;
import com.calnotia.aylelrpgleveling.item.rpg.RPGSwordItem;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RPG stats rolled on items, attributes stripped, the required level, the anvil limit. */
class ItemStatsTest {

    @Test
    void aCraftedItemGetsBasicStatsFromTheItemStatsConfigAndIsMarked() {
        Launcher host = TestHost.start();
        ItemStack sword = new ItemStack(ModItems.WOOD_SWORD_RPG.get());
        // A new stack carries no stats; posting ItemCraftedEvent is what rolls them and marks the
        // stack as crafted.
        host.post(new PlayerEvent.ItemCraftedEvent(host.player, sword));
        assertEquals(MobRarity.BASIQUE, RPGItemNBTHelper.getRarity(sword));
        assertTrue(CraftedItemBasicRollHandler.isCrafted(sword));
        // The damage must fall inside the BASIQUE min and max configured for this item's config
        // id, and must also be positive.
        String id = ((RPGSwordItem) sword.m_41720_()).getItemConfigId();
        double damage = RPGItemNBTHelper.getPhysicalDamage(sword);
        assertTrue(damage > 0
                && damage >= ItemStatsConfigLoader.getPhysicalDamageMin(id, MobRarity.BASIQUE)
                && damage <= ItemStatsConfigLoader.getPhysicalDamageMax(id, MobRarity.BASIQUE), "damage " + damage);
    }

    @Test
    void aRolledWeaponsTooltipIsShownAsTextWithItsNumbers() {
        Launcher host = TestHost.start();
        ItemStack sword = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        host.post(new PlayerEvent.ItemCraftedEvent(host.player, sword));
        // The tooltip as the client draws it when the sword is hovered.
        GuiGraphics g = new GuiGraphics(320, 240);
        // m_280153_ is called with the client's font, the sword and a position, and each string it
        // draws is collected in g.texts().
        g.m_280153_(host.client.f_91062_, sword, 0, 40);
        List<String> lines = g.texts().stream().map(GuiGraphics.DrawnText::text).toList();
        assertTrue(lines.contains("Rarity: " + MobRarity.BASIQUE.getTranslatedName().getString()), lines.toString());
        // The damage line uses a sign and one decimal, so a damage of 7.0 shows as "Physical
        // damage: +7.0".
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Physical damage: "
                + String.format("+%.1f", RPGItemNBTHelper.getPhysicalDamage(sword)))), lines.toString());
        // A fresh stack is undamaged, so both sides of the durability line are the maximum
        // durability.
        assertTrue(lines.contains("Durability: " + sword.m_41776_() + " / " + sword.m_41776_()), lines.toString());
        // No line may contain an untranslated key of the mod.
        assertTrue(lines.stream().noneMatch(l -> l.contains("aylelrpgleveling.")), lines.toString());
    }

    @Test
    void anItemPickedUpFromTheGroundIsRolled() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearPicker");
        player.m_6034_(-4321.5, 64, 4321.5); // away from the other players, who would pick it up first
        ItemEntity ground = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                new ItemStack(ModItems.LEATHER_CHESTPLATE_RPG.get()));
        player.m_9236_().m_7967_(ground);
        // Twenty ticks give the player time to collect the stack before the inventory is searched.
        for (int i = 0; i < 20; i++) host.tick();
        int slot = -1;
        // Every slot is scanned; slot stays -1 only if no chestplate was found.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(ModItems.LEATHER_CHESTPLATE_RPG.get())) slot = i;
        }
        assertTrue(slot >= 0, "not picked up");
        // The chestplate was spawned without stats, so stats on it come from the pickup.
        assertTrue(RPGItemNBTHelper.hasRPGStats(player.m_150109_().m_8020_(slot)));
        assertTrue(RPGItemNBTHelper.getPhysicalArmor(player.m_150109_().m_8020_(slot)) > 0);
    }

    @Test
    void vanillaCombatModifiersAreStrippedFromNonConfiguredItemsWithStatsOnly() {
        Launcher host = TestHost.start();
        // A vanilla item gets rarity COMMUN and physical damage 4.0 by hand, which gives it stats
        // without being an item of the mod.
        ItemStack rolled = new ItemStack(Items.f_42412_);
        RPGItemNBTHelper.setRarity(rolled, MobRarity.COMMUN);
        RPGItemNBTHelper.setPhysicalDamage(rolled, 4.0);
        ItemAttributeModifierEvent event = host.post(new ItemAttributeModifierEvent(rolled, EquipmentSlot.MAINHAND, modifiers()));
        // Of the three attributes from modifiers(), f_22281_ and f_22283_ are removed and f_22279_
        // survives.
        assertFalse(event.getModifiers().containsKey(Attributes.f_22281_));
        assertFalse(event.getModifiers().containsKey(Attributes.f_22283_));
        assertTrue(event.getModifiers().containsKey(Attributes.f_22279_));

        ItemStack configured = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        // An item of the mod with rolled stats keeps f_22281_ under the same event.
        RPGItemStatRoller.rollBasicStatsIfMissing(configured);
        event = host.post(new ItemAttributeModifierEvent(configured, EquipmentSlot.MAINHAND, modifiers()));
        assertTrue(event.getModifiers().containsKey(Attributes.f_22281_));
    }

    @Test
    void anExternalModsItemWithStatsKeepsOnlyTheConfiguredAttributes() {
        Launcher host = TestHost.start();
        ResourceLocation id = new ResourceLocation("othermod", "rune_blade");
        // The guard stops a second registration of the same id when the host is reused.
        if (!ForgeRegistries.ITEMS.containsKey(id)) {
            ForgeRegistries.ITEMS.register(id, new Item(new Item.Properties()));
        }
        ItemStack blade = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        RPGItemNBTHelper.setRarity(blade, MobRarity.COMMUN);
        RPGItemNBTHelper.setPhysicalDamage(blade, 4.0);
        ItemAttributeModifierEvent event = host.post(new ItemAttributeModifierEvent(blade, EquipmentSlot.MAINHAND, modifiers()));
        // For this item only f_22283_ is left; even f_22279_, which the vanilla item kept, is
        // removed.
        assertEquals(Set.of(Attributes.f_22283_), event.getModifiers().keySet());
    }

    /**
     * Each call builds a new map with new random UUIDs, so changes made during one event do not
     * carry into the next; LinkedHashMultimap keeps the insertion order.
     */
    private static Multimap<Attribute, AttributeModifier> modifiers() {
        Multimap<Attribute, AttributeModifier> map = LinkedHashMultimap.create();
        map.put(Attributes.f_22281_, new AttributeModifier(UUID.randomUUID(), "dmg", 5.0, AttributeModifier.Operation.ADDITION));
        map.put(Attributes.f_22283_, new AttributeModifier(UUID.randomUUID(), "spd", -2.4, AttributeModifier.Operation.ADDITION));
        map.put(Attributes.f_22279_, new AttributeModifier(UUID.randomUUID(), "move", 0.1, AttributeModifier.Operation.ADDITION));
        return map;
    }

    @Test
    void wearingGearAboveTheLevelWarnsInRed() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearTooHigh");
        host.tick();
        ItemStack chest = new ItemStack(ModItems.IRON_CHESTPLATE_RPG.get());
        // The test relies on DIVIN's required level being above that of a freshly logged-in
        // player, so equipping this chestplate triggers the warning.
        RPGItemStatRoller.rollItemWithRarity(chest, "calnotia:iron_chestplate_rpg", MobRarity.DIVIN);
        int from = player.messages().size();
        player.m_8061_(EquipmentSlot.CHEST, chest);
        host.tick();
        List<String> told = TestHost.messagesSince(player, from);
        String required = String.valueOf(ItemStatsConfigLoader.getRequiredLevelForRarity(MobRarity.DIVIN));
        // The key, or its text once a language is loaded.
        assertTrue(told.stream().anyMatch(m -> m.equals("chat.aylelrpgleveling.required_level.equipped")
                || m.contains(required)), told.toString());
    }

    @Test
    void theAnvilRefusesAnEnchantmentBeyondTheLimit() {
        Launcher host = TestHost.start();
        ItemStack sword = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        // Three enchantments on the sword plus mending from the book are refused, while two plus
        // the same book are accepted.
        sword.m_41784_().m_128365_("Enchantments", enchantments("minecraft:knockback", "minecraft:fire_aspect", "minecraft:sweeping"));
        ItemStack book = new ItemStack(Items.f_42690_);
        book.m_41784_().m_128365_("StoredEnchantments", enchantments("minecraft:mending"));
        assertTrue(host.post(new AnvilUpdateEvent(sword, book, host.player)).isCanceled());

        ItemStack two = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        two.m_41784_().m_128365_("Enchantments", enchantments("minecraft:knockback", "minecraft:fire_aspect"));
        assertFalse(host.post(new AnvilUpdateEvent(two, book, host.player)).isCanceled());
    }

    /**
     * Each entry is an id with level 1, in the form read under both the "Enchantments" and
     * "StoredEnchantments" keys.
     */
    private static ListTag enchantments(String... ids) {
        ListTag list = new ListTag();
        for (String id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id);
            entry.m_128405_("lvl", 1);
            list.add(entry);
        }
        return list;
    }
}

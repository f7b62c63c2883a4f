/*
 * Checks the drop pool that DropPoolRegistry holds once the server has started. The pool is sealed
 * and holds or excludes given items, and registrations made through DropPoolBuilder or
 * CalnotiaRPGAPI after the seal count for nothing. Drops come both from a mob's death and from
 * chest loot run through LootModifierManager. withAllDropRates sets every rarity's mob and
 * container rate in leveling_drop_rates.json to a given percent and reloads the file. It runs the
 * body and restores the file in finally, so the drop assertions do not depend on chance.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.calnotia.aylelrpgleveling.drop.DropPoolBuilder;
import com.calnotia.aylelrpgleveling.drop.DropPoolEntry;
import com.calnotia.aylelrpgleveling.drop.DropPoolRegistry;
import com.calnotia.aylelrpgleveling.handler.LevelingItemChestDropHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The drop pool built at start, drops from a hostile mob's death and in chest loot. */
class LootDropTest {

    @Test
    void theDropPoolIsBuiltAndSealedAtServerStart() {
        TestHost.start();
        assertTrue(DropPoolRegistry.isSealed());
        List<DropPoolEntry> basic = DropPoolRegistry.getEntries(MobRarity.BASIQUE);
        // The BASIQUE list must hold the wood sword.
        assertTrue(basic.stream().anyMatch(e -> e.getItem() == ModItems.WOOD_SWORD_RPG.get()));
        for (MobRarity rarity : MobRarity.values()) {
            // CLASS_MASTER must be absent from every rarity's list.
            assertFalse(DropPoolRegistry.getEntries(rarity).stream()
                    .anyMatch(e -> e.getItem() == ModItems.CLASS_MASTER.get()), "blacklisted in " + rarity);
        }
    }

    /** Another mod's own rarity interface, read by its name. */
    public interface RarityStyledItem {
        MobRarity getRarity();
    }

    @Test
    void afterTheSealNoRegistrationIsCounted() {
        TestHost.start();
        assertTrue(DropPoolRegistry.isSealed());
        // A card, an item styled with the mod's rarity, and another mod's item declaring its own.
        assertEquals(0, DropPoolBuilder.registerItem(ModItems.GUERRIER_CARD.get()));
        assertEquals(0, DropPoolBuilder.registerItem(ModItems.CLASS_CHANGE_SCROLL.get()));
        // Relic declares RARE through RarityStyledItem without being an item of the mod, as
        // another mod's item would.
        class Relic extends Item implements RarityStyledItem {
            Relic() {
                super(new Item.Properties());
            }

            @Override
            public MobRarity getRarity() {
                return MobRarity.RARE;
            }
        }
        Relic relic = new Relic();
        ForgeRegistries.ITEMS.register(new ResourceLocation("othermod", "late_relic"), relic);
        // The declared rarity is still read by name, yet registering the item returns false
        // because the pool is already sealed.
        assertEquals("RARE", CalnotiaRPGAPI.getDeclaredRarityName(relic));
        assertFalse(CalnotiaRPGAPI.registerDroppableItem(relic));
    }

    @Test
    void aHostileMobDeathDropsRolledItems() throws Exception {
        Launcher host = TestHost.start();
        ServerLevel level = host.server.m_129783_();
        // At 100 percent for every rarity the death must drop something.
        withAllDropRates(100.0, () -> {
            EnderDragon mob = new EnderDragon(EntityType.f_20565_, level);
            // The mob is placed far from the other tests' entities, and the search box spans ten
            // blocks on each side of it: x 5311 to 5331, y 54 to 74, z -5331 to -5311.
            mob.m_6034_(5321.5, 64, -5321.5);
            level.m_7967_(mob);
            mob.m_6074_();
            List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(5311, 54, -5331, 5331, 74, -5311));
            assertFalse(drops.isEmpty());
            assertTrue(drops.stream().anyMatch(d -> RPGItemNBTHelper.hasRPGStats(d.m_32055_())));
            // The drops are removed so they do not remain in the level for later tests.
            drops.forEach(ItemEntity::m_146870_);
        });
    }

    @Test
    void chestLootGetsRpgDropsThroughTheLootModifierFile() throws Exception {
        Launcher host = TestHost.start();
        // The start read global_loot_modifiers.json and the modifier it names, through its codec.
        assertTrue(LootModifierManager.getAllLootMods().stream().anyMatch(m -> m instanceof LevelingItemChestDropHandler));
        withAllDropRates(100.0, () -> {
            Map<LootContextParam<?>, Object> params = new HashMap<>();
            // The first context carries only the player under f_81455_.
            params.put(LootContextParams.f_81455_, host.player);
            // A chest's loot table runs the modifiers on what it generated.
            ObjectArrayList<ItemStack> loot = LootModifierManager.modifyLoot(new ObjectArrayList<>(),
                    new LootContext(host.server.m_129783_(), RandomSource.m_216327_(), params));
            // The list passed in is empty, so anything in it afterwards was added by the
            // modifiers.
            assertFalse(loot.isEmpty());
            assertTrue(loot.stream().anyMatch(RPGItemNBTHelper::hasRPGStats));

            // Adding the player's damage source under f_81457_ makes the context an entity's loot,
            // and then the modifier must add nothing.
            params.put(LootContextParams.f_81457_, host.player.m_269291_().m_269075_(host.player));
            loot = LootModifierManager.modifyLoot(new ObjectArrayList<>(),
                    new LootContext(host.server.m_129783_(), RandomSource.m_216327_(), params));
            assertTrue(loot.isEmpty(), "an entity's own loot is left alone");
        });
    }

    /** Runs with every rarity's mob and container drop rate set in leveling_drop_rates.json, then restores it. */
    private static void withAllDropRates(double percent, Runnable body) throws Exception {
        Path file = TestHost.configFile("leveling_drop_rates.json");
        String saved = Files.readString(file);
        try {
            JsonObject root = JsonParser.parseString(saved).getAsJsonObject();
            JsonObject rules = root.getAsJsonObject("rarity_drop_rules_percent");
            // rarity.name() is used as the JSON key, so each table gets entries such as "BASIQUE":
            // 100.0.
            for (String table : new String[]{"mob", "container"}) {
                for (MobRarity rarity : MobRarity.values()) {
                    rules.getAsJsonObject(table).addProperty(rarity.name(), percent);
                }
            }
            Files.writeString(file, root.toString());
            // The drop rates are read again from the edited file; without this the body would run
            // with the old rates.
            JsonConfigManager.createDefaultDropRatesFile();
            body.run();
        } finally {
            // The saved text is written back and reloaded even when the body throws.
            Files.writeString(file, saved);
            JsonConfigManager.createDefaultDropRatesFile();
        }
    }
}

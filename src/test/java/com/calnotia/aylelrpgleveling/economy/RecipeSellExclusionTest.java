/*
 * Checks that a datapack recipe giving more items than it takes removes its output's default sell
 * price on the server and in the client cache. The test loads recipes straight into the server's
 * recipe manager. It posts a datapack sync event so the prices are worked out and sent again. It
 * reads server prices through MerchantSellPriceResolver with the merchant config as the entry
 * source. The finally block loads an empty recipe map and syncs once more.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache;
import com.google.gson.JsonParser;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A data pack recipe that makes more items than it takes removes its output's default price. */
class RecipeSellExclusionTest {
    private static final String SHARD = "minecraft:amethyst_shard";

    private static int serverPrice(ItemStack stack) {
        // Looks up entries in the server's merchant config; the false flag is passed as given.
        return MerchantSellPriceResolver.resolve(stack, MerchantConfigLoader::getSellPriceEntry, false);
    }

    @Test
    void aMultiplyingRecipeLoadedByAReloadMakesItsOutputUnsellableOnServerAndClient() {
        Launcher host = TestHost.start();
        ItemStack shards = new ItemStack(Items.f_151049_, 2);
        // The shards must be sellable before any recipe is loaded, or the later check would prove
        // nothing.
        assertTrue(serverPrice(shards) > 0);
        try {
            // One emerald and one bone make four shards: 4 outputs for 2 ingredients.
            host.server.m_129894_().load(Map.of(new ResourceLocation("testpack", "shards"), JsonParser.parseString(
                    "{\"type\": \"minecraft:crafting_shapeless\", \"ingredients\": [{\"item\": \"minecraft:emerald\"},"
                            + " {\"item\": \"minecraft:bone\"}], \"result\": {\"item\": \"" + SHARD + "\", \"count\": 4}}")));
            // The sync event is what applies the new recipe to the prices and sends them to the
            // client.
            host.post(new OnDatapackSyncEvent(host.server.m_6846_(), null));
            // The server resolves no positive price, and the client cache holds 0 for the shard.
            assertTrue(serverPrice(shards) <= 0);
            assertEquals(0, VanillaItemPriceClientCache.getRawEntry(SHARD));

            // Two shards for two ingredients multiply nothing.
            host.server.m_129894_().load(Map.of(new ResourceLocation("testpack", "shards"), JsonParser.parseString(
                    "{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"EB\"], \"key\": {\"E\": {\"item\": \"minecraft:emerald\"},"
                            + " \"B\": {\"item\": \"minecraft:bone\"}}, \"result\": {\"item\": \"" + SHARD + "\", \"count\": 2}}")));
            host.post(new OnDatapackSyncEvent(host.server.m_6846_(), null));
            assertTrue(serverPrice(shards) > 0);
        } finally {
            // An empty recipe map and a new sync, so the test's recipe does not touch later tests.
            host.server.m_129894_().load(Map.of());
            host.post(new OnDatapackSyncEvent(host.server.m_6846_(), null));
        }
    }
}

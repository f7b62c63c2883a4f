/*
 * Scans every recipe the server's recipe manager holds and collects the registry IDs of outputs
 * whose stack count is larger than the number of non-empty ingredients, handing that set to
 * MerchantConfigLoader. It runs once after the server has started and again on each global
 * datapack sync, where the updated prices are also broadcast to every client. A new set is built
 * on each run.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.economy.network.PacketServerToClientSyncVanillaPrices;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Repère, au démarrage du serveur et après rechargement du datapack, les recettes
 * dont la sortie empile plus d'objets que d'ingrédients non vides, et transmet
 * ces sorties à {@link MerchantConfigLoader}.
 */
@Mod.EventBusSubscriber
public final class MultiplyingRecipeOutputSellExclusionHandler {

    private MultiplyingRecipeOutputSellExclusionHandler() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MerchantConfigLoader.setMultiplyingRecipeOutputs(collect(event.getServer()));
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A sync aimed at a single player is ignored; only a global sync (null player) recomputes
        // the set and broadcasts it.
        if (event.getPlayer() != null) return;
        MinecraftServer server = event.getPlayerList().m_7873_();
        MerchantConfigLoader.setMultiplyingRecipeOutputs(collect(server));
        // Rechargement global : le client doit recevoir le nouveau jeu de
        // sorties multiplicatrices avec les prix.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.ALL.noArg(),
                PacketServerToClientSyncVanillaPrices.fromConfig());
    }

    private static Set<String> collect(MinecraftServer server) {
        Set<String> result = new HashSet<>();
        RegistryAccess registryAccess = server.m_206579_();

        for (Recipe<?> recipe : server.m_129894_().m_44051_()) {
            // Any exception from one recipe skips only that recipe, so the rest of the scan still
            // runs.
            try {
                ItemStack output = recipe.m_8043_(registryAccess);
                // An output of one item cannot exceed any positive ingredient count, so it is
                // skipped before counting.
                if (output == null || output.m_41619_() || output.m_41613_() <= 1) continue;

                // Only non-empty ingredients count, so blank cells in a shaped grid do not raise
                // the threshold.
                int ingredientTypes = 0;
                for (Ingredient ingredient : recipe.m_7527_()) {
                    if (!ingredient.m_43947_()) ingredientTypes++;
                }
                // Example: 2 non-empty ingredients giving 4 items is kept (4 > 2), while 2 giving
                // 2 is dropped; recipes with no non-empty ingredient are skipped.
                if (ingredientTypes == 0 || output.m_41613_() <= ingredientTypes) continue;

                ResourceLocation id = ForgeRegistries.ITEMS.getKey(output.m_41720_());
                if (id != null) result.add(id.toString());
            } catch (Exception ignored) {}
        }

        return result;
    }
}

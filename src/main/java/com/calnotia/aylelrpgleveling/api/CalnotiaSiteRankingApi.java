package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.site.SiteRankingExporter;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;

/**
 * Point d'entrée permettant aux mods tiers d'ajouter leurs classements à l'export du site
 * (voir {@link SiteRankingExporter}).
 *
 * <p>Un mod tiers enregistre un fournisseur soit via l'IMC {@value #IMC_RANKING_PROVIDER} (le
 * {@code messageSupplier} renvoie une {@link Function}{@code <MinecraftServer, ? extends JsonElement>}),
 * soit en direct via {@link #registerRankingProvider}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CalnotiaSiteRankingApi {

    /**
     * Static access only.
     */
    private CalnotiaSiteRankingApi() {
    }

    /** IMC {@code sendTo("aylelrpgleveling", ...)} avec une {@link Function}{@code <MinecraftServer, ? extends JsonElement>}. */
    public static final String IMC_RANKING_PROVIDER = "site_ranking_provider";

    /**
     * CopyOnWriteArrayList lets the exporter iterate while IMC processing or other threads add
     * providers, without ConcurrentModificationException. Duplicates are kept.
     */
    private static final List<Function<MinecraftServer, ? extends JsonElement>> PROVIDERS = new CopyOnWriteArrayList<>();

    /** Enregistrement direct (sans IMC). Ignoré si {@code null}. */
    public static void registerRankingProvider(Function<MinecraftServer, ? extends JsonElement> provider) {
        // A null provider is dropped silently. Registering the same provider twice adds it twice.
        if (provider != null) {
            PROVIDERS.add(provider);
        }
    }

    /** Vue non modifiable des fournisseurs enregistrés. */
    public static List<Function<MinecraftServer, ? extends JsonElement>> getRankingProviders() {
        // The view wraps the live list, so it also shows providers added later.
        return Collections.unmodifiableList(PROVIDERS);
    }

    /**
     * Demande un export immédiat du classement du site.
     */
    public static void requestExport(MinecraftServer server) {
        SiteRankingExporter.exportNow(server, false, null);
    }

    // --- réception IMC ---

    @SubscribeEvent
    public static void onInterModProcess(InterModProcessEvent event) {
        // Only messages whose method equals IMC_RANKING_PROVIDER are read.
        event.getIMCStream(IMC_RANKING_PROVIDER::equals).forEach(message -> {
            try {
                Object provider = message.messageSupplier().get();
                // Generic types are erased, so any Function passes this check and a wrongly typed
                // one fails only when called. Payloads that are not a Function are dropped without
                // a log.
                if (provider instanceof Function<?, ?> function) {
                    registerRankingProvider((Function<MinecraftServer, ? extends JsonElement>) function);
                }
            } catch (Exception e) {
                // A supplier that throws is logged with its sender and skipped; the remaining
                // messages are still processed.
                CalnotiaRPGLevelingMod.LOGGER.warn("[CalnotiaRPGLeveling] Classement du site refusé (mod {}) : {}",
                        message.senderModId(), e.toString());
            }
        });
    }
}

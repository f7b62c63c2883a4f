package com.calnotia.aylelrpgleveling.drop;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Listener de cycle de vie du serveur pour le système de pool de drop :
 * construction du pool au {@code ServerAboutToStartEvent} (priorité maximale),
 * scellement au {@code ServerStartedEvent}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class DropPoolInitHandler {

    /**
     * Scelle le pool via {@link DropPoolBuilder#sealPool()} (scan optionnel des
     * items tiers puis scellement), puis journalise son contenu.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // sealPool() runs the optional scan before sealing, so the counts logged next include
        // scanned items.
        DropPoolBuilder.sealPool();
        CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Pool de drop scellé : {} entrées.",
                DropPoolRegistry.totalSize());
        logPoolDetailByRarity("SCELLÉ");
        logLootByModAndKind();
    }

    /**
     * Récapitulatif du pool scellé : objets de drop regroupés par mod (namespace)
     * et par nature (carte, livre, autre), avec leur distribution de rareté
     * B/C/CR/R/L/M/D.
     */
    private static void logLootByModAndKind() {
        // TreeMap orders the summary by the "namespace nature" key.
        Map<String, int[]> counts = new TreeMap<>();          // "ns nature" -> distribution
        MobRarity[] rarities = MobRarity.values();
        for (MobRarity rarity : rarities) {
            // Only the LOOT group is summarized.
            for (DropPoolEntry e : DropPoolRegistry.getEntries(rarity, DropPoolEntry.DropGroup.LOOT)) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(e.getItem());
                if (id == null) continue;
                String path = id.m_135815_();
                // "_card" is tested first, so a path that contains "book" and ends in "_card"
                // counts as a card.
                String nature = path.endsWith("_card") ? "cartes"
                        : (path.contains("book") ? "livres" : "autres");
                // Columns are indexed by ordinal, in MobRarity declaration order. An item present
                // at several rarities counts once in each.
                counts.computeIfAbsent(id.m_135827_() + " " + nature, k -> new int[rarities.length])
                      [rarity.ordinal()]++;
            }
        }
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            if (line.length() > 0) line.append(" | ");
            line.append(e.getKey()).append(' ');
            for (int i = 0; i < rarities.length; i++) line.append(i == 0 ? "" : "/").append(e.getValue()[i]);
        }
        CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Pool SCELLÉ, objets par mod (B/C/CR/R/L/M/D) : {}", line);
    }

    private static void logPoolDetailByRarity(String moment) {
        StringBuilder detail = new StringBuilder();
        for (MobRarity rarity : MobRarity.values()) {
            if (detail.length() > 0) detail.append(" · ");
            detail.append(rarity.name()).append(' ').append(DropPoolRegistry.size(rarity));
        }
        CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Pool {} : {}", moment, detail);
    }

    /**
     * HIGHEST priority makes build(), which clears the pool, run before lower-priority listeners
     * of this event, so entries they register are not wiped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        DropPoolBuilder.build();
        CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Pool de drop construit : {} entrées.",
                DropPoolRegistry.totalSize());
        logPoolDetailByRarity("CONSTRUIT");
    }

}

/*
 * Holds, for client code, the elite and primal model scales and a boss bar style map keyed by
 * entity id; update replaces all three from server values, the getters read them, and logging out
 * empties only the style map.
 */
package com.calnotia.aylelrpgleveling.client.boss;

import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncBossBarAndRankDisplay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cache côté {@link Dist#CLIENT} des échelles de modèle élite/primal et des styles de barre de boss
 * reçus du serveur ; les styles sont vidés à la déconnexion.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BossBarAndRankDisplayClientCache {
    private BossBarAndRankDisplayClientCache() {}

    /**
     * Defaults are read until the first update; they are not restored on disconnect.
     */
    private static float eliteModelScale = 1.15f;
    private static float primalModelScale = 1.30f;
    /**
     * Starts as an empty immutable map, and is only ever replaced whole, never changed in place.
     */
    private static Map<String, PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle> styles = Map.of();

    public static void update(float elite, float primal, List<PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle> list) {
        eliteModelScale = elite;
        primalModelScale = primal;
        Map<String, PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle> parsed = new HashMap<>();
        for (PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle style : list) {
            parsed.put(style.entityId(), style);
        }
        // Building into a local HashMap and then swapping in an immutable copy means readers see
        // either the old or the new map; for duplicate entity ids the later list entry wins, and
        // ids must be non-null since Map.copyOf rejects null keys.
        styles = Map.copyOf(parsed);
    }

    public static float getEliteModelScale() {
        return eliteModelScale;
    }

    public static float getPrimalModelScale() {
        return primalModelScale;
    }

    public static PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle getStyle(String entityId) {
        // The null check is needed because the immutable maps used here throw on a null lookup; an
        // unknown id also yields null.
        return entityId == null ? null : styles.get(entityId);
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The scales keep their last received values; only the styles reset, to an empty map.
        styles = Map.of();
    }
}

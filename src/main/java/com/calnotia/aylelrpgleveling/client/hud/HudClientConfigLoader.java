package com.calnotia.aylelrpgleveling.client.hud;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Mod bus, because FMLClientSetupEvent is posted there and not on the Forge bus.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HudClientConfigLoader {

    private static final String FILE = "leveling_hud_client.json";
    private static final String KEY_CORNER = "hud_corner";
    private static final String KEY_SCALE = "hud_scale";

    /**
     * Coin d'ancrage du panneau RPG à l'écran.
     * - {@link #TOP_LEFT}  : coin haut-gauche (défaut).
     * - {@link #TOP_RIGHT} : coin haut-droit.
     */
    public enum HudCorner {
        TOP_LEFT,
        TOP_RIGHT
    }

    /** Valeur spéciale {@code hud_scale} : échelle automatique. */
    public static final int SCALE_AUTO = 0;

    private static final int DEFAULT_SCALE = 2;

    /** Coin courant du panneau (défaut {@link HudCorner#TOP_LEFT}). */
    private static volatile HudCorner corner = HudCorner.TOP_LEFT;

    /** Échelle configurée : {@link #SCALE_AUTO} ou 1..4. */
    private static volatile int scale = DEFAULT_SCALE;

    private HudClientConfigLoader() {}

    /** Coin d'ancrage du panneau RPG (live — peut changer via {@link #updateAndSave}). */
    public static HudCorner getCorner() {
        return corner;
    }

    /**
     * Échelle configurée (live — modifiable via {@link #updateAndSave}) :
     * {@link #SCALE_AUTO} (= 0) pour l'échelle automatique, sinon 1..4.
     */
    public static int getConfiguredScale() {
        return scale;
    }

    /**
     * Applique et persiste coin + échelle. {@code newCorner} null = inchangé,
     * {@code newScale} hors 0..4 ramené au défaut.
     * Le clamp {@code 0..4} est appliqué en écriture comme en lecture : un JSON
     * corrompu manuellement ne peut pas persister une valeur absurde.
     */
    public static void updateAndSave(HudCorner newCorner, int newScale) {
        if (newCorner != null) {
            corner = newCorner;
        }
        // An out-of-range scale becomes DEFAULT_SCALE, not the nearest bound: 7 → 2.
        scale = clampScale(newScale);
        // A failed save is swallowed; the new values still apply in memory for this session.
        save();
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs load after the parallel setup phase instead of on the setup worker.
        event.enqueueWork(HudClientConfigLoader::load);
    }

    private static void load() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // Only missing keys are filled from defaults; the file is rewritten only when absent
            // or when a key was added, so user values stay.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            Path path = JsonConfigManager.getConfigFilePath(FILE);
            if (!Files.exists(path) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            corner = readCorner(existing);
            scale = readScale(existing);
        } catch (Exception e) {
            corner = HudCorner.TOP_LEFT;
            scale = DEFAULT_SCALE;
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty(KEY_CORNER, HudCorner.TOP_LEFT.name());
        root.addProperty(KEY_SCALE, DEFAULT_SCALE);
        return root;
    }

    private static void save() {
        try {
            // Re-reads the file so unrelated keys survive; only the two HUD keys are overwritten.
            JsonObject root = JsonConfigManager.readJson(FILE);
            root.addProperty(KEY_CORNER, corner.name());
            root.addProperty(KEY_SCALE, scale);
            JsonConfigManager.writeJson(FILE, root);
        } catch (Exception ignored) {
        }
    }

    private static HudCorner readCorner(JsonObject root) {
        try {
            String raw = root.get(KEY_CORNER).getAsString();
            for (HudCorner c : HudCorner.values()) {
                // Case-insensitive, so "top_right" is accepted; an unknown or missing value falls
                // back to TOP_LEFT.
                if (c.name().equalsIgnoreCase(raw)) return c;
            }
        } catch (Exception ignored) {
        }
        return HudCorner.TOP_LEFT;
    }

    private static int readScale(JsonObject root) {
        try {
            // A missing or non-numeric value lands in the catch and gives the default.
            return clampScale(root.get(KEY_SCALE).getAsInt());
        } catch (Exception ignored) {
            return DEFAULT_SCALE;
        }
    }

    private static int clampScale(int value) {
        // 0 is kept as the automatic-scale marker, not treated as out of range.
        if (value == SCALE_AUTO) return SCALE_AUTO;
        if (value >= 1 && value <= 4) return value;
        return DEFAULT_SCALE;
    }
}

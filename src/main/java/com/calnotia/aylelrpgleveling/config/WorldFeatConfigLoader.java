/*
 * Loads the world-feat settings from a JSON file and caches them for cheap, repeated reads.
 * createOrMergeDefaultConfig reads the file and fills in any default fields it lacks. It writes
 * the result back when needed and swaps it into cachedRoot. Every getter reads only cachedRoot and
 * falls back to a built-in default when a section or key is missing or unreadable. Numeric values
 * are clamped to fixed ranges. Until createOrMergeDefaultConfig runs, cachedRoot is empty, so each
 * getter returns its default.
 */
package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonObject;

import java.nio.file.Files;

public class WorldFeatConfigLoader {
    /**
     * File name passed to JsonConfigManager for reading, writing and locating the config.
     */
    private static final String FILE = "world_feats_config.json";

    // IDs de haut fait du monde : cles de announcements_enabled.
    public static final String FEAT_HIGHEST_MOB_LEVEL_SLAIN     = "highest_mob_level_slain";
    public static final String FEAT_HIGHEST_DAMAGE_DEALT        = "highest_damage_dealt";
    public static final String FEAT_HIGHEST_DAMAGE_SURVIVED     = "highest_damage_survived";
    public static final String FEAT_HIGHEST_WINDOW_DAMAGE       = "highest_window_damage";
    public static final String FEAT_LONGEST_DODGE_STREAK        = "longest_dodge_streak";
    public static final String FEAT_HIGHEST_FORGED_CARD         = "highest_forged_card";
    public static final String FEAT_BIGGEST_PICKPOCKET_PLAYER   = "biggest_pickpocket_player";
    public static final String FEAT_BIGGEST_PICKPOCKET_NPC      = "biggest_pickpocket_npc";
    // Absent de announcements_enabled par defaut
    public static final String FEAT_TOTAL_PICKPOCKETED          = "total_pickpocketed";

    /**
     * In seconds; getDamageWindowTicks multiplies by 20, so the default gives 600 ticks.
     */
    private static final int DEFAULT_WINDOW_SECONDS = 30;
    // Une esquive ne compte pour l'Insaisissable que si le monstre est au
    // plus ce nombre de niveaux en dessous de la classe active du joueur
    // (anti-AFK).
    private static final int DEFAULT_DODGE_LEVEL_GAP = 10;

    /**
     * These two ids are also announcement switches and are set to true in buildDefaults.
     */
    public static final String FEAT_CLASS_LEVEL_RECORD   = "class_level_record";
    public static final String FEAT_GENERAL_LEVEL_RECORD = "general_level_record";
    /**
     * Used when sound_id is missing, empty or unreadable.
     */
    private static final String DEFAULT_SOUND_ID = "minecraft:ui.toast.challenge_complete";

    /**
     * Volatile so that a root swapped in by createOrMergeDefaultConfig is seen by getters on other
     * threads; the object is replaced whole rather than edited in place.
     */
    private static volatile JsonObject cachedRoot = new JsonObject();

    /**
     * Must run before the getters reflect the file; calling it again reloads the file and merges
     * defaults again.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // A missing file is written even when the merge reports no change, so the defaults end
            // up on disk.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
            cachedRoot = buildDefaults();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();

        // The _comment_ entries are documentation for people editing the file; no getter reads
        // them.
        root.addProperty("_comment_announcements",
                "announcements_enabled : un interrupteur par type de haut fait. " +
                        "false = plus d'annonce dans le chat pour ce type ; le record continue d'etre " +
                        "inscrit et affiche chez le Maitre des classes. " +
                        "Un type absent de cette liste est annonce.");

        // All ten default switches are true; FEAT_TOTAL_PICKPOCKETED is left out on purpose.
        JsonObject announcements = new JsonObject();
        announcements.addProperty(FEAT_HIGHEST_MOB_LEVEL_SLAIN, true);
        announcements.addProperty(FEAT_HIGHEST_DAMAGE_DEALT, true);
        announcements.addProperty(FEAT_HIGHEST_DAMAGE_SURVIVED, true);
        announcements.addProperty(FEAT_HIGHEST_WINDOW_DAMAGE, true);
        announcements.addProperty(FEAT_LONGEST_DODGE_STREAK, true);
        announcements.addProperty(FEAT_HIGHEST_FORGED_CARD, true);
        announcements.addProperty(FEAT_BIGGEST_PICKPOCKET_PLAYER, true);
        announcements.addProperty(FEAT_BIGGEST_PICKPOCKET_NPC, true);
        announcements.addProperty(FEAT_CLASS_LEVEL_RECORD, true);
        announcements.addProperty(FEAT_GENERAL_LEVEL_RECORD, true);
        root.add("announcements_enabled", announcements);

        root.addProperty("_comment_records",
                "records : reglages des Exploits du monde. " +
                        "damage_window_seconds : duree de la fenetre du Fleau, ouverte au premier " +
                        "coup du joueur sur un monstre (5 a 300). " +
                        "dodge_max_level_gap : une esquive ne compte pour l'Insaisissable que si " +
                        "le monstre a au plus ce nombre de niveaux DE MOINS que la classe active " +
                        "du joueur (anti-AFK ; 0 a 1000).");
        JsonObject records = new JsonObject();
        // The documented ranges match the clamps in getDamageWindowTicks (5 to 300) and
        // getDodgeMaxLevelGap (0 to 1000).
        records.addProperty("damage_window_seconds", DEFAULT_WINDOW_SECONDS);
        records.addProperty("dodge_max_level_gap", DEFAULT_DODGE_LEVEL_GAP);
        root.add("records", records);

        root.addProperty("_comment_sound",
                "announcement_sound : son joue chez chaque joueur qui recoit l'annonce. " +
                        "enabled = false pour le couper. " +
                        "sound_id : identifiant d'un son (minecraft ou mod). " +
                        "volume : 0.0 a 1.0. pitch : 0.5 a 2.0. " +
                        "Un joueur qui a refuse les hauts faits ne recoit ni le message ni le son.");
        JsonObject sound = new JsonObject();
        sound.addProperty("enabled", true);
        sound.addProperty("sound_id", DEFAULT_SOUND_ID);
        sound.addProperty("volume", 0.5);
        sound.addProperty("pitch", 1.0);
        root.add("announcement_sound", sound);

        return root;
    }

    // ── Getters ───────────────────────────────────────────────────────────

    public static boolean isAnnouncementEnabled(String featId) {
        // A null or empty id is the only case that returns false without reading the config; every
        // other gap or error means announce.
        if (featId == null || featId.isEmpty()) return false;
        try {
            if (!cachedRoot.has("announcements_enabled")) return true;
            JsonObject section = cachedRoot.getAsJsonObject("announcements_enabled");
            if (!section.has(featId)) return true;
            // A non-boolean value, or a section that is not an object, throws; the catch turns
            // that into true.
            return section.get(featId).getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isSoundEnabled() {
        try {
            JsonObject sound = soundSection();
            if (sound == null || !sound.has("enabled")) return true;
            return sound.get("enabled").getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    public static String getSoundId() {
        try {
            JsonObject sound = soundSection();
            if (sound == null || !sound.has("sound_id")) return DEFAULT_SOUND_ID;
            // If the value is not a string the call throws and the catch returns DEFAULT_SOUND_ID.
            String id = sound.get("sound_id").getAsString();
            return (id == null || id.isEmpty()) ? DEFAULT_SOUND_ID : id;
        } catch (Exception e) {
            return DEFAULT_SOUND_ID;
        }
    }

    public static float getSoundVolume() {
        try {
            JsonObject sound = soundSection();
            if (sound == null || !sound.has("volume")) return 0.5f;
            // Clamped to 0..1, so for example 1.5 becomes 1.0 and -0.2 becomes 0.0.
            return Math.max(0f, Math.min(1f, sound.get("volume").getAsFloat()));
        } catch (Exception e) {
            return 0.5f;
        }
    }

    public static float getSoundPitch() {
        try {
            JsonObject sound = soundSection();
            if (sound == null || !sound.has("pitch")) return 1f;
            // Clamped to 0.5..2, so 3.0 becomes 2.0 and 0.1 becomes 0.5.
            return Math.max(0.5f, Math.min(2f, sound.get("pitch").getAsFloat()));
        } catch (Exception e) {
            return 1f;
        }
    }

    /** Duree de la fenetre du Fleau en ticks, clampee. */
    public static int getDamageWindowTicks() {
        // Starts at the default so that a missing or bad value still yields 30 s, which is 600
        // ticks.
        int seconds = DEFAULT_WINDOW_SECONDS;
        try {
            JsonObject records = recordsSection();
            if (records != null && records.has("damage_window_seconds")) {
                seconds = records.get("damage_window_seconds").getAsInt();
            }
        } catch (Exception e) {
            // defauts
        }
        // The clamp applies to the default too; for example 2 becomes 5 (100 ticks) and 1000
        // becomes 300 (6000 ticks).
        seconds = Math.max(5, Math.min(300, seconds));
        // Converts seconds to game ticks at 20 per second.
        return seconds * 20;
    }

    /** Ecart de niveaux max (vers le bas) entre le monstre et la classe
     *  active pour qu'une esquive compte pour l'Insaisissable. */
    public static int getDodgeMaxLevelGap() {
        try {
            JsonObject records = recordsSection();
            if (records == null || !records.has("dodge_max_level_gap")) return DEFAULT_DODGE_LEVEL_GAP;
            // For example 2000 becomes 1000 and -3 becomes 0; a non-numeric value throws and
            // yields the default.
            return Math.max(0, Math.min(1000, records.get("dodge_max_level_gap").getAsInt()));
        } catch (Exception e) {
            return DEFAULT_DODGE_LEVEL_GAP;
        }
    }

    /**
     * Returns null when the key is absent; a non-object value throws, and every caller catches
     * that.
     */
    private static JsonObject recordsSection() {
        if (!cachedRoot.has("records")) return null;
        return cachedRoot.getAsJsonObject("records");
    }

    private static JsonObject soundSection() {
        if (!cachedRoot.has("announcement_sound")) return null;
        return cachedRoot.getAsJsonObject("announcement_sound");
    }
}

/*
 * Loads the Necromancer's soul-harvest and miasma settings from one JSON config file, creating or
 * completing that file from a built-in default tree. Each group of values is served through a
 * static cache that is filled on first use. createOrMergeDefaultConfig writes the defaults and
 * drops every cache, so the next getter call re-reads the file. Thresholds, wave data and stat
 * rewards are read through JsonConfigManager, while the miasma keys are parsed into one immutable
 * MiasmeSettings snapshot. getRemainsKind uses that snapshot's entity lists to classify an entity
 * type as bones, corpse or random, and remembers the answer per type.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class NecromancerConfigLoader {

    /**
     * Every JsonConfigManager call in this class passes this name; the manager resolves it to a
     * path.
     */
    private static final String FILE = "necromancer_config.json";

    /**
     * Null means not yet loaded. Each getter fills its cache on its first call, and
     * createOrMergeDefaultConfig sets these fields back to null.
     */
    private static Map<MajorStatType, Integer> cachedRewards = null;
    private static int[] cachedThresholds = null;
    /**
     * Layout: the wave 1, 2 and 3 multipliers at indexes 0 to 2, then the explosion radius at
     * index 3.
     */
    private static double[] cachedWaveData = null;

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults  = buildDefaults();
            JsonObject existing  = JsonConfigManager.readJson(FILE);
            boolean    modified  = JsonConfigManager.mergeMissingFields(existing, defaults);
            // The file is written when it is absent or when the merge reports a change; an
            // existing file that needs no change is left untouched.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified)
                JsonConfigManager.writeJson(FILE, existing);
        } catch (Exception e) { e.printStackTrace(); }
        // The caches are reset even if reading or writing failed, so the next getter goes back to
        // the file instead of serving values from before the reload.
        cachedRewards = null;
        cachedThresholds = null;
        cachedWaveData = null;
        cachedMiasme = null;
        // Remains kinds are derived from the entity lists, so they are dropped too and recomputed
        // on the next lookup.
        REMAINS_KIND_BY_TYPE.clear();
    }

    /**
     * Keys starting with _comment only document the file for the person editing it; no getter here
     * reads them. The getters' fallback values repeat these numbers, so a changed default must be
     * changed in both places.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();

        root.addProperty("_comment",
                "Configuration du passif Moisson d'Âmes de la classe Nécromancien.");
        root.addProperty("_comment_threshold",
                "Seuil d'âmes par niveau de skill. Niveau 1 (carte +1/+2) : 1000, "
                + "Niveau 2 (carte +3/+4) : 750, Niveau 3 (carte +5) : 500.");
        root.addProperty("soul_harvest_threshold_lvl1", 1000);
        root.addProperty("soul_harvest_threshold_lvl2", 750);
        root.addProperty("soul_harvest_threshold_lvl3", 500);
        root.addProperty("_comment_rewards",
                "Stats majeures gagnées à chaque palier d'âmes. Clés valides : FORCE, "
                + "VITALITE, INTELLIGENCE, SAGESSE, VOLONTE, AGILITE, DEXTERITE, VITESSE, "
                + "CHANCE. Retirer une clé = cette stat ne reçoit aucun bonus.");
        // Keys must be spelled exactly like MajorStatType constant names, because
        // getSoulHarvestRewards looks each one up by stat.name().
        JsonObject rewards = new JsonObject();
        rewards.addProperty("INTELLIGENCE", 1);
        rewards.addProperty("SAGESSE", 1);
        rewards.addProperty("VOLONTE", 1);
        root.add("soul_harvest_rewards", rewards);
        root.addProperty("_comment_wave_multipliers",
                "Multiplicateurs de dégâts magiques par vague (1=+30%, 2=+20%, 3=+10%).");
        root.addProperty("soul_harvest_wave1_multiplier", 1.3);
        root.addProperty("soul_harvest_wave2_multiplier", 1.2);
        root.addProperty("soul_harvest_wave3_multiplier", 1.1);
        root.addProperty("_comment_wave_radius",
                "Rayon en blocs de l'explosion d'âmes, autour du Nécromancien.");
        root.addProperty("soul_harvest_wave_radius", 3.0);

        root.addProperty("_comment_miasme",
                "Miasme des Morts : chaque ennemi tue par le Necromancien, ses invocations "
                + "ou ses familiers laisse un cadavre ou des ossements. Cadavre : nuage "
                + "cadaverique pendant miasme_cloud_duration_ticks, miasme_cloud_mana_percent"
                + "_per_second_lvlN % du mana max du Necromancien par seconde a chaque ennemi "
                + "dans miasme_cloud_radius blocs (nuages non cumulables sur une meme cible ; "
                + "ni esquive ni armure, comme une brulure). Ossements : explosent quand un "
                + "ennemi arrive a miasme_bones_trigger_radius blocs, miasme_bones_mana_percent"
                + "_lvlN % du mana max a chaque ennemi dans miasme_bones_explosion_radius blocs "
                + "(degats magiques de Mort : esquive, armure, critique). Non declenches, ils "
                + "tombent en poussiere apres miasme_bones_lifetime_ticks. miasme_max_remains "
                + "restes au sol par Necromancien, le plus ancien est remplace.");
        root.addProperty("_comment_miasme_limits",
                "miasme_max_remains_at_once : restes au sol par Necromancien au plus (le plus "
                + "ancien est remplace). miasme_spawn_cooldown_ticks : delai minimum entre deux "
                + "restes d'un meme Necromancien (un ennemi vaincu pendant ce delai ne laisse "
                + "rien). miasme_corpse_lifetime_ticks : temps que le cadavre reste au sol ; son "
                + "nuage ne dure que miasme_cloud_duration_ticks. L'ancienne cle "
                + "miasme_max_remains n'est plus lue.");
        // These keys are read by the MiasmeSettings constructor, which raises each value to a
        // floor.
        root.addProperty("miasme_max_remains_at_once", 3);
        root.addProperty("miasme_spawn_cooldown_ticks", 100);
        root.addProperty("miasme_corpse_lifetime_ticks", 400);
        root.addProperty("miasme_cloud_duration_ticks", 100);
        root.addProperty("miasme_cloud_radius", 2.5);
        root.addProperty("miasme_cloud_mana_percent_per_second_lvl1", 1.0);
        root.addProperty("miasme_cloud_mana_percent_per_second_lvl2", 1.5);
        root.addProperty("miasme_cloud_mana_percent_per_second_lvl3", 2.0);
        root.addProperty("miasme_bones_lifetime_ticks", 600);
        root.addProperty("miasme_bones_trigger_radius", 2.0);
        root.addProperty("miasme_bones_explosion_radius", 3.0);
        root.addProperty("miasme_bones_mana_percent_lvl1", 8.0);
        root.addProperty("miasme_bones_mana_percent_lvl2", 10.0);
        root.addProperty("miasme_bones_mana_percent_lvl3", 12.0);
        root.addProperty("_comment_miasme_kinds",
                "Ce que laisse chaque creature. Ids (\"minecraft:zombie\") ou tags d'entites "
                + "(\"#minecraft:skeletons\"). Liste ossements, puis cadavre, puis hasard ; "
                + "une creature de Minecraft absente des trois listes laisse un cadavre, "
                + "une creature d'un autre mod absente des listes tire au hasard.");
        // An entry starting with "#" names an entity tag; any other entry names a single entity
        // id.
        root.add("miasme_bones_entities", stringArray(
                "#minecraft:skeletons",
                "minecraft:wither"));
        // The corpse list is empty by default, yet unlisted creatures in the "minecraft" namespace
        // still fall back to a corpse in getRemainsKind.
        root.add("miasme_corpse_entities", stringArray());
        root.add("miasme_random_entities", stringArray(
                "minecraft:slime",
                "minecraft:magma_cube",
                "minecraft:blaze",
                "minecraft:iron_golem",
                "minecraft:snow_golem",
                "minecraft:vex",
                "minecraft:allay",
                "minecraft:ghast",
                "minecraft:guardian",
                "minecraft:elder_guardian",
                "minecraft:shulker",
                "minecraft:endermite",
                "minecraft:silverfish",
                "minecraft:ender_dragon"));

        return root;
    }

    private static JsonArray stringArray(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    /**
     * Levels 2 and 3 select their own threshold; any other value, including 0, 1, 4 or a negative,
     * falls back to the level-1 threshold. Each configured threshold is raised to at least 1, so a
     * stored 0 or -5 becomes 1.
     */
    public static int getSoulHarvestThreshold(int skillLevel) {
        int[] t = cachedThresholds;
        if (t == null) {
            t = new int[] {
                Math.max(1, JsonConfigManager.getConfigInt(FILE, "soul_harvest_threshold_lvl1", 1000)),
                Math.max(1, JsonConfigManager.getConfigInt(FILE, "soul_harvest_threshold_lvl2", 750)),
                Math.max(1, JsonConfigManager.getConfigInt(FILE, "soul_harvest_threshold_lvl3", 500))
            };
            // The local array is fully built before it is published to the cache field.
            cachedThresholds = t;
        }
        return switch (skillLevel) {
            case 2 -> t[1];
            case 3 -> t[2];
            default -> t[0];
        };
    }

    /**
     * The radius comes from index 3 of the shared wave array.
     */
    public static double getSoulHarvestWaveRadius() {
        return waveData()[3];
    }

    /**
     * The radius is floored at 1.0, so a configured 0.5 becomes 1.0; the multipliers are taken as
     * read, with no bounds.
     */
    private static double[] waveData() {
        double[] w = cachedWaveData;
        if (w == null) {
            w = new double[] {
                JsonConfigManager.getConfigDouble(FILE, "soul_harvest_wave1_multiplier", 1.3),
                JsonConfigManager.getConfigDouble(FILE, "soul_harvest_wave2_multiplier", 1.2),
                JsonConfigManager.getConfigDouble(FILE, "soul_harvest_wave3_multiplier", 1.1),
                Math.max(1.0, JsonConfigManager.getConfigDouble(FILE, "soul_harvest_wave_radius", 3.0))
            };
            cachedWaveData = w;
        }
        return w;
    }

    public static Map<MajorStatType, Integer> getSoulHarvestRewards() {
        Map<MajorStatType, Integer> cached = cachedRewards;
        // Once built, the same unmodifiable map is returned until a reload clears the cache.
        if (cached != null) return cached;

        Map<MajorStatType, Integer> rewards = new EnumMap<>(MajorStatType.class);
        try {
            JsonObject root = JsonConfigManager.readJson(FILE);
            if (root.has("soul_harvest_rewards")) {
                JsonObject rawRewards = root.getAsJsonObject("soul_harvest_rewards");
                // Only keys that match an enum name exactly are read, so a key whose spelling
                // differs is ignored.
                for (MajorStatType stat : MajorStatType.values()) {
                    String key = stat.name();
                    if (rawRewards.has(key))
                        rewards.put(stat, rawRewards.get(key).getAsInt());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If nothing usable was read (the object is missing, it holds only unknown keys, or an
        // error came before the first entry), the three default stats get +1. A key that is
        // present with the value 0 still counts as an entry and prevents this fallback.
        if (rewards.isEmpty()) {
            rewards.put(MajorStatType.INTELLIGENCE, 1);
            rewards.put(MajorStatType.SAGESSE,      1);
            rewards.put(MajorStatType.VOLONTE,       1);
        }

        // Wrapped as unmodifiable because every caller shares the cached instance.
        cached = Collections.unmodifiableMap(rewards);
        cachedRewards = cached;
        return cached;
    }

    /**
     * A new three-element array is built on each call, so a caller that changes it cannot alter
     * the cached wave data.
     */
    public static double[] getSoulHarvestWaveMultipliers() {
        double[] w = waveData();
        return new double[]{ w[0], w[1], w[2] };
    }

    /**
     * An immutable snapshot of every miasma key, built by getMiasme after each reload. The
     * constructor clamps each number, so consumers can rely on the floors below.
     */
    public static final class MiasmeSettings {
        public final int maxRemains;
        public final int spawnCooldownTicks;
        public final int corpseLifetimeTicks;
        public final int cloudDurationTicks;
        public final double cloudRadius;
        private final double[] cloudManaPercentPerSecond;
        public final int bonesLifetimeTicks;
        public final double bonesTriggerRadius;
        public final double bonesExplosionRadius;
        private final double[] bonesManaPercent;
        private final List<String> bonesEntries;
        private final List<String> corpseEntries;
        private final List<String> randomEntries;

        private MiasmeSettings(JsonObject root) {
            // At least one remains object is allowed.
            this.maxRemains = Math.max(1, readInt(root, "miasme_max_remains_at_once", 3));
            this.spawnCooldownTicks = Math.max(0, readInt(root, "miasme_spawn_cooldown_ticks", 100));
            this.cloudDurationTicks = Math.max(20, readInt(root, "miasme_cloud_duration_ticks", 100));
            // This relies on cloudDurationTicks being set first. A corpse lasts at least as long
            // as its cloud: a stored 60 with a cloud of 100 gives 100. The cloud itself lasts at
            // least 20 ticks.
            this.corpseLifetimeTicks = Math.max(cloudDurationTicks,
                    readInt(root, "miasme_corpse_lifetime_ticks", 400));
            this.cloudRadius = Math.max(0.5, readDouble(root, "miasme_cloud_radius", 2.5));
            // One value per skill level, at indexes 0 to 2. A negative percentage is raised to 0.
            this.cloudManaPercentPerSecond = new double[] {
                Math.max(0, readDouble(root, "miasme_cloud_mana_percent_per_second_lvl1", 1.0)),
                Math.max(0, readDouble(root, "miasme_cloud_mana_percent_per_second_lvl2", 1.5)),
                Math.max(0, readDouble(root, "miasme_cloud_mana_percent_per_second_lvl3", 2.0))
            };
            this.bonesLifetimeTicks = Math.max(20, readInt(root, "miasme_bones_lifetime_ticks", 600));
            this.bonesTriggerRadius = Math.max(0.5, readDouble(root, "miasme_bones_trigger_radius", 2.0));
            this.bonesExplosionRadius = Math.max(0.5, readDouble(root, "miasme_bones_explosion_radius", 3.0));
            this.bonesManaPercent = new double[] {
                Math.max(0, readDouble(root, "miasme_bones_mana_percent_lvl1", 8.0)),
                Math.max(0, readDouble(root, "miasme_bones_mana_percent_lvl2", 10.0)),
                Math.max(0, readDouble(root, "miasme_bones_mana_percent_lvl3", 12.0))
            };
            // The lists are private and are read only through matches, called from getRemainsKind.
            this.bonesEntries = readStrings(root, "miasme_bones_entities");
            this.corpseEntries = readStrings(root, "miasme_corpse_entities");
            this.randomEntries = readStrings(root, "miasme_random_entities");
        }

        /**
         * The level is clamped to 1 to 3 before indexing: 0 reads the level-1 value and 7 reads
         * the level-3 value. getSoulHarvestThreshold differs here, since it sends level 4 back to
         * level 1.
         */
        public double cloudManaPercentPerSecond(int skillLevel) {
            return cloudManaPercentPerSecond[Math.max(1, Math.min(3, skillLevel)) - 1];
        }

        public double bonesManaPercent(int skillLevel) {
            return bonesManaPercent[Math.max(1, Math.min(3, skillLevel)) - 1];
        }
    }

    /**
     * Volatile, so a snapshot published by one thread is visible to others. Threads that arrive
     * together on the first call may each build a snapshot from the same file, and the last
     * assignment stays.
     */
    private static volatile MiasmeSettings cachedMiasme = null;

    /**
     * The codes that getRemainsKind returns.
     */
    public static final byte REMAINS_CORPSE = 0;
    public static final byte REMAINS_BONES = 1;
    public static final byte REMAINS_RANDOM = 2;

    /**
     * If the file cannot be read, an empty object is parsed instead. Every field then takes its
     * fallback value and every entity list is empty.
     */
    public static MiasmeSettings getMiasme() {
        MiasmeSettings cached = cachedMiasme;
        if (cached == null) {
            JsonObject root;
            try {
                root = JsonConfigManager.readJson(FILE);
            } catch (Exception e) {
                e.printStackTrace();
                root = new JsonObject();
            }
            cached = new MiasmeSettings(root);
            cachedMiasme = cached;
        }
        return cached;
    }

    /**
     * Keyed by entity type and filled lazily by getRemainsKind; createOrMergeDefaultConfig clears
     * it.
     */
    private static final Map<EntityType<?>, Byte> REMAINS_KIND_BY_TYPE = new HashMap<>();

    /**
     * The lists are checked in order bones, corpse, random, so a type found in both the bones and
     * corpse lists counts as bones. If the registry gives no id, only tag entries can match and
     * the fallback is random. With the defaults, the wither gives bones, the slime gives random,
     * and a zombie (if no listed tag covers it) is unlisted in the "minecraft" namespace and gives
     * a corpse.
     */
    public static byte getRemainsKind(EntityType<?> type) {
        Byte cached = REMAINS_KIND_BY_TYPE.get(type);
        if (cached != null) return cached;
        MiasmeSettings settings = getMiasme();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        byte kind;
        if (matches(type, id, settings.bonesEntries)) kind = REMAINS_BONES;
        else if (matches(type, id, settings.corpseEntries)) kind = REMAINS_CORPSE;
        else if (matches(type, id, settings.randomEntries)) kind = REMAINS_RANDOM;
        // Unlisted vanilla creatures leave a corpse, unlisted modded ones roll at random.
        else kind = (id != null && "minecraft".equals(id.m_135827_()))
                ? REMAINS_CORPSE : REMAINS_RANDOM;
        // Caching means the registry lookup and the list scans happen once per type until the next
        // reload.
        REMAINS_KIND_BY_TYPE.put(type, kind);
        return kind;
    }

    /**
     * Returns true at the first entry that matches, whether a tag or a plain id; an empty list
     * never matches.
     */
    private static boolean matches(EntityType<?> type, ResourceLocation id, List<String> entries) {
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                // substring(1) drops the leading "#" before parsing. A null parse result skips the
                // entry, and the type is then tested against the tag key built from that id.
                ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
                if (tagId != null
                        && type.m_204039_(TagKey.m_203882_(Registries.f_256939_, tagId)))
                    return true;
            } else if (id != null && entry.equals(id.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each value is trimmed and blanks are dropped. A missing key, or one that is not an array,
     * gives an empty list. An element that getAsString rejects stops the loop but keeps the values
     * read before it. The result is an unmodifiable copy.
     */
    private static List<String> readStrings(JsonObject root, String key) {
        List<String> values = new ArrayList<>();
        try {
            if (root.has(key) && root.get(key).isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray(key)) {
                    String value = element.getAsString().trim();
                    if (!value.isEmpty()) values.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return List.copyOf(values);
    }

    /**
     * A missing or unconvertible value returns the fallback: for example, a stored "abc" makes
     * getAsDouble throw, and the fallback is used.
     */
    private static double readDouble(JsonObject root, String key, double fallback) {
        try { return root.has(key) ? root.get(key).getAsDouble() : fallback; }
        catch (Exception e) { return fallback; }
    }

    /**
     * Same rule as readDouble: a missing key, or a value that getAsInt cannot convert, gives the
     * fallback.
     */
    private static int readInt(JsonObject root, String key, int fallback) {
        try { return root.has(key) ? root.get(key).getAsInt() : fallback; }
        catch (Exception e) { return fallback; }
    }
}

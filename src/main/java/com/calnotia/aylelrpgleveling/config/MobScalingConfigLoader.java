/*
 * Loads the mob scaling JSON config, migrates keys left by older layouts, fills in missing
 * defaults, writes the result back when it changed, and keeps the parsed tree in cachedRoot for
 * every getter. createOrMergeDefaultConfig is the one entry that rebuilds state. It swaps
 * cachedRoot, clears the level-up pattern cache, then rebuilds the boss-settings map and the
 * per-dimension level rules from the new tree, so those snapshots must follow the tree assignment.
 * Getters read cachedRoot on each call and fall back to built-in values on missing keys, wrong
 * JSON types or parse errors, usually printing the stack trace. A mob's profile is its own
 * mob_types entry, or else a generic bucket chosen from its vanilla max HP.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MobScalingConfigLoader {

	private static final Logger LOGGER = LogManager.getLogger(MobScalingConfigLoader.class);

	/**
	 * Relative file name handed to JsonConfigManager for reading, writing and the existence check;
	 * where it resolves on disk is decided there.
	 */
	private static final String FILE = "mob_scaling_config.json";
	/**
	 * Parsed config tree read by every getter. It starts as an empty object, so calls made before
	 * the first load see only fallbacks, and it is replaced as a whole on each load.
	 */
	private static JsonObject cachedRoot = new JsonObject();

	/** dimension id -> {start_level, blocks_per_level} : niveau = départ + distance / pas */
	private static volatile Map<String, double[]> levelRulesByDimension = Map.of();
	/** Règle de repli : Overworld, monde ressource et toute dimension absente */
	private static volatile double[] defaultLevelRule = new double[] { 1.0, 100.0 };
	/** Plafond de niveau des monstres ordinaires ; 0 = aucun */
	private static volatile int maxMobLevel = 0;
	/**
	 * Values that upgradeDifficulty writes when a stored power or hp_max still equals an older
	 * default.
	 */
	private static final double DEFAULT_DIFFICULTY_POWER = 0.4;
	private static final double DEFAULT_DIFFICULTY_HP_MAX = 0.9;
	/**
	 * Version stamp written into the difficulty section once it has been migrated; sections at
	 * this version or above are left untouched.
	 */
	private static final int DIFFICULTY_VERSION = 4;

	/**
	 * Order matters here: migrations first, then the default merge, then the write. Only after
	 * cachedRoot is set are the pattern cache and the derived level and boss snapshots rebuilt,
	 * since they all read cachedRoot.
	 */
	public static void createOrMergeDefaultConfig() {
		try {
			JsonObject defaults = buildDefaults();
			JsonObject existing = JsonConfigManager.readJson(FILE);

			// The |= operator on booleans does not short-circuit, so every upgrade step runs even
			// after an earlier one reported a change; each step guards itself with its own version
			// key.
			boolean modified = upgradeDifficulty(existing);
			modified |= upgradeToMirrorMobs(existing);
			modified |= upgradeSpawnerXpPercent(existing);
			modified |= upgradeRarityXpMultipliers(existing);
			modified |= upgradeRankMultipliers(existing);

			// The merge runs after the upgrades so that sections and entries they removed can be
			// filled again from buildDefaults; running it first would leave those removals in
			// place.
			modified |= JsonConfigManager.mergeMissingFields(existing, defaults);

			// The file is written when it does not exist yet or when an upgrade or the merge
			// changed the tree; an unchanged existing file is not rewritten.
			if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
				JsonConfigManager.writeJson(FILE, existing);
			}

			// Assigned only after a successful read and merge, so getters see the migrated tree
			// whether or not a write was needed.
			cachedRoot = existing;
		} catch (Exception e) {
			e.printStackTrace();
			// On any read, merge or write failure, the in-memory tree falls back to freshly built
			// defaults without writing anything, so the rest of the reload still runs on built-in
			// values.
			cachedRoot = buildDefaults();
		}
		// Cached level-up patterns were computed from the previous tree and would otherwise
		// outlive a reload.
		PATTERN_CACHE.clear();
		// Both snapshots parse the tree assigned just above; building them earlier would reuse the
		// previous config.
		loadBossSettings();
		loadLevelRules();
		// On every reload, whether or not this file loaded, this passes the auto-attack and
		// movement rules read by StatsConfigLoader to PlayerMovementSpeedRules.
		PlayerMovementSpeedRules.apply(StatsConfigLoader.readAutoAttackAndMovementRulesFromConfig());
	}

	// --- Niveau par position ---

	/** Niveau d'un monstre ordinaire posé en (x, z) de la dimension donnée. */
	public static int getLevelForPosition(String dimensionId, double x, double z) {
		// Distance is horizontal distance from (0, 0) with Y ignored; a dimension without its own
		// rule uses the default one. Example with the default Nether rule {100, 100}: at x = 300,
		// z = 400 the distance is 500, so the level is 100 + floor(500 / 100) = 105.
		return levelFor(levelRulesByDimension.getOrDefault(dimensionId, defaultLevelRule),
				Math.sqrt(x * x + z * z));
	}

	/** Même calcul depuis une distance XZ au point (0, 0), avec la règle par défaut. */
	public static int getLevelForDistance(double distanceFromWorldSpawn) {
		// Same formula, but always with the default rule whatever dimension the caller is in.
		return levelFor(defaultLevelRule, distanceFromWorldSpawn);
	}

	/** @deprecated La position suffit : voir getLevelForPosition. */
	@Deprecated
	public static int getLevelForDimension(String dimensionId, double x, double z, Random random) {
		// The random source is ignored; the result depends only on dimension and position.
		return getLevelForPosition(dimensionId, x, z);
	}

	/** @deprecated Vrai si la dimension a sa propre règle dans level_by_distance. */
	@Deprecated
	public static boolean hasDimensionOverride(String dimensionId) {
		// A null dimension id gives false without a map lookup.
		return dimensionId != null && levelRulesByDimension.containsKey(dimensionId);
	}

	/**
	 * rule[0] is start_level and rule[1] is blocks_per_level, as parsed by loadLevelRules. Example
	 * with {1, 100} and a distance of 250: 1 + floor(2.5) = 3; with max_level set to 2 the result
	 * becomes 2.
	 */
	private static int levelFor(double[] rule, double distance) {
		// A negative distance counts as 0. A blocks_per_level of zero or less disables growth, so
		// the level stays at start_level and there is no division by zero.
		double level = rule[0] + (rule[1] > 0 ? Math.floor(Math.max(0, distance) / rule[1]) : 0);
		int max = maxMobLevel;
		// maxMobLevel is copied to a local once, so the test and the cap use the same value even
		// if a reload swaps the field in between.
		if (max > 0) level = Math.min(level, max);
		// The level is clamped below Integer.MAX_VALUE before the cast and raised to at least 1,
		// so a huge distance cannot wrap and the result is never 0.
		return (int) Math.max(1, Math.min(level, Integer.MAX_VALUE));
	}

	private static boolean upgradeRarityXpMultipliers(JsonObject existing) {
		// Runs once per file; the version key added below marks the migration as done.
		if (existing.has("rarity_xp_version")) return false;
		// The whole section is dropped so the default merge can rewrite it with the current
		// multipliers; any custom values in it are lost on this one pass.
		existing.remove("rarity_xp_multipliers");
		existing.addProperty("rarity_xp_version", 1);
		return true;
	}

	/**
	 * Guarded by rank_multiplier_version. It stamps the version and returns true even when there
	 * is no rank_settings object, so in that case too the file is rewritten once.
	 */
	private static boolean upgradeRankMultipliers(JsonObject existing) {
		if (existing.has("rank_multiplier_version")) return false;
		if (existing.has("rank_settings") && existing.get("rank_settings").isJsonObject()) {
			JsonObject ranks = existing.getAsJsonObject("rank_settings");
			// Only multipliers still equal to the old defaults 2, 4 and 10 move to the current
			// elite, primal and boss defaults of 3, 7 and 20; an edited value is kept. Reading
			// RANK_DEFAULT_MULTIPLIERS keeps these targets in step with buildDefaults.
			replaceRankMultiplierIfDefault(ranks, "elite", 2.0, RANK_DEFAULT_MULTIPLIERS[RANK_ELITE]);
			replaceRankMultiplierIfDefault(ranks, "primal", 4.0, RANK_DEFAULT_MULTIPLIERS[RANK_PRIMAL]);
			replaceRankMultiplierIfDefault(ranks, "boss", 10.0, RANK_DEFAULT_MULTIPLIERS[RANK_BOSS]);
		}
		// Retirés pour être réécrits depuis les défauts
		existing.remove("_comment_rank_settings");
		existing.remove("_comment_boss_settings");
		existing.addProperty("rank_multiplier_version", 1);
		return true;
	}

	/**
	 * Leaves the rank alone when its key is missing or not an object, or when it has no
	 * multiplier. A stored elite multiplier of 2.0 becomes 3.0, while 2.5 stays 2.5.
	 */
	private static void replaceRankMultiplierIfDefault(JsonObject ranks, String key, double oldDefault, double newDefault) {
		if (!ranks.has(key) || !ranks.get(key).isJsonObject()) return;
		JsonObject rank = ranks.getAsJsonObject(key);
		// The 1e-9 tolerance compares doubles read back from JSON without relying on exact
		// equality; the -1 fallback can never match a positive old default.
		if (rank.has("multiplier") && Math.abs(getDouble(rank, "multiplier", -1) - oldDefault) < 1e-9) {
			rank.addProperty("multiplier", newDefault);
		}
	}

	private static boolean upgradeSpawnerXpPercent(JsonObject existing) {
		// Runs once; after it runs, the spawner_xp_version key written below stops it.
		if (existing.has("spawner_xp_version")) return false;
		// Une valeur posée à l'ancien défaut (80) migre vers le nouveau (70) ; une autre valeur est respectée.
		if (existing.has("spawner_xp_percent")
				&& Math.abs(getDouble(existing, "spawner_xp_percent", -1) - 80.0) < 1e-9) {
			// Example: a stored 80 becomes 70, while 75 or 100 stays as written.
			existing.addProperty("spawner_xp_percent", 70.0);
		}
		existing.addProperty("spawner_xp_version", 2);
		return true;
	}

	/**
	 * upgrade difficulty config: elevate stale values
	 */
	private static boolean upgradeDifficulty(JsonObject existing) {
		// Without a difficulty object nothing is migrated and no version key is added.
		if (!existing.has("difficulty") || !existing.get("difficulty").isJsonObject()) return false;
		JsonObject difficulty = existing.getAsJsonObject("difficulty");
		// A section without a version key counts as version 1, and a version key that is not a
		// JSON primitive reads as 2. The double is truncated, so 3.9 counts as 3.
		int version = difficulty.has("version") ? (int) getDouble(difficulty, "version", 2) : 1;
		// déjà à jour : ne pas réécrire le fichier
		if (version >= DIFFICULTY_VERSION) return false;
		// v2 : défaut hp_max passé de 1.0 à 0.9
		if (version < 2
				&& Math.abs(getDouble(difficulty, "power", -1) - 0.7) < 1e-9
				&& Math.abs(getDouble(difficulty, "hp_max", -1) - 1.0) < 1e-9) {
			difficulty.addProperty("hp_max", DEFAULT_DIFFICULTY_HP_MAX);
		}
		// v3 : défaut power passé de 0.7 à 0.4
		if (version < 3 && Math.abs(getDouble(difficulty, "power", -1) - 0.7) < 1e-9) {
			difficulty.addProperty("power", DEFAULT_DIFFICULTY_POWER);
		}
		// v4 : défaut hp_max passé de 1.1 à 0.9
		if (version < 4 && Math.abs(getDouble(difficulty, "hp_max", -1) - 1.1) < 1e-9) {
			difficulty.addProperty("hp_max", DEFAULT_DIFFICULTY_HP_MAX);
		}
		// Example: power 0.7 and hp_max 1.0 with no version key pass the v2 step (hp_max becomes
		// 0.9) and the v3 step (power becomes 0.4). The v4 step then finds 0.9, not 1.1, and
		// leaves it, and the section is stamped 4.
		difficulty.addProperty("version", DIFFICULTY_VERSION);
		return true;
	}

	/** Lit "level_by_distance" : plafond, repli, et une règle par dimension qui l'écrase. */
	private static void loadLevelRules() {
		// The rules are built in locals and published only at the end, so getters never see a
		// half-filled map. The fallback {1, 100} matches the initial defaultLevelRule.
		Map<String, double[]> byDimension = new HashMap<>();
		double[] fallback = new double[] { 1.0, 100.0 };
		int max = 0;
		try {
			// Without a level_by_distance object, every dimension uses {1, 100} and there is no
			// cap.
			if (cachedRoot.has("level_by_distance") && cachedRoot.get("level_by_distance").isJsonObject()) {
				JsonObject section = cachedRoot.getAsJsonObject("level_by_distance");
				// A negative max_level is treated as 0, which means no cap.
				max = Math.max(0, getInt(section, "max_level", 0));
				for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
					// Non-object entries such as max_level are skipped, so only rule objects are
					// parsed.
					if (!entry.getValue().isJsonObject()) continue;
					JsonObject rule = entry.getValue().getAsJsonObject();
					// start_level is raised to at least 1. blocks_per_level is kept as written,
					// including zero or negative values, which levelFor treats as no growth.
					double[] parsed = new double[] {
							Math.max(1, getDouble(rule, "start_level", 1)),
							getDouble(rule, "blocks_per_level", 100) };
					// The key "default" replaces the fallback rule instead of being stored as a
					// dimension id; every other object key is taken as a dimension id.
					if ("default".equals(entry.getKey())) fallback = parsed;
					else byDimension.put(entry.getKey(), parsed);
				}
			}
		} catch (Exception e) {
			// If parsing fails partway, the entries read before the failure are still published,
			// with defaults for the rest.
			e.printStackTrace();
		}
		// Map.copyOf gives an unmodifiable map. Each volatile field is assigned in one step, so a
		// reader sees either the old value or the new one.
		levelRulesByDimension = Map.copyOf(byDimension);
		defaultLevelRule = fallback;
		maxMobLevel = max;
	}

	// --- Rewards ---

	public static int getXpReward(int mobLevel) {
		// base_xp_reward lives in elite_settings, while xp_per_level lives in
		// stat_scaling_per_level. Example with the defaults 10 and 10: a level 5 mob gives 10 +
		// round(10 × 4) = 50, and a level 1 mob gives just the base 10.
		int base = getEliteInt("base_xp_reward", 10);
		return base + (int) Math.round(getScalingDouble("xp_per_level", 10.0) * (mobLevel - 1));
	}

	// --- Rarity XP ---

	public static double getRarityXpMultiplier(String rarityName, double fallback) {
		try {
			// A missing section gives the caller's fallback. A section that is present but not an
			// object makes getAsJsonObject throw, and the catch turns that into the fallback too.
			// The lookup uses the rarity name exactly as passed, such as COMMUN_RARE.
			if (!cachedRoot.has("rarity_xp_multipliers")) return fallback;
			JsonObject mults = cachedRoot.getAsJsonObject("rarity_xp_multipliers");
			return getDouble(mults, rarityName, fallback);
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	public static double getStatGrowthPerLevel() {
		// buildDefaults does not write stat_growth, and the first mirror migration removes it, so
		// 0.35 applies unless someone adds the key by hand.
		return getScalingDouble("stat_growth", 0.35);
	}

	// --- Primal ---

	public static double getPrimalSpawnChance() {
		// The same clamped chance as getRankSpawnChance(RANK_PRIMAL), 0.01 by default.
		return getRankSpawnChance(RANK_PRIMAL);
	}

	public static double getPrimalStatMultiplier() {
		// The stat and XP multipliers both read the single primal "multiplier" key, so they always
		// return the same value, 7 by default.
		return getRankMultiplier(RANK_PRIMAL, "multiplier");
	}

	public static double getPrimalXpMultiplier() {
		return getRankMultiplier(RANK_PRIMAL, "multiplier");
	}

	// --- Rank settings (config-driven, see the "rank_settings" section) ---

	public static final int RANK_NORMAL = 0;
	/**
	 * Rank codes double as indexes into RANK_KEYS and the three default arrays below, so a new
	 * rank needs an entry at the same position in each.
	 */
	public static final int RANK_ELITE = 1;
	public static final int RANK_PRIMAL = 2;
	public static final int RANK_BOSS = 3;

	/** clé JSON du bloc rank_settings, dans l'ordre RANK_NORMAL, RANK_ELITE, RANK_PRIMAL, RANK_BOSS */
	private static final String[] RANK_KEYS = { null, "elite", "primal", "boss" };
	/**
	 * Defaults per rank index, used when rank_settings or the rank's own object is missing. Index
	 * 0 is never read, because every rank getter returns early for RANK_NORMAL.
	 */
	private static final double[] RANK_DEFAULT_MULTIPLIERS = { 1.0, 3.0, 7.0, 20.0 };
	/**
	 * Only the elite and primal entries are consulted; getRankSpawnChance returns 0 for every
	 * other code before looking here.
	 */
	private static final double[] RANK_DEFAULT_CHANCES = { 0.0, 0.10, 0.01, 0.0 };
	/**
	 * The boss scale of 1.0 applies because the default boss section writes no model_scale.
	 */
	private static final double[] RANK_DEFAULT_SCALES = { 1.0, 1.15, 1.3, 1.0 };

	private static JsonObject rankSection(int rank) {
		// RANK_NORMAL and any code outside the table have no section, and callers turn that into
		// their defaults.
		if (rank <= RANK_NORMAL || rank >= RANK_KEYS.length) return null;
		try {
			// Looked up again on every call, so a reload takes effect at once. A rank key whose
			// value is not an object counts as missing.
			if (!cachedRoot.has("rank_settings") || !cachedRoot.get("rank_settings").isJsonObject()) return null;
			JsonObject ranks = cachedRoot.getAsJsonObject("rank_settings");
			String key = RANK_KEYS[rank];
			return ranks.has(key) && ranks.get(key).isJsonObject() ? ranks.getAsJsonObject(key) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static double getRankSpawnChance(int rank) {
		// Only elite and primal can be rolled here; every other code, boss included, gets 0.
		if (rank != RANK_ELITE && rank != RANK_PRIMAL) return 0.0;
		JsonObject section = rankSection(rank);
		double value = section == null
				? RANK_DEFAULT_CHANCES[rank]
				: getDouble(section, "spawn_chance", RANK_DEFAULT_CHANCES[rank]);
		// The value is clamped to [0, 1], so 1.5 becomes 1 and -0.2 becomes 0.
		return Math.max(0.0, Math.min(1.0, value));
	}

	/**
	 * Multiplicateur d'un rang. Jamais 0 ni négatif : une valeur non positive retombe à 1.
	 */
	public static double getRankMultiplier(int rank, String kind) {
		// Codes outside elite through boss get a neutral 1.0.
		if (rank <= RANK_NORMAL || rank >= RANK_KEYS.length) return 1.0;
		JsonObject section = rankSection(rank);
		double all = section == null
				? RANK_DEFAULT_MULTIPLIERS[rank]
				: getDouble(section, "multiplier", RANK_DEFAULT_MULTIPLIERS[rank]);
		// The general multiplier is the fallback for a specific kind. Example for elite
		// {multiplier: 3, hp_multiplier: 2}: kind hp_multiplier gives 2, and kind
		// damage_multiplier gives 3. Without a section, the rank default is used for every kind.
		double value = section == null || "multiplier".equals(kind) ? all : getDouble(section, kind, all);
		// Zero, negative and NaN values all fail the test and become 1.0, not the rank default.
		return value > 0 ? value : 1.0;
	}

	public static double getRankModelScale(int rank) {
		if (rank <= RANK_NORMAL || rank >= RANK_KEYS.length) return 1.0;
		JsonObject section = rankSection(rank);
		double value = section == null
				? RANK_DEFAULT_SCALES[rank]
				: getDouble(section, "model_scale", RANK_DEFAULT_SCALES[rank]);
		// Non-positive scales become 1.0 and large ones are capped at 4.0, so 6 gives 4 while 1.3
		// passes through.
		return value > 0 ? Math.min(value, 4.0) : 1.0;
	}

	/** Points de stat donnés à chaque level-up (section "mob_stats"). */
	public static int getMobStatPointsPerLevel() {
		// The value is truncated to an int and floored at 0, so 5.7 gives 5 and -2 gives 0.
		return (int) Math.max(0, getSectionNumber("mob_stats", "stat_points_per_level", 5));
	}

	/** Cache des schémas de level-up : les types listés ne changent qu'au rechargement de la config. */
	private static final Map<String, double[][]> PATTERN_CACHE = new ConcurrentHashMap<>();

	/**
	 * Schéma(s) de level-up d'un monstre, dans l'ordre MajorStatType, chacun ramené à
	 * stat_points_per_level points. La fiche d'un type peut porter {@code level_up_patterns},
	 * une liste de schémas {@code {"FORCE": 1, "VITALITE": 3}} ; sinon, la ligne de
	 * base_stats sert de schéma unique.
	 */
	public static double[][] getLevelUpPatterns(String entityId, double vanillaHp) {
		// Only entities with their own mob_types entry are cached by id. Others resolve to a
		// generic bucket chosen from vanillaHp, so the same id could map to different patterns,
		// and they are recomputed on each call.
		boolean listed = getMobTypeConfig(entityId) != null;
		if (listed) {
			// Callers receive the cached arrays themselves, shared with every later caller until
			// the next reload clears the cache, so a caller must not modify them.
			double[][] cached = PATTERN_CACHE.get(entityId);
			if (cached != null) return cached;
		}
		double[][] patterns = readLevelUpPatterns(entityId, vanillaHp);
		// The ConcurrentHashMap lets callers on different threads read and fill the cache without
		// extra locking.
		if (listed) PATTERN_CACHE.put(entityId, patterns);
		return patterns;
	}

	private static double[][] readLevelUpPatterns(String entityId, double vanillaHp) {
		// Each line is indexed by MajorStatType ordinal, so line[i] belongs to
		// MajorStatType.values()[i].
		MajorStatType[] stats = MajorStatType.values();
		// The target point count is read once and applied to every line of this call.
		int points = getMobStatPointsPerLevel();
		List<double[]> lines = new ArrayList<>();

		try {
			JsonObject profile = resolveProfile(entityId, vanillaHp);
			if (profile != null && profile.has("level_up_patterns")
					&& profile.get("level_up_patterns").isJsonArray()) {
				// Elements that are not objects are skipped; inside a pattern, missing stats count
				// as 0 and negative counts are raised to 0.
				for (JsonElement element : profile.getAsJsonArray("level_up_patterns")) {
					if (!element.isJsonObject()) continue;
					double[] line = new double[stats.length];
					for (MajorStatType stat : stats)
						line[stat.ordinal()] = Math.max(0, getDouble(element.getAsJsonObject(), stat.name(), 0));
					lines.add(line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Falls back to a single line when the profile has no usable level_up_patterns, including
		// when every element was skipped or reading failed.
		if (lines.isEmpty()) {
			// base_stats remplit les proportions d'un seul tenant, sans schéma de level-up
			double[] line = new double[stats.length];
			// base_stats values arrive already floored at 0 by getBaseStatsForMob.
			EnumMap<MajorStatType, Double> base = getBaseStatsForMob(entityId, vanillaHp);
			for (MajorStatType stat : stats)
				line[stat.ordinal()] = base.getOrDefault(stat, 0.0);
			lines.add(line);
		}

		// Chaque ligne distribue un nombre de points identique : proportions conservées
		for (double[] line : lines) {
			// Example: a profile with no patterns whose base_stats are 5, 10, 4 and 1 for FORCE,
			// VITALITE, DEXTERITE and CHANCE sums to 20. With 5 points per level the factor is
			// 0.25, giving 1.25, 2.5, 1 and 0.25. A pattern For 1 Vit 3 Dex 1 already sums to 5
			// and stays as is.
			double sum = 0;
			for (double v : line) sum += v;
			// An all-zero line is kept as zeros rather than divided by zero. With
			// stat_points_per_level 0, every line scales to zeros.
			if (sum <= 0) continue;
			double factor = points / sum;
			for (int i = 0; i < line.length; i++) line[i] *= factor;
		}
		// The result always holds at least one line, because the base_stats fallback is added
		// whenever no pattern was read.
		return lines.toArray(new double[0][]);
	}

	/** "magic_attacks" : tous les coups du monstre sont magiques. */
	public static boolean isMagicAttacker(String entityId, double vanillaHp) {
		// A missing or non-primitive magic_attacks gives false. Generic profiles can carry the
		// flag too, since the lookup goes through resolveProfile.
		try {
			JsonObject profile = resolveProfile(entityId, vanillaHp);
			if (profile == null || !profile.has("magic_attacks")
					|| !profile.get("magic_attacks").isJsonPrimitive()) return false;
			return profile.get("magic_attacks").getAsBoolean();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// --- Boss ---

	public static double getBossSpawnChance(String entityId) {
		// Only explicit mob_types entries can roll as bosses here; generic profiles are not
		// consulted. The chance is clamped to [0, 1], and the defaults give 0.005 to five entries.
		try {
			JsonObject mobConfig = getMobTypeConfig(entityId);
			if (mobConfig == null) return 0.0;
			return Math.max(0, Math.min(1, getDouble(mobConfig, "boss_spawn_chance", 0.0)));
		} catch (Exception e) {
			e.printStackTrace();
			return 0.0;
		}
	}

	// --- Réglages par boss (section "boss_settings") ---

	/** Lecture immuable : remplacée en bloc à chaque (re)chargement de la config. */
	private static volatile Map<String, BossSetting> bossSettings = Map.of();

	/** Un calque de la texture de tête (ordre = ordre JSON). */
	public record BossHeadLayer(String texture, int u, int v, int w, int h, int texW, int texH,
			float x, float y, float dw, float dh) {}

	/**
	 * One parsed boss_settings entry. The colours are opaque ARGB ints from color(),
	 * respawnMinutes and barRadius are at least 0, and head keeps the JSON order of the layers in
	 * an unmodifiable list.
	 */
	public record BossSetting(
			String entityId,
			boolean alwaysBoss,
			String structure,           // "" = jamais lié à une structure
			boolean adoptInStructure,   // false = apparaît au centre de la structure chargée
			boolean blockPlayerSummon,
			boolean protectBlocks,
			double respawnMinutes,      // temps de jeu avant réapparition
			double barRadius,
			int background,
			int frame,
			int text,
			int fill,
			int fillDark,
			int ghost,
			List<BossHeadLayer> head) {}

	public static BossSetting getBossSetting(String entityId) {
		// A null id returns null without a lookup; an id without an entry also returns null.
		return entityId == null ? null : bossSettings.get(entityId);
	}

	public static Map<String, BossSetting> getBossSettings() {
		// Returns the unmodifiable snapshot from the last load; a reload replaces the map and does
		// not update it in place.
		return bossSettings;
	}

	/**
	 * Target of upgradeToMirrorMobs. Raising it needs a matching new version step there, since
	 * configs already at the old value skip every earlier step.
	 */
	private static final int MIRROR_VERSION = 6;

	private static void loadBossSettings() {
		// Parsed into a local map and published once at the end. Map.copyOf does not keep this
		// LinkedHashMap's insertion order, so the final map does not follow the JSON order of the
		// bosses.
		Map<String, BossSetting> parsed = new LinkedHashMap<>();
		try {
			if (cachedRoot.has("boss_settings") && cachedRoot.get("boss_settings").isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : cachedRoot.getAsJsonObject("boss_settings").entrySet()) {
					// Keys starting with an underscore are comment slots and are skipped, as are
					// values that are not objects.
					if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
					JsonObject boss = entry.getValue().getAsJsonObject();
					// A missing or malformed bar becomes an empty object, so every bar field below
					// takes its fallback.
					JsonObject bar = boss.has("bar") && boss.get("bar").isJsonObject()
							? boss.getAsJsonObject("bar") : new JsonObject();
					List<BossHeadLayer> head = new ArrayList<>();
					if (bar.has("head") && bar.get("head").isJsonArray()) {
						for (JsonElement element : bar.getAsJsonArray("head")) {
							if (!element.isJsonObject()) continue;
							JsonObject layer = element.getAsJsonObject();
							// Missing layer fields fall back to u = v = 0, w = h = 1, a 64 × 64
							// texture, x = y = 0 and dw = dh = 1.
							head.add(new BossHeadLayer(
									getString(layer, "texture", ""),
									getInt(layer, "u", 0), getInt(layer, "v", 0),
									getInt(layer, "w", 1), getInt(layer, "h", 1),
									getInt(layer, "tex_w", 64), getInt(layer, "tex_h", 64),
									(float) getDouble(layer, "x", 0), (float) getDouble(layer, "y", 0),
									(float) getDouble(layer, "dw", 1), (float) getDouble(layer, "dh", 1)));
						}
					}
					// structure_mode is compared only with "adopt", so "spawn", any other word or
					// a missing key all give adoptInStructure = false. Negative respawn_minutes
					// and radius are raised to 0.
					parsed.put(entry.getKey(), new BossSetting(
							entry.getKey(),
							getBoolean(boss, "always_boss", false),
							getString(boss, "structure", ""),
							"adopt".equals(getString(boss, "structure_mode", "spawn")),
							getBoolean(boss, "block_player_summon", false),
							getBoolean(boss, "protect_blocks", false),
							Math.max(0, getDouble(boss, "respawn_minutes", 60)),
							Math.max(0, getDouble(bar, "radius", 50)),
							color(bar, "background", 0xFF101010),
							color(bar, "frame", 0xFF808080),
							color(bar, "text", 0xFFFFFFFF),
							color(bar, "fill", 0xFFC03030),
							color(bar, "fill_dark", 0xFF601010),
							color(bar, "ghost", 0xFFF0C060),
							List.copyOf(head)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If an entry throws partway, bosses parsed before it are still published and later ones
		// are dropped.
		bossSettings = Map.copyOf(parsed);
	}

	private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
		try {
			// Missing and non-primitive values give the fallback, and so does any exception thrown
			// while reading.
			return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsBoolean() : fallback;
		} catch (Exception e) {
			return fallback;
		}
	}

	/** "#RRGGBB" → ARGB opaque ; tout autre contenu → repli. */
	private static int color(JsonObject obj, String key, int fallback) {
		// Example: "#C03030" loses its '#', has six digits and becomes 0xFFC03030; "C03030"
		// without '#' is accepted too. Three- or eight-digit forms fail the length test and give
		// the fallback, and non-hex text fails parseInt inside the try.
		try {
			String text = getString(obj, key, "");
			if (text.startsWith("#")) text = text.substring(1);
			if (text.length() != 6) return fallback;
			// The alpha byte is forced to 0xFF, so every colour read here is opaque.
			return 0xFF000000 | Integer.parseInt(text, 16);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Migration des anciennes configs vers les monstres miroir : retire les fiches et
	 * sections périmées, que la fusion avec les défauts recrée quand ils les contiennent.
	 */
	private static boolean upgradeToMirrorMobs(JsonObject existing) {
		// A missing key counts as version 0, so an old file runs every step; a file at version 3
		// runs only the v4, v5 and v6 steps.
		int version = existing.has("mirror_version")
				? (int) getDouble(existing, "mirror_version", 0) : 0;
		// Files already at MIRROR_VERSION return false, so this step alone does not cause a
		// rewrite.
		if (version >= MIRROR_VERSION) return false;

		// v1 : anciennes fiches et sections remplacées en bloc
		if (version < 1) upgradeToFirstMirrorVersion(existing);

		// v2 à v6 : entrées retirées, remises aux valeurs par défaut si elles en ont une
		if (version < 2)
			removeEntries(existing, "mob_types",
					"minecraft:iron_golem", "minecraft:enderman", "minecraft:ravager",
					"minecraft:shulker", "aylelrpgleveling:skeleton_horseman");
		// Steps run in sequence, so a config several versions behind gets each removal in turn;
		// removing an id that is absent has no effect.
		if (version < 2)
			removeEntries(existing, "generic_profiles", "generic_elite", "generic_boss");

		// generic_elite and generic_boss are in both the v2 and v3 lists; for a file that went
		// through v2, the second removal finds nothing.
		if (version < 3)
			removeEntries(existing, "generic_profiles", "generic_tiny", "generic_small", "generic_medium",
					"generic_large", "generic_elite", "generic_boss");

		// The villager id has a default entry, so after this removal the merge can recreate it
		// with the current values.
		if (version < 4) removeEntries(existing, "mob_types", "minecraft:villager");

		if (version < 5)
			removeEntries(existing, "mob_types",
					"minecraft:ender_dragon", "minecraft:wither",
					"minecraft:warden", "minecraft:elder_guardian");

		// Ids still present in buildDefaults, such as wild_snow_elf under mob_types, can be
		// restored with current values by the merge; ids missing from the defaults stay removed.
		if (version < 6)
			removeEntries(existing, "mob_types",
					"aylelrpgpets:wild_snow_elf",
					"aylelrpgdecorations:frost_imp");
		// The same ids are also cleared from boss_settings, where the defaults again decide which
		// ones return.
		if (version < 6)
			removeEntries(existing, "boss_settings",
					"aylelrpgpets:wild_snow_elf",
					"aylelrpgdecorations:frost_imp");

		// The version is stamped even when some sections were absent, so later loads skip the
		// whole chain.
		existing.addProperty("mirror_version", MIRROR_VERSION);
		return true;
	}

	/** v1 : retire les sections et clés des anciennes formules. */
	private static void upgradeToFirstMirrorVersion(JsonObject existing) {
		// Whole sections of the old formulas are dropped. Those still in buildDefaults, such as
		// mob_types and boss_fixed_levels, can come back with current values through the merge,
		// while power_multipliers and difficulty have no defaults.
		existing.remove("mob_types");
		existing.remove("generic_profiles");
		existing.remove("power_multipliers");
		existing.remove("difficulty");
		existing.remove("boss_fixed_levels");
		existing.remove("_comment_auto_attack");
		existing.remove("_comment_difficulty");

		// Only the stat_growth key is removed from stat_scaling_per_level; xp_per_level and any
		// other keys stay.
		if (existing.has("stat_scaling_per_level") && existing.get("stat_scaling_per_level").isJsonObject())
			existing.getAsJsonObject("stat_scaling_per_level").remove("stat_growth");

		// The old rank keys are removed from elite_settings, which keeps base_xp_reward.
		if (existing.has("elite_settings") && existing.get("elite_settings").isJsonObject()) {
			JsonObject elite = existing.getAsJsonObject("elite_settings");
			elite.remove("spawn_chance");
			elite.remove("stat_multiplier");
			elite.remove("xp_multiplier");
		}

		// Règles de niveau du Nether et de l'End
		if (existing.has("level_by_distance") && existing.get("level_by_distance").isJsonObject()) {
			JsonObject levels = existing.getAsJsonObject("level_by_distance");
			// add replaces any existing Nether and End rules with the start levels 100 and 200
			// that buildDefaults also uses; when level_by_distance is missing, the merge supplies
			// them instead.
			levels.add("minecraft:the_nether", levelRule(100, 100));
			levels.add("minecraft:the_end", levelRule(200, 100));
		}
	}

	private static void removeEntries(JsonObject existing, String section, String... keys) {
		// Does nothing when the section is missing or is not an object.
		if (!existing.has(section) || !existing.get(section).isJsonObject()) return;
		JsonObject table = existing.getAsJsonObject(section);
		for (String key : keys) table.remove(key);
	}

	/** @return le niveau fixe du boss, ou -1 si l'entité n'est pas un boss */
	public static int getFixedBossLevel(String entityId) {
		try {
			// A missing section or id gives -1. A section that is not an object, or a value that
			// cannot be read as an int, makes the read throw, and the catch also returns -1.
			if (!cachedRoot.has("boss_fixed_levels")) return -1;
			JsonObject bosses = cachedRoot.getAsJsonObject("boss_fixed_levels");
			if (!bosses.has(entityId)) return -1;
			return bosses.get(entityId).getAsInt();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static boolean isBoss(String entityId) {
		// Boss status here rests only on boss_fixed_levels, so an entity with a boss_settings
		// entry but no fixed level does not count, and a configured level of -1 also reads as not
		// a boss.
		return getFixedBossLevel(entityId) != -1;
	}

	/** Vrai si le type a une entrée dans mob_types. */
	public static boolean hasMobTypeConfig(String entityId) {
		// Only an exact mob_types key counts; a generic profile found by HP does not.
		return getMobTypeConfig(entityId) != null;
	}

	// --- Rarity ---

	public static MobRarity getRarityForMob(String entityId, double vanillaHp) {
		try {
			JsonObject mobConfig = resolveProfile(entityId, vanillaHp);
			// An unknown entity with no generic profile gets BASIQUE.
			if (mobConfig == null) return MobRarity.BASIQUE;
			// valueOf is case-sensitive and throws on an unknown name, which the catch turns into
			// BASIQUE, so "rare" in lower case gives BASIQUE.
			return MobRarity.valueOf(getString(mobConfig, "rarity", "BASIQUE"));
		} catch (Exception e) {
			e.printStackTrace();
			return MobRarity.BASIQUE;
		}
	}

	// --- Base HP ---

	public static double getBaseHpForMob(String entityId, double vanillaHp) {
		try {
			JsonObject mobConfig = resolveProfile(entityId, vanillaHp);
			// Without a profile, the vanilla value is kept.
			if (mobConfig == null) return vanillaHp;

			double configuredBase = getDouble(mobConfig, "base_hp", 0);
			// A base_hp of 0, a negative value or a missing key keeps the vanilla HP; with base_hp
			// 22, a mob starts from 22 whatever vanillaHp is.
			return configuredBase > 0 ? configuredBase : vanillaHp;
		} catch (Exception e) {
			e.printStackTrace();
			return vanillaHp;
		}
	}

	/**
	 * These getters share getProfileDouble, so a missing profile, a missing key or a read error
	 * all give 0. body() writes the base armour and penetration keys but none of the per-level
	 * keys, so those stay 0 unless an entry adds them.
	 */
	public static double getHpPerLevelForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "hp_per_level");
	}

	public static double getBasePhysicalArmorForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "base_armor_physical");
	}

	public static double getBaseMagicalArmorForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "base_armor_magical");
	}

	public static double getPhysicalArmorPerLevelForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "armor_physical_per_level");
	}

	public static double getMagicalArmorPerLevelForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "armor_magical_per_level");
	}

	public static double getBaseArmorPenPhysicalForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "base_armor_pen_physical");
	}

	public static double getArmorPenPhysicalPerLevelForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "armor_pen_physical_per_level");
	}

	public static double getBaseArmorPenMagicalForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "base_armor_pen_magical");
	}

	public static double getArmorPenMagicalPerLevelForMob(String entityId, double vanillaHp) {
		return getProfileDouble(entityId, vanillaHp, "armor_pen_magical_per_level");
	}

	// --- Auto-attack ratio (auto_attack_ratio_percent / 100 ; 1.0 si non positif) ---

	public static double getAutoAttackRatioForMob(String entityId, double vanillaHp) {
		// 100 is used when the profile or the key is missing, which gives a ratio of 1.0.
		double percent = 100.0;
		try {
			JsonObject profile = resolveProfile(entityId, vanillaHp);
			if (profile != null) percent = getDouble(profile, "auto_attack_ratio_percent", 100.0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: the default 45 written by body() gives 0.45, while 0 or a negative percent
		// gives 1.0 rather than a zero ratio.
		return percent > 0 ? percent / 100.0 : 1.0;
	}

	/**
	 * Vitesse de base en coups/s d'un monstre. "attack_speed" de la fiche surcharge la
	 * vitesse de mêlée, "ranged_attack_speed" celle de distance ; défauts dans
	 * attack_speed_defaults.
	 */
	public static double getAttackSpeedBaseForMob(String entityId, double vanillaHp, boolean ranged) {
		// The section defaults are validated first: melee 1.0 and ranged 0.5 replace a missing,
		// zero, negative or NaN value.
		double fallback = getSectionNumber("attack_speed_defaults", ranged ? "ranged" : "melee",
				ranged ? 0.5 : 1.0);
		// The negated comparison also catches NaN, which fails every comparison.
		if (!(fallback > 0)) fallback = ranged ? 0.5 : 1.0;
		try {
			JsonObject profile = resolveProfile(entityId, vanillaHp);
			if (profile == null) return fallback;
			// A profile value of 0 or less falls back to the section default, so an entry cannot
			// set a zero speed through this key.
			double value = getDouble(profile, ranged ? "ranged_attack_speed" : "attack_speed", fallback);
			return value > 0 ? value : fallback;
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	/**
	 * Vitesse de marche de base d'un monstre, en multiplicateur de la vitesse vanilla.
	 * Défaut dans la racine du JSON, "movement_speed_multiplier" de la fiche surcharge.
	 */
	public static double getMovementSpeedBaseForMob(String entityId, double vanillaHp) {
		// Same pattern as attack speed: the root default is validated first, then a positive
		// per-profile multiplier overrides it.
		double fallback = getRootNumber("movement_speed_base_default", 1.0);
		if (!(fallback > 0)) fallback = 1.0;
		try {
			JsonObject profile = resolveProfile(entityId, vanillaHp);
			if (profile == null) return fallback;
			double value = getDouble(profile, "movement_speed_multiplier", fallback);
			return value > 0 ? value : fallback;
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	/** Plafond du bonus de vitesse des stats, en %. */
	public static double getMovementSpeedBonusMaxPercent() {
		// Returned as written, without clamping, like the half-percent value below, so a negative
		// setting passes through.
		return getRootNumber("movement_speed_bonus_max_percent", 40.0);
	}

	public static double getMovementSpeedBonusHalfPercent() {
		return getRootNumber("movement_speed_bonus_half_percent", 100.0);
	}

	public static int getLevelGapFreeLevels() {
		// Truncated and floored at 0, so 5.9 gives 5.
		return (int) Math.max(0, getSectionNumber("level_gap", "free_levels", 5));
	}

	/** % de chances de rater, par niveau d'avance au-delà des niveaux libres. */
	public static double getLevelGapMissPercentPerLevel() {
		// Negative values are raised to 0; there is no upper bound here, as the maximum is read
		// separately by getLevelGapMissMaxPercent.
		return Math.max(0, getSectionNumber("level_gap", "miss_chance_percent_per_level", 8));
	}

	/**
	 * Inopérant : le monstre ne frappe pas plus fort, il a les stats de son niveau et le
	 * miss porte sur les coups du joueur. Renvoie toujours 0.
	 */
	@Deprecated
	public static double getLevelGapMobDamagePercentPerLevel() {
		return 0;
	}

	/** Plafond des chances de rater, en % (défaut 90). */
	public static double getLevelGapMissMaxPercent() {
		// Only floored at 0, so values above 100 pass through unchanged.
		return Math.max(0, getSectionNumber("level_gap", "miss_chance_max_percent", 90));
	}

	/**
	 * "out_of_reach" : le monstre qui a au moins min_levels_above_player niveaux de plus
	 * que le joueur et ne peut pas l'atteindre pendant unreachable_seconds secondes ne
	 * subit plus les coups et sorts du joueur, et récupère heal_percent_on_evade % de ses
	 * PV max. Activé par défaut.
	 */
	public static boolean isOutOfReachEnabled() {
		try {
			// Any missing or malformed part of the section leaves the feature on; only an enabled
			// value that reads as false turns it off.
			if (!cachedRoot.has("out_of_reach") || !cachedRoot.get("out_of_reach").isJsonObject()) return true;
			JsonObject section = cachedRoot.getAsJsonObject("out_of_reach");
			if (!section.has("enabled") || !section.get("enabled").isJsonPrimitive()) return true;
			return section.get("enabled").getAsBoolean();
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	public static int getOutOfReachMinLevelsAbove() {
		// Truncated and raised to at least 1, so 0 or a negative setting still means one level
		// above.
		return (int) Math.max(1, getSectionNumber("out_of_reach", "min_levels_above_player", 6));
	}

	public static long getOutOfReachUnreachableTicks() {
		// Seconds become game ticks at 20 per second: the default 4 gives 80 ticks, 2.5 gives 50,
		// and negative values give 0.
		return Math.round(Math.max(0, getSectionNumber("out_of_reach", "unreachable_seconds", 4)) * 20);
	}

	public static double getOutOfReachHealPercent() {
		// Floored at 0 but not capped, so values above 100 pass through.
		return Math.max(0, getSectionNumber("out_of_reach", "heal_percent_on_evade", 100));
	}

	/**
	 * % d'XP de niveau bonus quand le monstre a touché le joueur pendant le combat —
	 * en groupe, chaque membre vise en a le bonus sur sa part. 0 = désactivé.
	 */
	public static double getXpBonusWhenHitByMobPercent() {
		// Negative values become 0, which the javadoc treats as off.
		return Math.max(0, getRootNumber("xp_bonus_when_hit_by_mob_percent", 20));
	}

	/**
	 * % de l'XP de niveau des monstres tués — rareté, rang et spawner compris.
	 * 100 = la formule seule ; 120 par défaut.
	 */
	public static double getMobXpPercent() {
		// Floored at 0 only; there is no upper bound.
		return Math.max(0, getRootNumber("mob_xp_percent", 120));
	}

	/**
	 * % de l'XP de niveau donnée par un monstre né d'un spawner — rareté et rang
	 * inclus. 100 = comme un monstre normal, 0 = rien. Défaut 70 % ; une ancienne
	 * valeur posée à l'ancien défaut (80) migre automatiquement (upgradeSpawnerXpPercent).
	 */
	public static double getSpawnerXpPercent() {
		// Clamped to [0, 100], so 150 gives 100 and -5 gives 0.
		return Math.max(0, Math.min(100, getRootNumber("spawner_xp_percent", 70)));
	}

	/** Stats d'un monstre invoqué par un joueur, en % des stats de son maître. */
	public static double getPlayerSummonStatsPercent() {
		// Clamped to [0, 100] like the spawner percentage.
		return Math.max(0, Math.min(100, getRootNumber("player_summon_stats_percent", 10)));
	}

	/** Intervalle (ticks) entre deux calculs de chemin d'un monstre "out_of_reach". */
	public static long getOutOfReachPathCheckIntervalTicks() {
		// Rounded to whole ticks and kept at least 1, so 0.4 rounds to 0 and becomes 1.
		return Math.max(1, Math.round(getSectionNumber("out_of_reach", "path_check_interval_ticks", 20)));
	}

	private static double getRootNumber(String key, double fallback) {
		try {
			// A non-primitive value gives the fallback; a string that is not a number makes
			// getAsDouble throw, and the catch returns the fallback.
			if (!cachedRoot.has(key) || !cachedRoot.get(key).isJsonPrimitive()) return fallback;
			return cachedRoot.get(key).getAsDouble();
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	private static double getSectionNumber(String section, String key, double fallback) {
		try {
			// A missing or non-object section gives the fallback without a stack trace; errors
			// inside getDouble are caught and printed.
			if (!cachedRoot.has(section) || !cachedRoot.get(section).isJsonObject()) return fallback;
			return getDouble(cachedRoot.getAsJsonObject(section), key, fallback);
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	public static double getMovementSpeedMaxBonus() {
		try {
			// Unlike getRootNumber, a non-primitive value is not filtered out first, so it throws
			// and the catch returns the 0.35 default.
			if (!cachedRoot.has("movement_speed_max_bonus")) return MOVEMENT_SPEED_MAX_BONUS;
			double value = cachedRoot.get("movement_speed_max_bonus").getAsDouble();
			// Zero is accepted and negative values fall back; the default matches the value
			// written by buildDefaults.
			return value >= 0 ? value : MOVEMENT_SPEED_MAX_BONUS;
		} catch (Exception e) {
			e.printStackTrace();
			return MOVEMENT_SPEED_MAX_BONUS;
		}
	}

	// --- Power multipliers ---

	/** Multiplicateurs de puissance : plus lus pour un derivedStat donné. */
	@Deprecated
	public static double getPowerMultiplier(String derivedStat) {
		// Every non-null stat name returns 1.0 before the section is read, so power_multipliers
		// affects no named stat.
		if (derivedStat != null) return 1.0;
		try {
			if (!cachedRoot.has("power_multipliers") || !cachedRoot.get("power_multipliers").isJsonObject()) return 1.0;
			double value = getDouble(cachedRoot.getAsJsonObject("power_multipliers"), derivedStat, 1.0);
			return value >= 0 ? value : 1.0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1.0;
		}
	}

	/** Inopérant : renvoie toujours 1. */
	@Deprecated
	public static double getDifficultyPowerMultiplier(int level) {
		return 1.0;
	}

	/**
	 * Like getDifficultyPowerMultiplier, this ignores the level and the difficulty section.
	 */
	@Deprecated
	public static double getDifficultyHpMultiplier(int level) {
		return 1.0;
	}

	/**
	 * The result is the section's global key times the curve value for the same key at this level;
	 * a negative global counts as 1. Example: power 0.5 with a curve value of 2 gives 1.0.
	 */
	private static double getDifficultyMultiplier(String key, int level) {
		try {
			if (!cachedRoot.has("difficulty") || !cachedRoot.get("difficulty").isJsonObject()) return 1.0;
			JsonObject difficulty = cachedRoot.getAsJsonObject("difficulty");
			double global = getDouble(difficulty, key, 1.0);
			if (global < 0) global = 1.0;
			return global * curveValue(difficulty, key, level);
		} catch (Exception e) {
			e.printStackTrace();
			return 1.0;
		}
	}

	/** Interpolation linéaire entre les points de level_curve ; avant le premier point : sa valeur, après le dernier : valeur du dernier. */
	private static double curveValue(JsonObject difficulty, String key, int level) {
		// A missing or non-array curve means no scaling, 1.0.
		if (!difficulty.has("level_curve") || !difficulty.get("level_curve").isJsonArray()) return 1.0;
		JsonArray curve = difficulty.getAsJsonArray("level_curve");
		// The walk assumes points sorted by ascending level: it stops at the first point whose
		// level is at or above the target.
		int prevLevel = Integer.MIN_VALUE;
		double prevValue = 1.0;
		boolean hasPrev = false;
		for (JsonElement element : curve) {
			if (!element.isJsonObject()) continue;
			JsonObject point = element.getAsJsonObject();
			// Points without a level are skipped. A point missing the requested key counts as 1.0,
			// and a negative value also becomes 1.0.
			if (!point.has("level")) continue;
			int pointLevel = point.get("level").getAsInt();
			double value = getDouble(point, key, 1.0);
			if (value < 0) value = 1.0;
			if (level <= pointLevel) {
				// The first point applies flat to all lower levels. Two consecutive points with
				// the same level return the later value instead of dividing by zero.
				if (!hasPrev || pointLevel == prevLevel) return value;
				// Example: with points level 10 at 1.0 and level 20 at 2.0, level 15 gives t = 0.5
				// and a value of 1.5, level 5 gives 1.0, and level 30 runs past both and gives
				// 2.0.
				double t = (level - prevLevel) / (double) (pointLevel - prevLevel);
				return prevValue + (value - prevValue) * t;
			}
			prevLevel = pointLevel;
			prevValue = value;
			hasPrev = true;
		}
		// After the last point, or with no usable points, the last value seen is returned, which
		// is 1.0 for an empty curve.
		return prevValue;
	}

	// --- Major stats ---

	public static EnumMap<MajorStatType, Double> getBaseStatsForMob(String entityId, double vanillaHp) {
		EnumMap<MajorStatType, Double> stats = new EnumMap<>(MajorStatType.class);
		JsonObject base = null;
		try {
			JsonObject profile = resolveProfile(entityId, vanillaHp);
			if (profile != null && profile.has("base_stats") && profile.get("base_stats").isJsonObject())
				base = profile.getAsJsonObject("base_stats");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every MajorStatType gets an entry, so callers can read any key without a null check;
		// missing keys and a missing base_stats give 0, and negative values are raised to 0.
		for (MajorStatType stat : MajorStatType.values()) {
			double value = 0;
			try {
				// The per-stat try means a value that cannot be read as a number zeroes only that
				// one stat.
				value = base != null ? getDouble(base, stat.name(), 0) : 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			stats.put(stat, Math.max(0, value));
		}
		return stats;
	}

	// --- Defaults ---

	private static final double MOVEMENT_SPEED_MAX_BONUS = 0.35;

	/**
	 * Builds a new tree on each call, so the caller may change the result.
	 * createOrMergeDefaultConfig uses it both as the merge source and as the whole config when
	 * loading fails.
	 */
	private static JsonObject buildDefaults() {
		JsonObject root = new JsonObject();

		root.addProperty("_comment_level_by_distance",
				"Niveau d'un monstre ordinaire = start_level de sa dimension + distance au point (0, 0) / blocks_per_level, arrondi vers le bas, sans fin. default : toute dimension absente de la liste (Overworld, monde ressource, dimensions des autres mods). max_level : plafond de securite, 0 = aucun plafond. Les boss gardent leur niveau fixe (boss_levels). Remplace distance_zones et dimension_overrides (anciennes cles, plus lues).");
		JsonObject levelByDistance = new JsonObject();
		// max_level 0 means no cap once loadLevelRules reads it.
		levelByDistance.addProperty("max_level", 0);
		levelByDistance.add("default", levelRule(1, 100));
		levelByDistance.add("minecraft:the_nether", levelRule(100, 100));
		levelByDistance.add("minecraft:the_end", levelRule(200, 100));
		root.add("level_by_distance", levelByDistance);

		JsonObject scaling = new JsonObject();
		scaling.addProperty("xp_per_level", 10.0);
		root.add("stat_scaling_per_level", scaling);

		root.addProperty("_comment_mob_stats",
				"Monstres miroir des joueurs. stats = base_stats x palier + stat_points_per_level points par niveau, repartis par level_up_patterns (une ligne par niveau, en boucle ; une ligne qui ne fait pas stat_points_per_level points est remise a l'echelle). Sans schema : les points suivent les proportions de base_stats. Palier = levels_per_tier de leveling_config.json (comme les cartes de classe) : au-dela du niveau 50, la base compte 2 fois, au-dela de 100, 3 fois, etc. PV = base_hp + Vitalite (comme un joueur). Coup d'auto = Puissance x auto_attack_ratio_percent de la fiche. magic_attacks true : tous ses coups sont magiques (Noye).");
		JsonObject mobStats = new JsonObject();
		mobStats.addProperty("stat_points_per_level", 5);
		root.add("mob_stats", mobStats);

		JsonObject eliteSettings = new JsonObject();
		eliteSettings.addProperty("base_xp_reward", 10);
		root.add("elite_settings", eliteSettings);

		root.addProperty("_comment_rank_settings",
				"Rangs des monstres. Toute creature qui a un niveau peut etre Elite ou Primal. spawn_chance : chance a l'apparition (0.10 = 10 %). multiplier : multiplie TOUT (stats, PV de base, armure, penetration, XP). Facultatif : hp_multiplier et damage_multiplier remplacent multiplier pour les PV ou pour les degats seuls. model_scale : taille du monstre a l'ecran (1.0 = normale, sans effet sur sa hitbox). Boss : statut donne par boss_settings. Le butin ne change JAMAIS. Les monstres de spawner gardent leur rang (Elite x3, Primal x7) ; leur XP totale est ensuite reduite par spawner_xp_percent.");
		JsonObject ranks = new JsonObject();
		JsonObject eliteRank = new JsonObject();
		eliteRank.addProperty("spawn_chance", 0.10);
		// Rank multipliers come from RANK_DEFAULT_MULTIPLIERS, so the written defaults, the getter
		// fallbacks and the upgradeRankMultipliers targets agree.
		eliteRank.addProperty("multiplier", RANK_DEFAULT_MULTIPLIERS[RANK_ELITE]);
		eliteRank.addProperty("model_scale", 1.15);
		ranks.add("elite", eliteRank);
		JsonObject primalRank = new JsonObject();
		primalRank.addProperty("spawn_chance", 0.01);
		primalRank.addProperty("multiplier", RANK_DEFAULT_MULTIPLIERS[RANK_PRIMAL]);
		primalRank.addProperty("model_scale", 1.30);
		ranks.add("primal", primalRank);
		JsonObject bossRank = new JsonObject();
		// The boss rank gets a multiplier only; with no model_scale or spawn_chance,
		// getRankModelScale returns 1.0 for it and getRankSpawnChance returns 0.
		bossRank.addProperty("multiplier", RANK_DEFAULT_MULTIPLIERS[RANK_BOSS]);
		ranks.add("boss", bossRank);
		root.add("rank_settings", ranks);

		// Keyed by the rarity name that callers pass to getRarityXpMultiplier.
		JsonObject rarityXp = new JsonObject();
		rarityXp.addProperty("BASIQUE", 1.000);
		rarityXp.addProperty("COMMUN", 1.025);
		rarityXp.addProperty("COMMUN_RARE", 1.050);
		rarityXp.addProperty("RARE", 1.075);
		rarityXp.addProperty("LEGENDAIRE", 1.100);
		rarityXp.addProperty("MYTHIQUE", 1.125);
		rarityXp.addProperty("DIVIN", 1.150);
		root.add("rarity_xp_multipliers", rarityXp);

		// These fixed levels feed getFixedBossLevel and isBoss.
		JsonObject bosses = new JsonObject();
		bosses.addProperty("minecraft:ender_dragon", 200);
		bosses.addProperty("minecraft:wither", 130);
		bosses.addProperty("minecraft:warden", 130);
		bosses.addProperty("minecraft:elder_guardian", 110);
		root.add("boss_fixed_levels", bosses);

		root.addProperty("_comment_boss_settings",
				"Boss (niveau dans boss_fixed_levels, rang boss dans rank_settings). Seul LE boss est un boss : les autres individus de l'espece (Warden d'un hurleur, Wither d'une commande...) sont des monstres ordinaires, au niveau de leur zone. always_boss : le boss nait tout seul (Dragon de l'End), mais au plus une fois par respawn_minutes ; un dragon invoque avant est ordinaire. structure : un boss par structure de ce type ; structure_mode spawn = il apparait au centre de la structure quand elle est chargee, adopt = le premier de son espece ne dans la structure devient le boss, les autres sont retires. block_player_summon : l'invocation par un joueur est annulee et les blocs rendus (Wither). protect_blocks : le boss ne casse aucun bloc (le Wither ne detruit pas sa forteresse). respawn_minutes : reapparition apres la mort (temps de jeu, serveur allume). bar : barre de PV personnalisee, visible a moins de radius blocs du boss ; couleurs #RRGGBB ; head : calques decoupes dans une texture (u v w h dans la texture de tex_w x tex_h ; x y dw dh en part de la tete).");
		JsonObject bossSettings = new JsonObject();
		// Only the dragon entry sets always_boss; the other defaults tie a boss to a structure or
		// to none. Argument order follows the bossSetting and headLayer parameter lists.
		bossSettings.add("minecraft:ender_dragon", bossSetting(true, "", "", false, 60, 100,
				"#14051f", "#7b2bb8", "#e07bff", "#a020f0", "#4a0d72", "#f2b8ff",
				headLayer("minecraft:textures/entity/enderdragon/dragon.png", 128, 46, 16, 16, 256, 256, 0, 0, 1, 1),
				headLayer("minecraft:textures/entity/enderdragon/dragon_eyes.png", 128, 46, 16, 16, 256, 256, 0, 0, 1, 1)));
		bossSettings.add("minecraft:wither", bossSetting(false, "minecraft:fortress", "spawn", true, 60, 50,
				"#0e0e12", "#5a5a6a", "#cfd6ff", "#8a90b4", "#3b3e58", "#9fb2ff",
				headLayer("minecraft:textures/entity/wither/wither.png", 8, 8, 8, 8, 64, 64, 0, 0, 1, 1)));
		bossSettings.add("minecraft:warden", bossSetting(false, "minecraft:ancient_city", "spawn", false, 60, 50,
				"#041418", "#0f5a66", "#7ff0ff", "#14b8c4", "#063840", "#c8fbff",
				headLayer("minecraft:textures/entity/warden/warden.png", 10, 42, 16, 16, 128, 128, 0, 0, 1, 1)));
		bossSettings.add("minecraft:elder_guardian", bossSetting(false, "minecraft:monument", "adopt", false, 60, 50,
				"#0a1714", "#5e9c8a", "#ffe7a8", "#4fc2a8", "#1d5246", "#e8ffd8",
				headLayer("minecraft:textures/entity/guardian_elder.png", 16, 16, 12, 12, 64, 64, 0, 0, 1, 1),
				headLayer("minecraft:textures/entity/guardian_elder.png", 9, 1, 2, 2, 64, 64, 5.0 / 12.0, 5.0 / 12.0, 2.0 / 12.0, 2.0 / 12.0)));
		bossSettings.add("aylelrpgpets:wild_snow_elf", bossSetting(false, "", "", false, 0, 50,
				"#06121f", "#7fc8ff", "#e6f6ff", "#59b7ff", "#1d4f7a", "#ffffff",
				headLayer("aylelrpgpets:textures/gui/pet_portrait_snow_elf.png", 198, 115, 110, 110, 512, 512, 0, 0, 1, 1)));
		bossSettings.add("aylelrpgpets:wild_aurora_reindeer", bossSetting(false, "", "", false, 0, 50,
				"#140a1f", "#c48cff", "#ffe9a8", "#b05cff", "#4b1f73", "#ffe07a",
				headLayer("aylelrpgpets:textures/gui/pet_portrait_aurora_reindeer.png", 228, 148, 110, 110, 512, 512, 0, 0, 1, 1)));
		bossSettings.add("aylelrpgpets:wild_snowman_guard", bossSetting(false, "", "", false, 0, 50,
				"#0a1a0c", "#7fe07a", "#f2fff0", "#4fc94a", "#1f5c1c", "#ff6a4a",
				headLayer("aylelrpgpets:textures/gui/pet_portrait_snowman_guard.png", 205, 160, 110, 110, 512, 512, 0, 0, 1, 1)));
		bossSettings.add("aylelrpgpets:wild_frost_imp", bossSetting(false, "", "", false, 0, 50,
				"#140810", "#c0283c", "#ffe7a8", "#d43a2c", "#5a1020", "#ffd23a",
				headLayer("aylelrpgpets:textures/gui/frost_imp_boss_head.png", 0, 0, 64, 64, 64, 64, 0, 0, 1, 1)));
		bossSettings.add("aylelrpgpets:wild_pilfering_sprite", bossSetting(false, "", "", false, 0, 50,
				"#0b1a0e", "#3f9c4a", "#fff2d0", "#2f7d3a", "#123d1a", "#ffd23a",
				headLayer("aylelrpgpets:textures/gui/pilfering_sprite_boss_head.png", 0, 0, 64, 64, 64, 64, 0, 0, 1, 1)));
		root.add("boss_settings", bossSettings);

		root.addProperty("_comment_movement_speed_max_bonus",
				"Vitesse de marche finale maximale d'un monstre ou d'un familier : 1 + cette valeur (0.35 = +35 %).");
		// The same constant is the fallback of getMovementSpeedMaxBonus.
		root.addProperty("movement_speed_max_bonus", MOVEMENT_SPEED_MAX_BONUS);

		root.addProperty("_comment_attack_speed_defaults",
				"Vitesse d'attaque des monstres, en coups par seconde, multipliee par le bonus de leurs stats (meme formule que les joueurs, stats_config.json -> attack_speed). melee : corps a corps (1.0 = rythme vanilla). ranged : arc (0.5 = rythme vanilla en difficulte difficile ; 1 tir par seconde au plus, le bandage de l'arc dure 1 s). Une fiche peut porter les siennes : attack_speed et ranged_attack_speed. Blaze, Ghast, Gardien, Evocateur et monstres a arbalete gardent leur rythme vanilla.");
		JsonObject attackSpeedDefaults = new JsonObject();
		attackSpeedDefaults.addProperty("melee", 1.0);
		attackSpeedDefaults.addProperty("ranged", 0.5);
		root.add("attack_speed_defaults", attackSpeedDefaults);

		root.addProperty("_comment_movement_speed_rules",
				"Marche d'un monstre = movement_speed_base_default (ou movement_speed_multiplier de sa fiche) x (1 + bonus des stats %), au plus 1 + movement_speed_max_bonus. 1.0 = vitesse vanilla de l'espece. Bonus des stats % = movement_speed_bonus_max_percent x brut / (brut + movement_speed_bonus_half_percent), brut = Vitesse x 0.25 (formule des joueurs). Valent aussi pour les familiers.");
		root.addProperty("movement_speed_base_default", 1.0);
		root.addProperty("movement_speed_bonus_max_percent", 40.0);
		root.addProperty("movement_speed_bonus_half_percent", 100.0);

		root.addProperty("_comment_level_gap",
				"Ecart de niveau monstre / joueur (le familier compte au niveau de son maitre). free_levels : niveaux d'avance sans aucun effet (5 = de +0 a +5, rien ne change). Au-dela, par niveau : miss_chance_percent_per_level % de chances que le coup ou le sort du joueur rate (message Rate ! / Resiste !), au plus miss_chance_max_percent %. Exemple par defaut : +10 = 40 % rate ; +15 = 80 % rate ; plafond de 90 % rate des +17. Le monstre ne frappe pas plus fort : il est deja plus fort par ses stats. Aucun effet contre un monstre de niveau egal ou inferieur.");
		JsonObject levelGap = new JsonObject();
		levelGap.addProperty("free_levels", 5);
		levelGap.addProperty("miss_chance_percent_per_level", 8.0);
		levelGap.addProperty("miss_chance_max_percent", 90.0);
		root.add("level_gap", levelGap);

		root.addProperty("_comment_out_of_reach",
				"Monstre hors de portee (facon WoW). Un monstre qui a au moins min_levels_above_player niveaux de plus que le joueur (le familier compte au niveau de son maitre, le groupe au niveau du membre le plus haut) et qui ne peut pas l'atteindre se protege : s'il n'a touche personne du camp du joueur et n'a trouve aucun chemin jusqu'a lui pendant unreachable_seconds secondes, les coups et les sorts de ce joueur ne lui font plus rien et il recupere heal_percent_on_evade % de ses PV max (100 = toute sa vie). Il redevient attaquable des qu'il trouve un chemin ou touche quelqu'un. path_check_interval_ticks : un calcul de chemin au plus toutes les N ticks par monstre (20 = 1 s). Un joueur plus loin que la distance de poursuite du monstre n'est jamais concerne : le monstre marche vers lui. enabled false = desactive. Les monstres SOUS ce seuil (jusqu'a +5) n'ont aucune regle : ils donnent toute leur XP (l'ancien low_level_unreachable_xp_percent n'est plus lu depuis le 18/11/2026).");
		JsonObject outOfReach = new JsonObject();
		outOfReach.addProperty("enabled", true);
		outOfReach.addProperty("min_levels_above_player", 6);
		outOfReach.addProperty("unreachable_seconds", 4.0);
		outOfReach.addProperty("heal_percent_on_evade", 100.0);
		outOfReach.addProperty("path_check_interval_ticks", 20);
		root.add("out_of_reach", outOfReach);

		root.addProperty("_comment_xp_bonus_when_hit_by_mob",
				"xp_bonus_when_hit_by_mob_percent : XP de niveau en plus quand le monstre a touche le joueur pendant le combat (coup ou tir, meme esquive ou bloque). En groupe, chaque membre vise par le monstre a le bonus sur sa part. Se cumule avec le bonus de groupe et les boosts d'XP (Elixir...). 0 = desactive. L'XP des metiers et des sorts n'est pas concernee.");
		root.addProperty("xp_bonus_when_hit_by_mob_percent", 20.0);

		root.addProperty("_comment_spawner_xp_percent",
				"spawner_xp_percent : % de l'XP de niveau que donne un monstre ne d'un spawner (de Minecraft ou d'un autre mod qui le declare), rarete et rang compris. 100 = meme XP que les autres, 0 = aucune XP. Contre le farm de spawners de monstres rares.");
		root.addProperty("spawner_xp_percent", 70.0);
		root.addProperty("spawner_xp_version", 2);

		root.addProperty("_comment_mob_xp_percent",
				"mob_xp_percent : % de l'XP que donnent les monstres tues (niveau, rarete, rang et spawner compris). 100 = la formule seule. 120 depuis le 29/11/2026.");
		root.addProperty("mob_xp_percent", 120.0);

		root.addProperty("_comment_player_summons",
				"Creature invoquee ou apprivoisee par un JOUEUR (maitre declare, ou liee a lui comme un Vex) : elle ne prend ni le niveau de l'endroit ni Elite/Primal. Ses stats de combat et sa vie valent player_summon_stats_percent % de celles de son maitre, son niveau est celui du maitre. La tuer ne rapporte ni XP ni butin. Les familiers d'Calnotia RPG Pets ne sont pas concernes.");
		root.addProperty("player_summon_stats_percent", 10.0);

		// --- mob_types : body() pose la rareté, les PV et les armures ; stats() les stats
		// de base ; patterns() les schémas de level-up. ---
		JsonObject mobTypes = new JsonObject();

		// Tier 0 — ambient
		body(mobTypes, "minecraft:villager", "BASIQUE", 16, 1, 1, 0, 0);
		// Tier 1 — hostiles faibles
		body(mobTypes, "minecraft:zombie", "BASIQUE", 22, 3, 0, 0, 0);
		// Each entry starts with body(). stats() and patterns() below throw IllegalStateException
		// if the entry does not exist yet, so every body() call must come before them.
		body(mobTypes, "minecraft:zombie_villager", "BASIQUE", 22, 3, 0, 0, 0);
		body(mobTypes, "minecraft:drowned", "BASIQUE", 20, 2, 0, 0, 0);
		body(mobTypes, "minecraft:bee", "BASIQUE", 10, 1.5, 0, 0, 0);
		body(mobTypes, "minecraft:slime", "BASIQUE", 14, 1.5, 0, 0, 0);
		// Tier 2 — hostiles classiques
		body(mobTypes, "minecraft:skeleton", "COMMUN", 15, 1, 3, 0, 0);
		body(mobTypes, "minecraft:spider", "COMMUN", 15, 2, 0, 0, 0);
		body(mobTypes, "minecraft:cave_spider", "COMMUN", 15, 2, 0, 0, 0);
		body(mobTypes, "minecraft:creeper", "COMMUN", 15, 0, 0, 0, 0);
		body(mobTypes, "minecraft:zombified_piglin", "COMMUN", 20, 3, 0, 0, 0);
		body(mobTypes, "minecraft:phantom", "COMMUN", 16, 2.5, 0, 0, 0);
		body(mobTypes, "minecraft:magma_cube", "COMMUN", 14, 2, 1, 0, 0);
		body(mobTypes, "minecraft:piglin", "COMMUN", 18, 3, 0, 0, 0);
		body(mobTypes, "minecraft:endermite", "COMMUN", 8, 1, 0, 0, 0);
		// Tier 3 — montés / gangs / variantes de rôle
		body(mobTypes, "minecraft:zombie_horse", "COMMUN_RARE", 26, 5, 1, 0, 0);
		body(mobTypes, "minecraft:skeleton_horse", "COMMUN_RARE", 20, 3, 1.5, 0, 0);
		body(mobTypes, "minecraft:stray", "COMMUN_RARE", 17, 1, 3, 0, 0);
		body(mobTypes, "minecraft:husk", "COMMUN_RARE", 24, 3.5, 0, 0, 0);
		body(mobTypes, "minecraft:pillager", "COMMUN_RARE", 21, 3, 2, 0, 0);
		body(mobTypes, "minecraft:vex", "COMMUN_RARE", 14, 2.5, 1.5, 0, 0);
		body(mobTypes, "minecraft:guardian", "COMMUN_RARE", 18, 1.5, 4, 0, 0);
		body(mobTypes, "aylelrpgleveling:chicken_jockey", "COMMUN_RARE", 14, 1.5, 0, 0, 0);
		// Tier 4 — hostiles statistiquement forts
		body(mobTypes, "minecraft:snow_golem", "RARE", 10, 1, 4, 0, 0);
		body(mobTypes, "minecraft:illusioner", "RARE", 18, 3, 2, 0, 0);
		body(mobTypes, "minecraft:witch", "RARE", 20, 2, 5, 0, 0);
		body(mobTypes, "minecraft:vindicator", "RARE", 23, 4, 3, 0, 0);
		body(mobTypes, "minecraft:evoker", "RARE", 19, 2, 4, 0, 0);
		body(mobTypes, "minecraft:blaze", "RARE", 15, 1, 3, 0, 0);
		body(mobTypes, "minecraft:wither_skeleton", "RARE", 24, 4, 2, 0, 0);
		body(mobTypes, "minecraft:zoglin", "RARE", 22, 5, 0, 0, 0);
		body(mobTypes, "minecraft:ghast", "RARE", 18, 0, 6, 0, 0);
		body(mobTypes, "minecraft:piglin_brute", "RARE", 23, 5, 0, 0, 0);
		body(mobTypes, "minecraft:hoglin", "RARE", 22, 4.5, 0, 0, 0);
		body(mobTypes, "minecraft:silverfish", "RARE", 8, 1.5, 0, 0, 0);
		body(mobTypes, "aylelrpgleveling:spider_jockey", "RARE", 20, 2, 2, 0, 0);
		body(mobTypes, "minecraft:iron_golem", "RARE", 110, 12, 3, 0, 0);
		body(mobTypes, "minecraft:enderman", "RARE", 25, 2, 3, 0, 0);
		body(mobTypes, "minecraft:ravager", "RARE", 30, 8, 0, 0, 0);
		body(mobTypes, "minecraft:shulker", "RARE", 20, 0, 4, 0, 0);
		body(mobTypes, "aylelrpgleveling:skeleton_horseman", "RARE", 45, 8, 6, 1, 1);
		// Tier 5 — vanilla rares + boss
		body(mobTypes, "minecraft:ender_dragon", "LEGENDAIRE", 140, 25, 25, 3, 3);
		body(mobTypes, "minecraft:wither", "LEGENDAIRE", 130, 22, 20, 3, 3);
		body(mobTypes, "minecraft:warden", "LEGENDAIRE", 150, 25, 20, 3, 3);
		body(mobTypes, "minecraft:elder_guardian", "LEGENDAIRE", 130, 15, 25, 1, 3);

		// Arguments follow the parameter order of stats(): FORCE, INTELLIGENCE, VITALITE, SAGESSE,
		// AGILITE, DEXTERITE, VITESSE, VOLONTE, CHANCE.
		stats(mobTypes, "minecraft:villager", 1, 2, 8, 2, 1, 2, 1, 1, 2);
		stats(mobTypes, "minecraft:zombie", 5, 0, 10, 0, 0, 4, 0, 0, 1);
		stats(mobTypes, "minecraft:zombie_villager", 5, 0, 10, 0, 0, 4, 0, 0, 1);
		stats(mobTypes, "minecraft:drowned", 0, 7, 8, 4, 0, 0, 0, 0, 1);
		stats(mobTypes, "minecraft:bee", 3, 1, 4, 1, 2, 2, 3, 1, 3);
		stats(mobTypes, "minecraft:slime", 3, 1, 8, 1, 0, 2, 0, 1, 4);
		stats(mobTypes, "minecraft:skeleton", 0, 0, 3, 0, 5, 12, 2, 0, 1);
		stats(mobTypes, "minecraft:spider", 5, 0, 4, 0, 7, 4, 3, 0, 0);
		stats(mobTypes, "minecraft:cave_spider", 5, 0, 4, 0, 7, 4, 3, 0, 0);
		stats(mobTypes, "minecraft:creeper", 1, 3, 7, 2, 0, 2, 0, 2, 6);
		stats(mobTypes, "minecraft:zombified_piglin", 5, 1, 6, 1, 1, 6, 1, 1, 1);
		stats(mobTypes, "minecraft:phantom", 3, 1, 5, 1, 2, 4, 3, 1, 3);
		stats(mobTypes, "minecraft:magma_cube", 5, 3, 8, 1, 0, 2, 0, 2, 2);
		stats(mobTypes, "minecraft:piglin", 5, 1, 5, 1, 1, 6, 1, 1, 2);
		stats(mobTypes, "minecraft:endermite", 3, 1, 5, 1, 2, 3, 3, 1, 4);
		stats(mobTypes, "minecraft:zombie_horse", 6, 1, 10, 1, 1, 3, 1, 1, 2);
		stats(mobTypes, "minecraft:skeleton_horse", 4, 1, 7, 1, 1, 6, 2, 1, 3);
		stats(mobTypes, "minecraft:stray", 0, 0, 4, 0, 5, 14, 2, 0, 1);
		stats(mobTypes, "minecraft:husk", 7, 0, 13, 0, 0, 5, 0, 0, 1);
		stats(mobTypes, "minecraft:pillager", 5, 1, 5, 2, 1, 8, 1, 1, 2);
		stats(mobTypes, "minecraft:vex", 5, 3, 3, 2, 2, 2, 3, 1, 5);
		stats(mobTypes, "minecraft:guardian", 2, 7, 7, 4, 0, 3, 0, 2, 1);
		stats(mobTypes, "aylelrpgleveling:chicken_jockey", 5, 1, 4, 1, 2, 6, 3, 1, 3);
		stats(mobTypes, "minecraft:snow_golem", 1, 6, 6, 5, 1, 4, 2, 1, 3);
		stats(mobTypes, "minecraft:illusioner", 1, 7, 5, 5, 1, 4, 1, 3, 2);
		stats(mobTypes, "minecraft:witch", 1, 7, 5, 9, 0, 1, 0, 3, 3);
		stats(mobTypes, "minecraft:vindicator", 9, 1, 9, 2, 1, 4, 0, 1, 2);
		stats(mobTypes, "minecraft:evoker", 1, 9, 5, 7, 0, 1, 0, 3, 3);
		stats(mobTypes, "minecraft:blaze", 1, 9, 5, 3, 1, 6, 1, 2, 1);
		stats(mobTypes, "minecraft:wither_skeleton", 7, 1, 9, 2, 1, 5, 1, 1, 2);
		stats(mobTypes, "minecraft:zoglin", 9, 1, 10, 1, 1, 3, 0, 1, 3);
		stats(mobTypes, "minecraft:ghast", 1, 9, 7, 4, 0, 3, 0, 2, 3);
		stats(mobTypes, "minecraft:piglin_brute", 10, 1, 10, 1, 1, 4, 0, 1, 1);
		stats(mobTypes, "minecraft:hoglin", 10, 1, 10, 1, 1, 3, 0, 1, 2);
		stats(mobTypes, "minecraft:silverfish", 4, 1, 7, 1, 3, 6, 1, 1, 5);
		stats(mobTypes, "aylelrpgleveling:spider_jockey", 5, 1, 7, 1, 2, 7, 2, 1, 3);
		stats(mobTypes, "minecraft:iron_golem", 10, 1, 12, 1, 0, 3, 0, 1, 1);
		stats(mobTypes, "minecraft:enderman", 6, 2, 6, 2, 3, 4, 1, 1, 4);
		stats(mobTypes, "minecraft:ravager", 9, 2, 10, 2, 0, 4, 0, 1, 1);
		stats(mobTypes, "minecraft:shulker", 2, 7, 6, 5, 0, 3, 0, 3, 3);
		stats(mobTypes, "aylelrpgleveling:skeleton_horseman", 6, 2, 6, 2, 2, 6, 2, 1, 2);
		stats(mobTypes, "minecraft:ender_dragon", 7, 5, 9, 3, 2, 4, 0, 1, 1);
		stats(mobTypes, "minecraft:wither", 11, 3, 8, 3, 1, 4, 0, 1, 1);
		stats(mobTypes, "minecraft:warden", 12, 1, 10, 2, 1, 4, 0, 1, 1);
		stats(mobTypes, "minecraft:elder_guardian", 1, 11, 10, 3, 1, 4, 0, 1, 1);

		// Schémas de level-up, deux par type ; un type sans schéma distribue suivant sa base_stats.
		patterns(mobTypes, "minecraft:villager", "Int 1 Vit 3 Cha 1", "Int 1 Vit 3 Dex 1");
		// At the default stat_points_per_level of 5, a line summing to 5, such as For 1 Vit 3 Dex
		// 1, is used unscaled; a line with any other total is rescaled by readLevelUpPatterns.
		patterns(mobTypes, "minecraft:zombie", "For 1 Vit 3 Dex 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:zombie_villager", "For 1 Vit 3 Dex 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:drowned", "Int 2 Vit 2 Sag 1", "Int 2 Vit 2 Sag 1");
		patterns(mobTypes, "minecraft:bee", "For 1 Vit 2 Agi 1 Vts 1", "For 1 Vit 1 Agi 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:slime", "For 1 Vit 3 Dex 1", "For 1 Vit 3 Dex 1");
		patterns(mobTypes, "minecraft:skeleton", "Vit 1 Agi 1 Dex 3", "Agi 1 Dex 3 Vts 1");
		patterns(mobTypes, "minecraft:spider", "For 1 Vit 1 Agi 2 Dex 1", "For 1 Vit 1 Agi 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:cave_spider", "For 1 Vit 1 Agi 2 Dex 1", "For 1 Vit 1 Agi 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:creeper", "Int 1 Vit 3 Dex 1", "Int 1 Vit 2 Sag 1 Vol 1");
		patterns(mobTypes, "minecraft:zombified_piglin", "For 2 Vit 2 Dex 1", "For 1 Vit 2 Dex 2");
		patterns(mobTypes, "minecraft:phantom", "For 1 Vit 2 Dex 1 Vts 1", "For 1 Vit 1 Agi 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:magma_cube", "For 2 Vit 2 Dex 1", "For 1 Int 1 Vit 2 Vol 1");
		patterns(mobTypes, "minecraft:piglin", "For 2 Vit 1 Dex 2", "For 1 Vit 2 Dex 2");
		patterns(mobTypes, "minecraft:endermite", "For 1 Vit 2 Dex 1 Vts 1", "For 1 Vit 1 Agi 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:zombie_horse", "For 1 Vit 3 Dex 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:skeleton_horse", "For 1 Vit 2 Dex 2", "For 1 Vit 2 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:stray", "Vit 1 Agi 1 Dex 3", "Vit 1 Agi 1 Dex 2 Vts 1");
		patterns(mobTypes, "minecraft:husk", "For 1 Vit 3 Dex 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:pillager", "For 2 Vit 1 Dex 2", "For 1 Vit 1 Sag 1 Dex 2");
		patterns(mobTypes, "minecraft:vex", "For 2 Int 1 Sag 1 Dex 1", "For 1 Int 1 Vit 1 Agi 1 Vts 1");
		patterns(mobTypes, "minecraft:guardian", "For 1 Int 2 Vit 1 Dex 1", "Int 1 Vit 2 Sag 1 Vol 1");
		patterns(mobTypes, "aylelrpgleveling:chicken_jockey", "For 2 Vit 1 Agi 1 Dex 1", "For 1 Vit 1 Dex 2 Vts 1");
		patterns(mobTypes, "minecraft:snow_golem", "Int 2 Vit 1 Sag 1 Dex 1", "Int 1 Vit 1 Sag 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:illusioner", "Int 2 Vit 1 Sag 1 Dex 1", "Int 1 Vit 1 Sag 1 Dex 1 Vol 1");
		patterns(mobTypes, "minecraft:witch", "Int 2 Vit 1 Sag 2", "Int 1 Vit 1 Sag 2 Vol 1");
		patterns(mobTypes, "minecraft:vindicator", "For 2 Vit 2 Sag 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:evoker", "Int 2 Vit 1 Sag 2", "Int 2 Vit 1 Sag 1 Vol 1");
		patterns(mobTypes, "minecraft:blaze", "Int 2 Vit 1 Sag 1 Dex 1", "Int 2 Vit 1 Dex 1 Vol 1");
		patterns(mobTypes, "minecraft:wither_skeleton", "For 2 Vit 2 Dex 1", "For 1 Vit 2 Sag 1 Dex 1");
		patterns(mobTypes, "minecraft:zoglin", "For 2 Vit 3", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:ghast", "Int 2 Vit 2 Dex 1", "Int 2 Vit 1 Sag 1 Vol 1");
		patterns(mobTypes, "minecraft:piglin_brute", "For 2 Vit 2 Dex 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:hoglin", "For 3 Vit 2", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:silverfish", "For 1 Vit 2 Dex 2", "For 1 Vit 2 Agi 1 Dex 1");
		patterns(mobTypes, "aylelrpgleveling:spider_jockey", "For 1 Vit 2 Agi 1 Dex 1", "For 1 Vit 1 Dex 2 Vts 1");
		patterns(mobTypes, "minecraft:iron_golem", "For 2 Vit 3", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:enderman", "For 1 Vit 2 Sag 1 Dex 1", "For 1 Int 1 Vit 1 Agi 1 Dex 1");
		patterns(mobTypes, "minecraft:ravager", "For 2 Vit 2 Sag 1", "For 1 Int 1 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:shulker", "Int 2 Vit 1 Sag 1 Dex 1", "For 1 Int 1 Vit 1 Sag 1 Vol 1");
		patterns(mobTypes, "aylelrpgleveling:skeleton_horseman", "For 1 Int 1 Vit 1 Agi 1 Dex 1",
				"For 1 Vit 1 Sag 1 Dex 1 Vts 1");
		patterns(mobTypes, "minecraft:ender_dragon", "For 1 Int 1 Vit 2 Agi 1", "For 1 Int 1 Vit 1 Sag 1 Dex 1");
		patterns(mobTypes, "minecraft:wither", "For 2 Vit 2 Sag 1", "For 2 Int 1 Vit 1 Dex 1");
		patterns(mobTypes, "minecraft:warden", "For 2 Vit 2 Sag 1", "For 2 Vit 2 Dex 1");
		patterns(mobTypes, "minecraft:elder_guardian", "Int 2 Vit 2 Sag 1", "Int 2 Vit 2 Dex 1");

		// Monstres sauvages d'Calnotia RPG Pets
		body(mobTypes, "aylelrpgpets:wild_snowman_guard", "COMMUN", 18, 3, 1, 0, 0);
		body(mobTypes, "aylelrpgpets:wild_snow_elf", "LEGENDAIRE", 18, 1, 4, 0, 0);
		body(mobTypes, "aylelrpgpets:wild_aurora_reindeer", "LEGENDAIRE", 30, 4, 4, 0, 0);
		stats(mobTypes, "aylelrpgpets:wild_snowman_guard", 6, 0, 10, 0, 0, 3, 1, 2, 1);
		stats(mobTypes, "aylelrpgpets:wild_snow_elf", 0, 11, 5, 8, 0, 0, 1, 4, 3);
		stats(mobTypes, "aylelrpgpets:wild_aurora_reindeer", 0, 7, 10, 5, 0, 1, 2, 7, 0);
		patterns(mobTypes, "aylelrpgpets:wild_snowman_guard", "For 1 Vit 3 Dex 1", "For 1 Vit 2 Dex 1 Vol 1");
		patterns(mobTypes, "aylelrpgpets:wild_snow_elf", "Int 2 Vit 1 Sag 1 Vol 1", "Int 2 Vit 1 Sag 1 Cha 1");
		patterns(mobTypes, "aylelrpgpets:wild_aurora_reindeer", "Int 1 Vit 2 Vol 2", "Int 2 Vit 2 Sag 1");
		// Extra fields go into the entry body() created; if the entry were missing,
		// getAsJsonObject would return null and this call would throw.
		mobTypes.getAsJsonObject("aylelrpgpets:wild_snow_elf").addProperty("magic_attacks", true);
		mobTypes.getAsJsonObject("aylelrpgpets:wild_aurora_reindeer").addProperty("magic_attacks", true);
		body(mobTypes, "aylelrpgpets:wild_frost_imp", "RARE", 22, 3, 2, 0, 0);
		stats(mobTypes, "aylelrpgpets:wild_frost_imp", 8, 0, 9, 0, 3, 4, 2, 1, 2);
		patterns(mobTypes, "aylelrpgpets:wild_frost_imp", "For 2 Vit 2 Dex 1", "For 1 Vit 2 Agi 1 Cha 1");
		body(mobTypes, "aylelrpgpets:wild_pilfering_sprite", "COMMUN_RARE", 16, 2, 1, 0, 0);
		stats(mobTypes, "aylelrpgpets:wild_pilfering_sprite", 5, 0, 6, 0, 5, 4, 4, 1, 1);
		patterns(mobTypes, "aylelrpgpets:wild_pilfering_sprite", "Agi 2 Vts 1 For 1 Vit 1", "Agi 1 Vts 2 Dex 1 Vit 1");

		// Chance d'apparaître en boss
		for (String christmas : new String[] { "aylelrpgpets:wild_snowman_guard", "aylelrpgpets:wild_snow_elf",
				"aylelrpgpets:wild_aurora_reindeer", "aylelrpgpets:wild_frost_imp",
				"aylelrpgpets:wild_pilfering_sprite" })
			mobTypes.getAsJsonObject(christmas).addProperty("boss_spawn_chance", 0.005);

		// Noyé : coups magiques
		mobTypes.getAsJsonObject("minecraft:drowned").addProperty("magic_attacks", true);
		// mob_types is complete only here, after every body(), stats() and patterns() call and the
		// extra flags above.
		root.add("mob_types", mobTypes);

		// Generic buckets for entities without a mob_types entry. They carry base_stats but no
		// level_up_patterns, so their level-up follows base_stats proportions.
		JsonObject genericProfiles = new JsonObject();
		body(genericProfiles, "generic_tiny", "BASIQUE", 12, 2, 0, 0, 0);
		body(genericProfiles, "generic_small", "COMMUN", 15, 2.5, 0, 0, 0);
		body(genericProfiles, "generic_medium", "COMMUN_RARE", 19, 3, 0.5, 0, 0);
		body(genericProfiles, "generic_large", "RARE", 22, 4, 1, 0, 0);
		// generic_elite and generic_boss repeat the values of generic_large.
		body(genericProfiles, "generic_elite", "RARE", 22, 4, 1, 0, 0);
		body(genericProfiles, "generic_boss", "RARE", 22, 4, 1, 0, 0);
		stats(genericProfiles, "generic_tiny", 5, 1, 6, 1, 1, 3, 0, 1, 2);
		stats(genericProfiles, "generic_small", 5, 1, 6, 1, 1, 4, 1, 1, 3);
		stats(genericProfiles, "generic_medium", 6, 1, 8, 1, 1, 4, 1, 1, 3);
		stats(genericProfiles, "generic_large", 7, 2, 9, 2, 1, 4, 1, 1, 2);
		stats(genericProfiles, "generic_elite", 7, 2, 9, 2, 1, 4, 1, 1, 2);
		stats(genericProfiles, "generic_boss", 7, 2, 9, 2, 1, 4, 1, 1, 2);
		root.add("generic_profiles", genericProfiles);

		// These thresholds equal the hard-coded fallbacks in getGenericProfileForHp.
		JsonObject genericThresholds = new JsonObject();
		genericThresholds.addProperty("tiny", 10.0);
		genericThresholds.addProperty("small", 20.0);
		genericThresholds.addProperty("medium", 40.0);
		genericThresholds.addProperty("large", 80.0);
		genericThresholds.addProperty("elite", 150.0);
		root.add("generic_hp_thresholds", genericThresholds);

		return root;
	}

	/** Première ligne d'une entrée de mob_types : rareté, PV, armures, pénétrations et
	 * ratio d'auto-attaque (la ligne de stats() complète l'entrée). */
	private static void body(JsonObject table, String id, String rarity, double baseHp,
							 double baseArmorPhysical, double baseArmorMagical,
							 double baseArmorPenPhysical, double baseArmorPenMagical) {
		// auto_attack_ratio_percent is always 45 here. Numbers pass through clean(), so whole
		// values are written without a decimal part.
		JsonObject mob = new JsonObject();
		mob.addProperty("rarity", rarity);
		mob.addProperty("base_hp", clean(baseHp));
		mob.addProperty("base_armor_physical", clean(baseArmorPhysical));
		mob.addProperty("base_armor_magical", clean(baseArmorMagical));
		mob.addProperty("base_armor_pen_physical", clean(baseArmorPenPhysical));
		mob.addProperty("base_armor_pen_magical", clean(baseArmorPenMagical));
		mob.addProperty("auto_attack_ratio_percent", 45);
		table.add(id, mob);
	}

	/** Schémas de level-up d'une entrée posée par body() : chaque ligne est une suite
	 * "Abr n" (abréviation de stat puis nombre de points). */
	private static void patterns(JsonObject table, String id, String... lines) {
		// patterns() needs the entry from body(); otherwise it throws while the defaults are being
		// built.
		if (!table.has(id))
			throw new IllegalStateException("patterns() sans ligne body() pour " + id);
		JsonArray array = new JsonArray();
		for (String line : lines) {
			JsonObject pattern = new JsonObject();
			// Tokens are read in pairs: a trailing unpaired token is ignored, and a repeated stat
			// keeps its last count. Example: "For 2 Vit 3" becomes {"FORCE": 2, "VITALITE": 3}.
			String[] tokens = line.trim().split("\\s+");
			// A count that is not an integer makes Integer.parseInt throw.
			for (int i = 0; i + 1 < tokens.length; i += 2)
				pattern.addProperty(statFromShortName(tokens[i]).name(),
						Integer.parseInt(tokens[i + 1]));
			array.add(pattern);
		}
		table.getAsJsonObject(id).add("level_up_patterns", array);
	}

	/** Raccourcis de tableau -> MajorStatType (Force, Intelligence, Vitalite, Sagesse, Agilite, Dexterite, Vitesse, Volonte, Chance). */
	private static MajorStatType statFromShortName(String shortName) {
		// Only these nine abbreviations are accepted; any other token throws, so a typo in a
		// default pattern stops buildDefaults.
		return switch (shortName) {
			case "For" -> MajorStatType.FORCE;
			case "Int" -> MajorStatType.INTELLIGENCE;
			case "Vit" -> MajorStatType.VITALITE;
			case "Sag" -> MajorStatType.SAGESSE;
			case "Agi" -> MajorStatType.AGILITE;
			case "Dex" -> MajorStatType.DEXTERITE;
			case "Vts" -> MajorStatType.VITESSE;
			case "Vol" -> MajorStatType.VOLONTE;
			case "Cha" -> MajorStatType.CHANCE;
			default -> throw new IllegalStateException("Stat inconnue dans un sch\u00e9ma : " + shortName);
		};
	}

	/** Une entrée de boss_settings complète (le bar et ses calques compris). */
	private static JsonObject bossSetting(boolean alwaysBoss, String structure, String structureMode,
			boolean blockPlayerSummon, double respawnMinutes, double barRadius,
			String background, String frame, String text, String fill, String fillDark, String ghost,
			JsonObject... headLayers) {
		JsonObject boss = new JsonObject();
		boss.addProperty("always_boss", alwaysBoss);
		boss.addProperty("structure", structure);
		boss.addProperty("structure_mode", structureMode);
		boss.addProperty("block_player_summon", blockPlayerSummon);
		// protect_blocks is written with the same value as blockPlayerSummon; there is no separate
		// parameter for it.
		boss.addProperty("protect_blocks", blockPlayerSummon);
		boss.addProperty("respawn_minutes", respawnMinutes);

		JsonObject bar = new JsonObject();
		bar.addProperty("radius", barRadius);
		bar.addProperty("background", background);
		bar.addProperty("frame", frame);
		bar.addProperty("text", text);
		bar.addProperty("fill", fill);
		bar.addProperty("fill_dark", fillDark);
		bar.addProperty("ghost", ghost);
		// Layers are added in argument order, and loadBossSettings keeps that order.
		JsonArray head = new JsonArray();
		for (JsonObject layer : headLayers) head.add(layer);
		bar.add("head", head);
		boss.add("bar", bar);
		return boss;
	}

	private static JsonObject headLayer(String texture, int u, int v, int w, int h, int texW, int texH,
			double x, double y, double dw, double dh) {
		// x, y, dw and dh go through clean(), so 5.0 / 12.0 stays a fraction while 0 and 1 are
		// written as integers.
		JsonObject layer = new JsonObject();
		layer.addProperty("texture", texture);
		layer.addProperty("u", u);
		layer.addProperty("v", v);
		layer.addProperty("w", w);
		layer.addProperty("h", h);
		layer.addProperty("tex_w", texW);
		layer.addProperty("tex_h", texH);
		layer.addProperty("x", clean(x));
		layer.addProperty("y", clean(y));
		layer.addProperty("dw", clean(dw));
		layer.addProperty("dh", clean(dh));
		return layer;
	}

	/** Deuxième ligne d'une entrée de mob_types : les neuf majeures d'un seul tenant, dans l'ordre MajorStatType. */
	private static void stats(JsonObject table, String id, double force, double intelligence,
							  double vitalite, double sagesse, double agilite, double dexterite,
							  double vitesse, double volonte, double chance) {
		// Same requirement as patterns(): the entry must already exist from body().
		if (!table.has(id))
			throw new IllegalStateException("stats() sans ligne body() pour " + id);
		JsonObject s = new JsonObject();
		s.addProperty(MajorStatType.FORCE.name(), clean(force));
		s.addProperty(MajorStatType.INTELLIGENCE.name(), clean(intelligence));
		s.addProperty(MajorStatType.VITALITE.name(), clean(vitalite));
		s.addProperty(MajorStatType.SAGESSE.name(), clean(sagesse));
		s.addProperty(MajorStatType.AGILITE.name(), clean(agilite));
		s.addProperty(MajorStatType.DEXTERITE.name(), clean(dexterite));
		s.addProperty(MajorStatType.VITESSE.name(), clean(vitesse));
		s.addProperty(MajorStatType.VOLONTE.name(), clean(volonte));
		s.addProperty(MajorStatType.CHANCE.name(), clean(chance));
		table.getAsJsonObject(id).add("base_stats", s);
	}

	/** Repasse en entier toute valeur qui l'était, sans toucher aux fractions. */
	private static Number clean(double value) {
		// Example: 22.0 is written as 22 and 1.5 as 1.5. The int cast requires whole values within
		// int range.
		return value == Math.rint(value) ? (Number) Integer.valueOf((int) value) : Double.valueOf(value);
	}

	/**
	 * Builds the {start_level, blocks_per_level} object that loadLevelRules parses.
	 */
	private static JsonObject levelRule(int startLevel, int blocksPerLevel) {
		JsonObject rule = new JsonObject();
		rule.addProperty("start_level", startLevel);
		rule.addProperty("blocks_per_level", blocksPerLevel);
		return rule;
	}

	// --- Helpers ---

	private static double getProfileDouble(String entityId, double vanillaHp, String key) {
		try {
			JsonObject mobConfig = resolveProfile(entityId, vanillaHp);
			// A missing profile or key gives 0, not a fallback chosen by the caller.
			if (mobConfig == null) return 0;
			return getDouble(mobConfig, key, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static JsonObject getMobTypeConfig(String entityId) {
		try {
			// A missing mob_types section or id gives null; a value that is not an object makes
			// getAsJsonObject throw, and the catch returns null.
			if (!cachedRoot.has("mob_types")) return null;
			JsonObject mobTypes = cachedRoot.getAsJsonObject("mob_types");
			if (!mobTypes.has(entityId)) return null;
			return mobTypes.getAsJsonObject(entityId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Selects the profile a mob inherits stats from: its own mob_types entry, or (for unknown mobs) a generic size bucket based on vanilla max HP. */
	private static JsonObject resolveProfile(String entityId, double vanillaHp) {
		// An explicit entry always wins over the HP-based bucket.
		JsonObject config = getMobTypeConfig(entityId);
		if (config != null) return config;
		return getGenericProfileForHp(vanillaHp);
	}

	/** Folds unknown mobs into the size bucket matching their vanilla max HP. */
	private static JsonObject getGenericProfileForHp(double vanillaHp) {
		try {
			// Thresholds fall back one by one, so a partial generic_hp_thresholds section keeps
			// the defaults for the keys it lacks.
			double tiny = 10.0, small = 20.0, medium = 40.0, large = 80.0, elite = 150.0;
			if (cachedRoot.has("generic_hp_thresholds")) {
				JsonObject t = cachedRoot.getAsJsonObject("generic_hp_thresholds");
				tiny = getDouble(t, "tiny", tiny);
				small = getDouble(t, "small", small);
				medium = getDouble(t, "medium", medium);
				large = getDouble(t, "large", large);
				elite = getDouble(t, "elite", elite);
			}
			// Without generic_profiles an unknown entity gets no profile, and each caller applies
			// its own fallback.
			if (!cachedRoot.has("generic_profiles")) return null;
			JsonObject profiles = cachedRoot.getAsJsonObject("generic_profiles");
			// Comparisons are strict, so a value equal to a threshold goes to the next bucket.
			// With the defaults, 10 HP gives generic_small, 30 gives generic_medium, and 150 gives
			// generic_boss.
			String key = vanillaHp < tiny
					? "generic_tiny"
					: vanillaHp < small ? "generic_small" :
					vanillaHp < medium ? "generic_medium" :
							vanillaHp < large ? "generic_large" :
									vanillaHp < elite ? "generic_elite" : "generic_boss";
			// A bucket key absent from the section gives null, not a neighbouring bucket.
			return profiles.has(key) ? profiles.getAsJsonObject(key) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Plain mutable holder with public fields for a distance range and a level range; nothing
	 * checks their order.
	 */
	public static class DistanceZone {
		public double distanceMin;
		public double distanceMax;
		public int levelMin;
		public int levelMax;
	}

	/**
	 * Plain mutable holder for a level range, with no checks on its bounds.
	 */
	public static class DimensionLevelRange {
		public int levelMin;
		public int levelMax;
	}

	/**
	 * A stat_scaling_per_level value that is not an object makes the read throw, and the catch
	 * returns the fallback.
	 */
	private static double getScalingDouble(String key, double fallback) {
		try {
			if (!cachedRoot.has("stat_scaling_per_level")) return fallback;
			return getDouble(cachedRoot.getAsJsonObject("stat_scaling_per_level"), key, fallback);
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	/**
	 * Same shape as getEliteInt, but it keeps the raw double.
	 */
	private static double getEliteDouble(String key, double fallback) {
		try {
			if (!cachedRoot.has("elite_settings")) return fallback;
			return getDouble(cachedRoot.getAsJsonObject("elite_settings"), key, fallback);
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	/**
	 * Reads base_xp_reward for getXpReward through getInt.
	 */
	private static int getEliteInt(String key, int fallback) {
		try {
			if (!cachedRoot.has("elite_settings")) return fallback;
			return getInt(cachedRoot.getAsJsonObject("elite_settings"), key, fallback);
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	private static double getDouble(JsonObject obj, String key, double fallback) {
		// Only a missing or non-primitive value gives the fallback; a primitive that is not
		// numeric, such as a word string, throws and the exception reaches the caller.
		if (obj.has(key) && obj.get(key).isJsonPrimitive()) return obj.get(key).getAsDouble();
		return fallback;
	}

	private static int getInt(JsonObject obj, String key, int fallback) {
		// Same rules as getDouble; a non-numeric primitive throws to the caller.
		if (obj.has(key) && obj.get(key).isJsonPrimitive()) return obj.get(key).getAsInt();
		return fallback;
	}

	private static String getString(JsonObject obj, String key, String fallback) {
		// Any primitive, number or boolean included, is returned in its string form.
		if (obj.has(key) && obj.get(key).isJsonPrimitive()) return obj.get(key).getAsString();
		return fallback;
	}
}

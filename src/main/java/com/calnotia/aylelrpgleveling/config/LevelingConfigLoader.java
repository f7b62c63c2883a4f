/*
 * Loads the leveling settings from one JSON file, upgrades a few stale values, and serves them
 * through static getters. createOrMergeDefaultConfig reads the file and runs two one-time
 * migrations, each guarded by a version marker stored in the file. It then adds any keys missing
 * from the built-in defaults, writes the file back only when something changed, and keeps the
 * resulting tree in cachedRoot. Every getter reads only that cached tree and returns a built-in
 * fallback when a key is missing or has the wrong type. Until createOrMergeDefaultConfig has run,
 * the cache is an empty object, so every getter returns its fallback.
 */
package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;

public class LevelingConfigLoader {

    /**
     * File name handed to JsonConfigManager for reading, resolving the path and writing, so all
     * three calls point at the same file.
     */
    private static final String FILE = "leveling_config.json";
    /**
     * Starts empty, so getters called before loading return their fallbacks.
     * createOrMergeDefaultConfig replaces the whole reference rather than editing it in place:
     * with the file's tree on success, or a fresh defaults tree on failure.
     */
    private static JsonObject cachedRoot = new JsonObject();

    /**
     * Reads, migrates, fills gaps and caches the settings. It is the only method here that reads
     * or writes the file, and it must run before the getters can return file values.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();

            // The migrations below inspect this tree before the defaults fill its gaps, so they
            // only ever see values that were in the file.
            JsonObject existing = JsonConfigManager.readJson(FILE);

            // ── Migration ciblée, PAS un écrasement ───────────────────────────
            // Une ancienne valeur par défaut est corrigée. Une valeur qui
            // diffère est retenue comme choix du serveur. La migration ne se
            // déclenche qu'une fois : le numéro enregistré dans le fichier
            // empêche de la rejouer sur un réglage fait exprès.
            boolean migrated = upgradeDimensionRequirements(existing);
            // The non-short-circuit |= makes upgradeXpBase run even when the dimension migration
            // already returned true; with || it would be skipped and its marker never written.
            migrated |= upgradeXpBase(existing);

            // Seules les clés absentes sont ajoutées.
            boolean updated = JsonConfigManager.mergeMissingFields(existing, defaults);

            // The existence check forces the file onto disk even if neither flag is set. Otherwise
            // the write happens only when a migration ran or a default key was added, so an
            // unchanged file is never rewritten.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || migrated || updated) {
                JsonConfigManager.writeJson(FILE, existing);
            }

            // Assigned only after every step above succeeded, so getters never see a
            // half-processed tree from this call.
            cachedRoot = existing;

        } catch (Exception e) {
            e.printStackTrace();
            // The defaults are kept in memory only. Nothing is written, the file on disk is left
            // as it was, and neither migration is reflected in the cache.
            cachedRoot = buildDefaults();
        }
    }

    // ── Migration : restriction de la Nether et de l'End ──────────────────

    private static boolean upgradeDimensionRequirements(JsonObject existing) {
        // Any value under the marker key, even 0, counts as already migrated. That keeps a value
        // the server set on purpose from being rewritten on a later load.
        if (existing.has("dimension_requirements_version")) {
            return false;
        }

        boolean changed = false;

        // A missing or non-object section skips the replacements, but the marker is still added
        // below, so this check happens only once.
        if (existing.has("dimension_level_requirements")
                && existing.get("dimension_level_requirements").isJsonObject()) {
            JsonObject levels = existing.getAsJsonObject("dimension_level_requirements");
            // Only the exact old values move: Nether 70 becomes 100 and End 120 becomes 200. A
            // value of 80 or 150 is treated as a server choice and left alone.
            changed |= replaceIfEquals(levels, "minecraft:the_nether", 70, 100);
            changed |= replaceIfEquals(levels, "minecraft:the_end", 120, 200);
        }

        // The marker is added even when nothing was replaced. Returning true lets the caller write
        // the file, so the marker persists.
        existing.addProperty("dimension_requirements_version", 1);
        return true;
    }

    // ── Migration : xp_base ───────────────────────────────────────────────

    private static boolean upgradeXpBase(JsonObject existing) {
        // Le numéro de migration enregistré dans le fichier.
        int version = 0;
        // A marker that is missing or cannot be read as an int leaves version at 0, so the full
        // upgrade path runs.
        try {
            if (existing.has("xp_base_version")) {
                version = existing.get("xp_base_version").getAsInt();
            }
        } catch (Exception ignored) {}

        // A marker of 2 or more ends the migration, whatever xp_base now holds.
        if (version >= 2) {
            return false; // migré : on ne touche plus à la valeur
        }

        // Chaque étape ne remplace qu'une ancienne valeur par défaut. Sauter
        // de la v0 à la v2 laisse donc les deux remplacer 150 et 180 : sans
        // cela un vieux fichier resterait bloqué à 180.
        if (version < 1) {
            // Trace: from v0 with 150, this step gives 180 and the next gives 240. From v1 with
            // 180, only the next step applies and gives 240. From v1 with 150, the value stays at
            // 150 because this step is skipped.
            replaceIfEquals(existing, "xp_base", 150, 180);
        }
        // Runs for both v0 and v1 files. A value that is neither old default, such as 200, is
        // kept, and the marker still moves to 2.
        replaceIfEquals(existing, "xp_base", 180, 240);
        // Written unconditionally, so the migration returns true exactly once per file and then
        // stops at the check above.
        existing.addProperty("xp_base_version", 2);
        return true;
    }

    /**
     * Sets key to newValue only when it currently reads as oldValue. Returns whether it replaced
     * anything. A missing key or a value that cannot be read as an int counts as no match and
     * returns false.
     */
    private static boolean replaceIfEquals(JsonObject obj, String key, int oldValue, int newValue) {
        try {
            // getAsInt throws on a non-numeric value or a nested object; the catch below turns
            // that into false rather than aborting the whole migration.
            if (!obj.has(key) || obj.get(key).getAsInt() != oldValue) {
                return false;
            }
            obj.addProperty(key, newValue);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a new tree on every call, so the merge source and the failure fallback in
     * createOrMergeDefaultConfig never share objects. The _comment_ keys are plain string entries,
     * so they are merged into the file like any other missing key.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();

        root.addProperty("_comment_level",
                "max_level : niveau maximum atteignable. Mettez 0 pour illimité.");
        root.addProperty("max_level", 0);

        root.addProperty("_comment_points",
                "stat_points_per_level : nombre de points de stats gagnés à chaque niveau.");
        root.addProperty("stat_points_per_level", 3);

        root.addProperty("_comment_curve",
                "xp_curve_type : flat, exponential ou custom.");
        root.addProperty("xp_curve_type", "exponential");

        root.addProperty("_comment_flat",
                "xp_flat_per_level : XP requise par niveau si xp_curve_type = flat.");
        root.addProperty("xp_flat_per_level", 100);

        root.addProperty("_comment_exponential",
                "xp_base et xp_exponent : utilisés si xp_curve_type = exponential. "
              + "Formule : xp_required = xp_base * (level ^ xp_exponent). "
              + "150 depuis le 12/11/2026 (+50 % : les joueurs montaient trop vite), "
              + "180 depuis le 18/11/2026 (+20 %), 240 depuis le 23/11/2026 (+33 %). "
              + "La meme courbe sert aux joueurs ET aux familiers de Pets.");
        // Matches both the target of upgradeXpBase and the fallback in getXpBase. Changing one
        // without the others would leave migrated files and fresh files on different values.
        root.addProperty("xp_base", 240);
        root.addProperty("xp_exponent", 1.5);

        root.addProperty("_comment_custom",
                "xp_custom_thresholds : utilisé si xp_curve_type = custom.");
        // Default custom curve with five thresholds. The getter's own fallback is the single value
        // 100, not this list.
        JsonArray customThresholds = new JsonArray();
        customThresholds.add(100); customThresholds.add(250); customThresholds.add(500);
        customThresholds.add(900); customThresholds.add(1400);
        root.add("xp_custom_thresholds", customThresholds);

        root.addProperty("_comment_levels_per_tier",
                "levels_per_tier : niveaux débloqués par palier de carte de classe. "
                        + "Palier +1 = niveaux 1 à levels_per_tier, +2 = jusqu'à 2x, etc.");
        root.addProperty("levels_per_tier", 50);

        root.addProperty("_comment_max_health_cap",
                "max_health_cap : plafond de l'attribut MAX_HEALTH (vanilla = 1024). "
                        + "Appliqué au démarrage sur tous les joueurs ET tous les mobs. "
                        + "⚠ Doit être IDENTIQUE côté client et côté serveur : l'attribut "
                        + "est syncable, un client avec un plafond plus bas ré-écrêterait "
                        + "la valeur reçue et afficherait des HP faux.");
        // Stored as a double; getMaxHealthCap reads it with getAsDouble.
        root.addProperty("max_health_cap", 100000.0);

        // ── Stats de base du joueur (avant tout point de stat investi) ──
        // Remplacent la base vanilla.
        root.addProperty("_comment_base_stats",
                "Stats de base du joueur sans aucun point investi. base_hp remplace le vanilla "
                        + "(20 HP par défaut). base_mana et base_endurance s'ajoutent aux bonus des stats majeures.");
        // Nested object read key by key through getBaseStatInt. A missing inner key falls back on
        // its own, without affecting the others.
        JsonObject baseStats = new JsonObject();
        baseStats.addProperty("base_hp", 15);
        baseStats.addProperty("base_mana", 15);
        baseStats.addProperty("base_endurance", 30);
        baseStats.addProperty("initial_stat_points", 3);
        root.add("base_player_stats", baseStats);

        // ── Ressources de base d'un familier ──
        // Un pourcentage des stats de base du joueur : un seul réglage, pas trois.
        root.addProperty("_comment_pet_base_resources",
                "pet_base_resources_percent : ressources de base d'un familier, en pourcentage "
                        + "de celles du joueur (base_player_stats). 50 = un familier démarre avec "
                        + "la moitié des PV, du mana et de l'endurance d'un joueur sans aucun point "
                        + "investi. ⚠ Un pourcentage et non trois nombres : modifier base_hp, "
                        + "base_mana ou base_endurance ci-dessus suffit, les familiers suivent sans "
                        + "qu'aucune valeur ne soit à retoucher ailleurs.");
        // A percentage, not a fraction: 50.0 halves each base resource in the getPetBase methods.
        root.addProperty("pet_base_resources_percent", 50.0);

        // ── Parchemins de départ ─────────────────────────────────────────────
        root.addProperty("_comment_starter_scrolls",
                "starter_class_change_scrolls : nombre de Parchemins de changement de classe "
                        + "donnés au tout premier login, avec la carte Aventurier. Équiper "
                        + "l'Aventurier consomme la gratuité du premier équipement ; ces "
                        + "parchemins rendent au joueur son vrai premier choix de classe. "
                        + "Mettez 0 pour n'en donner aucun.");
        root.addProperty("starter_class_change_scrolls", 1);

        // ── Kit de départ ────────────────────────────────────────────────────
        root.addProperty("_comment_starter_kit",
                "starter_kit_enabled : donne au tout premier login une épée en "
                        + "bois, un arc et un bâton de mage, tous en rareté BASIQUE, "
                        + "plus des flèches. Les trois armes sont données quelle que "
                        + "soit la classe : au premier login le joueur n'en a pas "
                        + "encore, il reçoit justement le parchemin pour la choisir. "
                        + "Mettez false pour désactiver le kit entièrement. "
                        + "starter_kit_arrows : nombre de flèches vanilla. 0 pour aucune.");
        root.addProperty("starter_kit_enabled", true);
        root.addProperty("starter_kit_arrows", 64);

        // ── Panthéon des Héros ──
        // Taille d'une page du classement. Le classement n'est jamais tronqué :
        // tous les joueurs sont toujours classés, seul l'affichage se découpe.
        root.addProperty("_comment_ranking_page_size",
                "ranking_page_size : nombre d'entrées affichées par page dans le Panthéon "
                        + "des Héros. Le classement n'est JAMAIS tronqué — tous les joueurs "
                        + "sont classés, seul l'affichage se découpe. Mettez 0 pour tout "
                        + "afficher sur une seule page.");
        root.addProperty("ranking_page_size", 100);

        // ── Maître des classes : anti-farm des Classes meurtrières ──
        // Un même tueur ne compte qu'une fois par cible et par fenêtre de
        // temps, contre deux amis qui s'entretuent en boucle.
        root.addProperty("_comment_class_kill_same_victim_cooldown_seconds",
                "class_kill_same_victim_cooldown_seconds : Classes meurtrieres du "
                        + "Maitre des classes. Un meme joueur tue par le meme tueur ne "
                        + "compte qu'une fois pendant ce delai, en secondes (contre deux "
                        + "amis qui s'entretuent en boucle). Mettez 0 pour tout compter.");
        root.addProperty("class_kill_same_victim_cooldown_seconds", 600);

        // ── Entrée dans les dimensions ──
        root.addProperty("_comment_dimension_level_requirements",
                "dimension_level_requirements : niveau minimum pour ENTRER dans une "
                        + "dimension (portail, commande, PNJ de teleportation...). Identifiant "
                        + "de dimension -> niveau. Une dimension absente ou a 0 est libre. "
                        + "Sortir d'une dimension est toujours permis. Les joueurs en creatif "
                        + "ou spectateur passent toujours. Ajoutez les dimensions d'autres "
                        + "mods de la meme facon.");
        JsonObject dimensionLevels = new JsonObject();
        // These two values are the targets of upgradeDimensionRequirements, so fresh and migrated
        // files agree.
        dimensionLevels.addProperty("minecraft:the_nether", 100);
        dimensionLevels.addProperty("minecraft:the_end", 200);
        root.add("dimension_level_requirements", dimensionLevels);

        // ── Maître des classes : perte d'XP à la mort ──
        root.addProperty("_comment_class_xp_loss_on_death_percent",
                "class_xp_loss_on_death_percent : a la mort, le joueur perd ce pourcentage "
                        + "de l'XP necessaire pour passer son niveau en cours (100 requis et "
                        + "5 % = 5 XP perdus). Jamais sous 0, jamais de perte de niveau. Une "
                        + "Ame de vie equipee (Drops) protege. Mettez 0 pour desactiver.");
        root.addProperty("class_xp_loss_on_death_percent", 5.0);

        // ── Mini-carte Xaero : cacher joueurs et monstres ──
        root.addProperty("_comment_xaero_fair_play_on_login",
                "xaero_fair_play_on_login : a la connexion, envoie le code fair-play de "
                        + "Xaero's Minimap. Les joueurs qui ont Xaero ne voient plus les autres "
                        + "joueurs ni les monstres sur la mini-carte, et perdent le mode grotte. "
                        + "La carte du terrain reste. Mettez false pour desactiver.");
        root.addProperty("xaero_fair_play_on_login", false);

        // ── Classes furtives : visibilité pour les admins ──
        root.addProperty("_comment_faceless_admin_permission_level",
                "faceless_admin_permission_level : niveau de permission (op) a partir duquel "
                        + "un joueur voit quand meme les Voleurs et les Assassins (trait Sans "
                        + "visage) : liste Tab, pseudo, connexions, morts. 2 = operateur "
                        + "standard. Mettez 5 pour que personne ne les voie.");
        root.addProperty("faceless_admin_permission_level", 2);

        // ── Classes furtives : invitation en groupe par le grimoire ──
        root.addProperty("_comment_faceless_party_invite_range_blocks",
                "faceless_party_invite_range_blocks : distance en blocs a laquelle un "
                        + "Voleur ou un Assassin (Sans visage) peut etre invite dans un "
                        + "groupe, depuis les Joueurs proches du grimoire. Plus loin, il "
                        + "est introuvable. Le grimoire liste les joueurs a 16 blocs.");
        root.addProperty("faceless_party_invite_range_blocks", 16);

        // ── XP des monstres : plafond de niveaux au-dessus du joueur ──
        root.addProperty("_comment_mob_xp_level_cap_above_player",
                "mob_xp_level_cap_above_player : l'XP d'un monstre est comptee comme "
                        + "s'il avait au plus ce nombre de niveaux de plus que le joueur "
                        + "(en groupe : le membre le plus haut present). Un monstre a +12 "
                        + "donne la meme XP qu'un monstre a +5. Mettez -1 pour desactiver.");
        // The getter passes this through without clamping, so -1 reaches callers unchanged.
        root.addProperty("mob_xp_level_cap_above_player", 5);

        return root;
    }

    /**
     * Like each scalar getter below, it returns the same fallback as buildDefaults when the key is
     * missing, and also when the value has the wrong type (the getAs call throws and the catch
     * returns the fallback).
     */
    public static int getMaxLevel() {
        try {
            if (!cachedRoot.has("max_level")) return 0;
            return cachedRoot.get("max_level").getAsInt();
        } catch (Exception e) { return 0; }
    }

    /**
     * The value is not clamped, so a negative number in the file reaches callers as is.
     */
    public static int getStatPointsPerLevel() {
        try {
            if (!cachedRoot.has("stat_points_per_level")) return 3;
            return cachedRoot.get("stat_points_per_level").getAsInt();
        } catch (Exception e) { return 3; }
    }

    /**
     * Returned as written in the file; the string is not checked against the three names listed in
     * its comment key.
     */
    public static String getXpCurveType() {
        try {
            if (!cachedRoot.has("xp_curve_type")) return "exponential";
            return cachedRoot.get("xp_curve_type").getAsString();
        } catch (Exception e) { return "exponential"; }
    }

    public static int getXpFlatPerLevel() {
        try {
            if (!cachedRoot.has("xp_flat_per_level")) return 100;
            return cachedRoot.get("xp_flat_per_level").getAsInt();
        } catch (Exception e) { return 100; }
    }

    /**
     * With the defaults 240 and 1.5, the formula stored in _comment_exponential gives 240 × 4^1.5
     * = 240 × 8 = 1920 at level 4.
     */
    public static double getXpBase() {
        try {
            if (!cachedRoot.has("xp_base")) return 240.0;
            return cachedRoot.get("xp_base").getAsDouble();
        } catch (Exception e) { return 240.0; }
    }

    public static double getXpExponent() {
        try {
            if (!cachedRoot.has("xp_exponent")) return 1.5;
            return cachedRoot.get("xp_exponent").getAsDouble();
        } catch (Exception e) { return 1.5; }
    }

    /**
     * Builds a new array on each call, so callers may modify it. An empty JSON array returns a
     * zero-length int[].
     */
    public static int[] getXpCustomThresholds() {
        try {
            if (!cachedRoot.has("xp_custom_thresholds")) return new int[]{100};
            // getAsJsonArray throws when the value is not an array, and a non-numeric element
            // throws inside the loop. Either way the whole result falls back to {100}, never a
            // partial list.
            JsonArray array = cachedRoot.getAsJsonArray("xp_custom_thresholds");
            int[] result = new int[array.size()];
            for (int i = 0; i < array.size(); i++) result[i] = array.get(i).getAsInt();
            return result;
        } catch (Exception e) { e.printStackTrace(); return new int[]{100}; }
    }

    /** Niveaux débloqués par palier de carte de classe. */
    public static int getLevelsPerTier() {
        try {
            if (!cachedRoot.has("levels_per_tier")) return 50;
            return cachedRoot.get("levels_per_tier").getAsInt();
        } catch (Exception e) { return 50; }
    }

    /** Classement des joueurs : nombre d'entrées par page (0 = tout sur une page). */
    public static int getRankingPageSize() {
        try {
            if (!cachedRoot.has("ranking_page_size")) return 100;
            return cachedRoot.get("ranking_page_size").getAsInt();
        } catch (Exception e) { return 100; }
    }

    /** Anti-farm des Classes meurtrieres : fenetre, en secondes. */
    public static int getClassKillSameVictimCooldownSeconds() {
        // Negative values are raised to 0, which by the config's own description counts every
        // kill.
        try {
            if (!cachedRoot.has("class_kill_same_victim_cooldown_seconds")) return 600;
            return Math.max(0, cachedRoot.get("class_kill_same_victim_cooldown_seconds").getAsInt());
        } catch (Exception e) { return 600; }
    }

    public static int getFacelessAdminPermissionLevel() {
        try {
            // Returned raw; no range check is applied to the permission level.
            if (!cachedRoot.has("faceless_admin_permission_level")) return 2;
            return cachedRoot.get("faceless_admin_permission_level").getAsInt();
        } catch (Exception e) { return 2; }
    }

    /** Distance maximale d'invitation d'un Voleur/Assassin depuis le grimoire. */
    public static double getFacelessPartyInviteRangeBlocks() {
        try {
            if (!cachedRoot.has("faceless_party_invite_range_blocks")) return 16.0D;
            // Negative distances become 0.0; fractional block distances are kept because the value
            // is read as a double.
            return Math.max(0.0D, cachedRoot.get("faceless_party_invite_range_blocks").getAsDouble());
        } catch (Exception e) { return 16.0D; }
    }

    public static boolean isXaeroFairPlayOnLogin() {
        try {
            if (!cachedRoot.has("xaero_fair_play_on_login")) return false;
            return cachedRoot.get("xaero_fair_play_on_login").getAsBoolean();
        } catch (Exception e) { return false; }
    }

    /** Plafond d'XP des monstres (-1 = désactivé). */
    public static int getMobXpLevelCapAbovePlayer() {
        try {
            if (!cachedRoot.has("mob_xp_level_cap_above_player")) return 5;
            // Returned without clamping, so both -1 and large values pass straight through.
            return cachedRoot.get("mob_xp_level_cap_above_player").getAsInt();
        } catch (Exception e) { return 5; }
    }

    /** Pourcentage de l'XP requise pour le niveau en cours perdu a la mort (0 = desactive). */
    public static double getClassXpLossOnDeathPercent() {
        try {
            if (!cachedRoot.has("class_xp_loss_on_death_percent")) return 5.0D;
            // Clamped to 0..100: 150 becomes 100 and -3 becomes 0, so the loss can never exceed
            // the XP requirement it is a share of.
            return Math.max(0.0D, Math.min(100.0D, cachedRoot.get("class_xp_loss_on_death_percent").getAsDouble()));
        } catch (Exception e) { return 5.0D; }
    }

    /**
     * Vrai si la dimension figure dans dimension_level_requirements, même à 0.
     *
     * <p>Faux si la dimension est absente du fichier ou si l'identifiant est null.</p>
     */
    public static boolean hasRequiredLevelForDimension(String dimensionId) {
        // Unlike getRequiredLevelForDimension, this separates a dimension listed at 0 from an
        // unlisted one. A section that is not an object makes getAsJsonObject throw, which yields
        // false.
        try {
            return dimensionId != null
                    && cachedRoot.has("dimension_level_requirements")
                    && cachedRoot.getAsJsonObject("dimension_level_requirements").has(dimensionId);
        } catch (Exception e) {
            return false;
        }
    }

    /** Niveau minimum pour entrer dans une dimension, 0 si non restreinte */
    public static int getRequiredLevelForDimension(String dimensionId) {
        try {
            // Absent section, absent dimension and null id all return 0, as does a negative entry
            // through the max below; for example -5 gives 0, while a Nether entry of 100 gives
            // 100.
            if (dimensionId == null || !cachedRoot.has("dimension_level_requirements")) return 0;
            JsonObject levels = cachedRoot.getAsJsonObject("dimension_level_requirements");
            if (!levels.has(dimensionId)) return 0;
            return Math.max(0, levels.get(dimensionId).getAsInt());
        } catch (Exception e) { return 0; }
    }

    /**
     * Read as a double, so a fractional cap in the file is kept.
     */
    public static double getMaxHealthCap() {
        try {
            if (!cachedRoot.has("max_health_cap")) return 100000.0;
            return cachedRoot.get("max_health_cap").getAsDouble();
        } catch (Exception e) { return 100000.0; }
    }

    /** HP max d'un joueur sans aucun point de stat investi. */
    public static int getBaseHp()          { return getBaseStatInt("base_hp", 15); }
    /** Mana max d'un joueur sans point de stat investi. */
    public static int getBaseMana()        { return getBaseStatInt("base_mana", 15); }
    /** Endurance max d'un joueur sans point de stat investi. */
    public static int getBaseEndurance()   { return getBaseStatInt("base_endurance", 30); }
    /** Points de stat donnés au tout premier login. */
    public static int getInitialStatPoints() { return getBaseStatInt("initial_stat_points", 3); }

    /** Part des ressources de base du joueur dont dispose un familier, en %. */
    public static double getPetBaseResourcesPercent() {
        try {
            if (!cachedRoot.has("pet_base_resources_percent")) return 50.0D;
            return cachedRoot.get("pet_base_resources_percent").getAsDouble();
        } catch (Exception e) {
            return 50.0D;
        }
    }

    /**
     * Rounded with Math.round: with defaults, 15 × 50 / 100 = 7.5, which gives 8 HP. The percent
     * is not clamped, so 200 would give 30.
     */
    public static int getPetBaseHp() {
        return (int) Math.round(getBaseHp() * getPetBaseResourcesPercent() / 100.0D);
    }

    /**
     * Same rounding: with defaults, 15 × 50 / 100 = 7.5, which gives 8 mana.
     */
    public static int getPetBaseMana() {
        return (int) Math.round(getBaseMana() * getPetBaseResourcesPercent() / 100.0D);
    }

    /**
     * With defaults, 30 × 50 / 100 = 15 endurance, with no rounding needed.
     */
    public static int getPetBaseEndurance() {
        return (int) Math.round(getBaseEndurance() * getPetBaseResourcesPercent() / 100.0D);
    }

    /** Nombre de Parchemins de changement de classe donnés au tout premier login. */
    public static int getStarterClassChangeScrolls() {
        try {
            if (!cachedRoot.has("starter_class_change_scrolls")) return 1;
            // Not clamped, so a negative count in the file is returned as is.
            return cachedRoot.get("starter_class_change_scrolls").getAsInt();
        } catch (Exception e) {
            return 1;
        }
    }

    /** Le kit de départ est-il donné au tout premier login ? */
    public static boolean isStarterKitEnabled() {
        try {
            if (!cachedRoot.has("starter_kit_enabled")) return true;
            return cachedRoot.get("starter_kit_enabled").getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    /** Nombre de flèches du kit de départ, 0 pour aucune */
    public static int getStarterKitArrows() {
        try {
            if (!cachedRoot.has("starter_kit_arrows")) return 64;
            // Negative counts become 0, which means no arrows.
            return Math.max(0, cachedRoot.get("starter_kit_arrows").getAsInt());
        } catch (Exception e) {
            return 64;
        }
    }

    /**
     * Looks up key inside the nested base_player_stats object. A missing section or missing inner
     * key returns fallback silently. A wrong type (a non-object section or non-numeric value)
     * throws, prints its stack trace and also returns fallback.
     */
    private static int getBaseStatInt(String key, int fallback) {
        try {
            if (!cachedRoot.has("base_player_stats")) return fallback;
            JsonObject base = cachedRoot.getAsJsonObject("base_player_stats");
            if (!base.has(key)) return fallback;
            return base.get(key).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
            return fallback;
        }
    }
}

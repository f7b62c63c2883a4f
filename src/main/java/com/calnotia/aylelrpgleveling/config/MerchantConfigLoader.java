/*
 * Loads merchant_config.json through JsonConfigManager, merges in the built-in defaults, and keeps
 * the resulting tree in cachedRoot. Static getters read currency, notification, ranking, notoriety
 * and price settings from that tree, each with its own fallback. createOrMergeDefaultConfig must
 * run first: until then cachedRoot is an empty object and every getter returns its fallback. After
 * a load, the potion section and the sell-price settings are flattened into two immutable lookup
 * maps held in volatile fields. setMultiplyingRecipeOutputs rebuilds the sell map whenever its
 * item set changes, and each rebuild swaps in a finished copy, so readers never see a half-built
 * table.
 */
package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MerchantConfigLoader {
    private static final String FILE = "merchant_config.json";
    /**
     * Empty until the first load, so early reads fall back. Each load replaces it with a new tree,
     * and rebuildSellPriceTable reads it as well.
     */
    private static JsonObject cachedRoot = new JsonObject();

    /**
     * Builds the defaults, reads the current file and merges the defaults into that tree before
     * caching it. The two table builds sit after the try/catch so they run whether loading
     * succeeded or not.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);

            // The file is written only when it does not exist or the merge call returned true, so
            // an unchanged file is not rewritten on every load.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the in-memory defaults are used but nothing is written to disk.
            cachedRoot = buildDefaults();
        }
        // The potion table must be built before rebuildSellPriceTable, because the rebuild copies
        // potionPriceTable into the sell table; reversing these two lines would leave stale potion
        // entries in it.
        potionPriceTable = buildPotionPriceTable(cachedRoot);
        rebuildSellPriceTable();
    }

    /**
     * Returns a new tree on each call, so the caller may mutate it. Each "_comment_" key holds a
     * string documenting the setting written after it in the file; no getter reads those keys.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();

        root.addProperty("_comment_currency",
                "currency : monnaie utilisée par le commerçant. Valeurs possibles : econ, emerald.");
        root.addProperty("currency", "econ");

        root.addProperty("_comment_emerald_fallback",
                "emerald_fallback : si true et que ECOn est absent, le commerçant utilise les émeraudes à la place.");
        root.addProperty("emerald_fallback", true);

        root.addProperty("_comment_sell_value",
                "sell_value_by_rarity : plage [min, max] de valeur de vente rollée à la création de l'item non-stackable selon sa rareté.");
        // Each rarity maps to a two-element array that getRangeValue reads back: index 0 is the
        // minimum, index 1 the maximum.
        JsonObject rarities = new JsonObject();
        rarities.add("BASIQUE", buildRange(1, 75));
        rarities.add("COMMUN", buildRange(75, 150));
        rarities.add("COMMUN_RARE", buildRange(150, 263));
        rarities.add("RARE", buildRange(263, 450));
        rarities.add("LEGENDAIRE", buildRange(450, 1050));
        rarities.add("MYTHIQUE", buildRange(1050, 2100));
        rarities.add("DIVIN", buildRange(2100, 4500));
        root.add("sell_value_by_rarity", rarities);

        root.addProperty("_comment_stackable_sell_prices",
                "stackable_sell_prices : prix fixe par rareté pour les items stackables (consommables, matériaux...). Pas de roll, pas de NBT sell_value.");
        JsonObject stackablePrices = new JsonObject();
        stackablePrices.addProperty("BASIQUE", 38);
        stackablePrices.addProperty("COMMUN", 113);
        stackablePrices.addProperty("COMMUN_RARE", 203);
        stackablePrices.addProperty("RARE", 353);
        stackablePrices.addProperty("LEGENDAIRE", 750);
        stackablePrices.addProperty("MYTHIQUE", 1575);
        stackablePrices.addProperty("DIVIN", 3300);
        root.add("stackable_sell_prices", stackablePrices);

        root.addProperty("_comment_item_price_overrides",
                "item_price_overrides : surcharge optionnelle du prix par item_id. Prioritaire sur stackable_sell_prices et sell_value_by_rarity. Ex : \"aylelrpgdrops:ame_de_vie\": 45");
        JsonObject priceOverrides = new JsonObject();

        // fishPrices and cookedPrices are parallel arrays: cookedPrices[i] is the cooked price of
        // fish i, so both must keep the same order and length (21 entries each). The loop is
        // bounded by fishPrices, so a shorter cookedPrices would throw.
        String[][] fishPrices = {
                {"gardon", "3"},
                {"perche", "3"},
                {"truite_des_torrents", "8"},
                {"maquereau", "8"},
                {"anguille_des_marais", "18"},
                {"brochet", "18"},
                {"esturgeon", "40"},
                {"poisson_lanterne", "40"},
                {"carpe_doree", "90"},
                {"raie_de_givre", "90"},
                {"lune_d_argent", "200"},
                {"espadon_des_tempetes", "200"},
                {"koi_celeste", "450"},
                {"rejeton_du_leviathan", "450"},
                {"sardine", "3"},
                {"silure_des_grottes", "8"},
                {"hareng_des_averses", "18"},
                {"truite_mycelienne", "40"},
                {"saumon_de_l_aube", "90"},
                {"spectre_des_profondeurs", "200"},
                {"poisson_phenix", "450"}
        };

        int[] cookedPrices = {4, 4, 10, 10, 22, 22, 50, 50, 110, 110, 250, 250, 560, 560,
                           4, 10, 22, 50, 110, 250, 560};

        // For i = 0 this writes "aylelrpgjobs:gardon" = 3 and "aylelrpgjobs:gardon_cuit" = 4; the
        // raw price string goes through Integer.parseInt first.
        for (int i = 0; i < fishPrices.length; i++) {
            priceOverrides.addProperty("aylelrpgjobs:" + fishPrices[i][0], Integer.parseInt(fishPrices[i][1]));
            priceOverrides.addProperty("aylelrpgjobs:" + fishPrices[i][0] + "_cuit", cookedPrices[i]);
        }

        root.add("item_price_overrides", priceOverrides);

        root.addProperty("_comment_vanilla_price_tiers",
                "vanilla_price_tiers : prix unitaire de chaque palier. Modifier un seul nombre ici rééquilibre tous les objets du palier.");
        // These keys must match the "tier_N" strings that put writes, because getVanillaTierPrice
        // uses an item's tier string as the key into this object.
        JsonObject tiers = new JsonObject();
        tiers.addProperty("tier_1", 1);
        tiers.addProperty("tier_2", 2);
        tiers.addProperty("tier_3", 3);
        tiers.addProperty("tier_4", 4);
        tiers.addProperty("tier_5", 5);
        root.add("vanilla_price_tiers", tiers);

        root.addProperty("_comment_vanilla_item_tiers",
                "vanilla_item_tiers : range chaque objet dans un palier. Deplacer un objet = changer son palier. Retirer un objet = le rendre non vendable. Ajouter un objet = ecrire une ligne. "
                + "ATTENTION : le merge ne supprime jamais une entree ajoutee par le mod ; pour neutraliser un objet, ecrire \"none\" au lieu de le supprimer.");
        root.add("vanilla_item_tiers", buildVanillaItemTiers());

        root.addProperty("_comment_default_price_without_rarity",
                "default_price_without_rarity : prix unitaire de tout objet EMPILABLE sans rarete qui n'est ni dans "
                        + "vanilla_item_tiers ni dans item_price_overrides (objets des mods tiers compris). 0 = desactive. "
                        + "Exceptions automatiques : un objet qu'une recette fabrique en plus d'exemplaires qu'elle ne consomme "
                        + "d'ingredients (planches, batons, dalles, pepites...) n'a pas ce prix, sinon fabriquer rapporterait de "
                        + "l'argent a partir de rien. Les objets non empilables (cartes, sacs, boites de Shulker, outils...) "
                        + "ne l'ont pas non plus : les vendre par erreur pour 1 Valens ferait perdre bien plus. "
                        + "Un objet range \"none\" dans vanilla_item_tiers reste invendable.");
        root.addProperty("default_price_without_rarity", 1);

        root.addProperty("_comment_crafted_items_sell_as_vanilla",
                "crafted_items_sell_as_vanilla : true = un objet fabrique a l'etabli (marque posee au craft) se vend au "
                        + "prix de vanilla_item_tiers (sinon default_price_without_rarity), meme s'il a des stats Basique "
                        + "pour le combat. Les objets trouves (monstres, coffres) ne changent pas.");
        root.addProperty("crafted_items_sell_as_vanilla", true);

        root.addProperty("_comment_potion_prices",
                "potion_prices : prix unitaire de chaque potion A BOIRE, par identifiant de potion (minecraft:healing, minecraft:long_swiftness...). "
                        + "Regle d'Calnotia : jamais plus du DOUBLE de ce que valent ses ingredients (fiole comprise), pour laisser le choix entre utiliser et vendre. 0 = non vendable. "
                        + "default_with_effects : potion non listee qui porte un effet (potions des autres mods). splash_bonus / lingering_bonus : ajoutes pour la forme jetee ou persistante. "
                        + "apothecary_potency_bonus : une potion renforcee par un Apothicaire vaut + son % de puissance (arrondi).");
        root.add("potion_prices", buildPotionPrices());

        root.addProperty("_comment_balance_notifications",
                "balance_notifications : annonce en chat le solde du joueur a chaque changement. "
                        + "enabled = false coupe tout. interval_seconds = delai du sondage qui rattrape les gains venus d'EconMC "
                        + "(mobs, hotel des ventes, /pay) ; les ventes chez le commercant sont annoncees instantanement, sans attendre ce delai. "
                        + "Mettre 0 desactive le sondage sans couper les annonces instantanees. "
                        + "ATTENTION : baisser ce delai augmente le nombre de lectures de solde par seconde (une par joueur connecte).");
        JsonObject balanceNotify = new JsonObject();
        balanceNotify.addProperty("enabled", true);
        balanceNotify.addProperty("interval_seconds", 1);
        root.add("balance_notifications", balanceNotify);

        root.addProperty("_comment_aldric_registry",
                "aldric_registry : les classements tenus par le marchand. "
                        + "ranking_page_size = nombre de lignes affichees par page. "
                        + "AUCUN joueur n'est jamais retire d'un classement : seul l'affichage se decoupe en pages. "
                        + "Plafond dur a 500, plancher a 1. "
                        + "Le classement des fortunes exige les Valens (econmc ou aylelrpgeconomy) ; "
                        + "sans eux, il affiche un texte d'indisponibilite au lieu de chiffres.");
        JsonObject aldricRegistry = new JsonObject();
        aldricRegistry.addProperty("ranking_page_size", 100);
        root.add("aldric_registry", aldricRegistry);

        root.addProperty("_comment_aldric_notoriety",
                "aldric_notoriety : notoriete du joueur aupres d'Aldric. Points = Valens obtenus en lui vendant des objets (l'historique compte). "
                        + "Pas de niveau maximum. Passer du niveau n-1 au niveau n coute points_factor x n^points_exponent points "
                        + "(500 x n^2 : niveau 5 = 27 500 Valens vendus en tout, niveau 10 = 192 500). "
                        + "Seulement ses phrases, aucun bonus de prix.");
        JsonObject aldricNotoriety = new JsonObject();
        aldricNotoriety.addProperty("points_factor", 500.0);
        aldricNotoriety.addProperty("points_exponent", 2.0);
        JsonArray greetingLevels = new JsonArray();
        // Produces 5, 10, 15, 20, 25, 30, the same list getGreetingLevels returns when the setting
        // is missing or unreadable.
        for (int level = 5; level <= 30; level += 5) greetingLevels.add(level);
        aldricNotoriety.add("greeting_levels", greetingLevels);
        root.add("aldric_notoriety", aldricNotoriety);

        return root;
    }

    /**
     * Stores the bounds as given; min is not checked against max.
     */
    private static JsonArray buildRange(int min, int max) {
        JsonArray arr = new JsonArray();
        arr.add(min);
        arr.add(max);
        return arr;
    }

    /**
     * Maps each item id to a tier name. Since put relies on addProperty, an id passed in two calls
     * keeps the tier of the later call.
     */
    private static JsonObject buildVanillaItemTiers() {
        JsonObject t = new JsonObject();

        put(t, 1,
                "minecraft:nether_wart", "minecraft:sugar", "minecraft:blaze_powder",
                "minecraft:glass_bottle");
        put(t, 1,
                "minecraft:cobblestone", "minecraft:cobbled_deepslate", "minecraft:tuff",
                "minecraft:granite", "minecraft:diorite", "minecraft:andesite",
                "minecraft:calcite", "minecraft:netherrack", "minecraft:basalt",
                "minecraft:blackstone", "minecraft:end_stone", "minecraft:sandstone",
                "minecraft:red_sandstone", "minecraft:dirt", "minecraft:coarse_dirt",
                "minecraft:rooted_dirt", "minecraft:grass_block", "minecraft:podzol",
                "minecraft:mycelium", "minecraft:mud", "minecraft:sand",
                "minecraft:red_sand", "minecraft:gravel", "minecraft:soul_sand",
                "minecraft:soul_soil", "minecraft:snowball", "minecraft:flint");
        put(t, 1, "minecraft:oak_log", "minecraft:birch_log", "minecraft:spruce_log",
                "minecraft:jungle_log", "minecraft:acacia_log", "minecraft:mushroom_stem",
                "minecraft:brown_mushroom_block", "minecraft:red_mushroom_block");
        put(t, 1, "minecraft:purpur_block", "minecraft:end_stone_bricks", "minecraft:chorus_fruit",
                "minecraft:chorus_flower");

        put(t, 1,
                "minecraft:bone", "minecraft:rotten_flesh", "minecraft:gunpowder",
                "minecraft:arrow", "minecraft:feather", "minecraft:spider_eye",
                "minecraft:phantom_membrane", "minecraft:slime_ball",
                "minecraft:magma_cream", "minecraft:ink_sac");
        put(t, 1,
                "minecraft:leather", "minecraft:beef", "minecraft:porkchop",
                "minecraft:chicken", "minecraft:mutton", "minecraft:rabbit",
                "minecraft:egg", "minecraft:white_wool", "minecraft:rabbit_hide");

        put(t, 1,
                "minecraft:wheat", "minecraft:carrot", "minecraft:potato",
                "minecraft:beetroot", "minecraft:sugar_cane", "minecraft:cocoa_beans",
                "minecraft:pumpkin", "minecraft:melon_slice", "minecraft:sweet_berries",
                "minecraft:glow_berries", "minecraft:bamboo", "minecraft:kelp");
        put(t, 1, "minecraft:cod", "minecraft:salmon");

        put(t, 2,
                "minecraft:glowstone_dust", "minecraft:rabbit_foot",
                "minecraft:glistering_melon_slice", "minecraft:golden_carrot",
                "minecraft:fermented_spider_eye");
        put(t, 2,
                "minecraft:coal", "minecraft:clay_ball", "minecraft:dark_oak_log",
                "minecraft:mangrove_log",
                "minecraft:obsidian", "minecraft:ender_pearl", "minecraft:blaze_rod",
                "minecraft:ghast_tear", "minecraft:pufferfish");

        put(t, 3, "minecraft:scute", "minecraft:dragon_breath");

        put(t, 3,
                "minecraft:raw_copper", "minecraft:raw_iron", "minecraft:raw_gold",
                "minecraft:quartz", "minecraft:redstone", "minecraft:lapis_lazuli",
                "minecraft:cherry_log",
                "minecraft:crimson_stem", "minecraft:warped_stem", "minecraft:crying_obsidian",
                "minecraft:tropical_fish");

        put(t, 4,
                "minecraft:copper_ingot", "minecraft:iron_ingot", "minecraft:gold_ingot",
                "minecraft:diamond", "minecraft:emerald");
        put(t, 4,
                "minecraft:suspicious_sand", "minecraft:suspicious_gravel");

        put(t, 5,
                "minecraft:ancient_debris", "minecraft:netherite_scrap", "minecraft:netherite_ingot");

        return t;
    }

    /**
     * by_potion holds per-potion prices. The four scalar keys below become the "#potion_default",
     * "#potion_splash_bonus", "#potion_lingering_bonus" and "#potion_apothecary_bonus" entries of
     * buildPotionPriceTable.
     */
    private static JsonObject buildPotionPrices() {
        JsonObject root = new JsonObject();

        JsonObject byPotion = new JsonObject();

        byPotion.addProperty("minecraft:water", 1);
        byPotion.addProperty("minecraft:mundane", 1);
        byPotion.addProperty("minecraft:thick", 1);

        byPotion.addProperty("minecraft:awkward", 2);

        // Base-strength potions are priced at 4 each.
        for (String simple : new String[]{
                "night_vision", "leaping", "fire_resistance",
                "swiftness", "slowness", "water_breathing", "healing", "harming",
                "poison", "regeneration", "strength", "weakness", "luck"}) {
            byPotion.addProperty("minecraft:" + simple, 4);
        }

        // Extended or strengthened variants are priced at 6 each.
        for (String strong : new String[]{
                "long_night_vision", "long_leaping", "strong_leaping",
                "long_fire_resistance", "long_swiftness", "strong_swiftness",
                "long_slowness", "strong_slowness", "long_water_breathing",
                "strong_healing", "strong_harming", "long_poison", "strong_poison",
                "long_regeneration", "strong_regeneration", "long_strength",
                "strong_strength", "long_weakness"}) {
            byPotion.addProperty("minecraft:" + strong, 6);
        }

        byPotion.addProperty("minecraft:invisibility", 6);
        byPotion.addProperty("minecraft:long_invisibility", 8);
        byPotion.addProperty("minecraft:slow_falling", 4);
        byPotion.addProperty("minecraft:long_slow_falling", 6);

        byPotion.addProperty("minecraft:turtle_master", 12);
        byPotion.addProperty("minecraft:long_turtle_master", 14);
        byPotion.addProperty("minecraft:strong_turtle_master", 14);
        root.add("by_potion", byPotion);

        root.addProperty("default_with_effects", 4);
        root.addProperty("splash_bonus", 1);
        root.addProperty("lingering_bonus", 2);
        root.addProperty("apothecary_potency_bonus", true);

        return root;
    }

    /**
     * Flattens potion_prices into prefixed keys, e.g. by_potion "minecraft:healing" = 4 becomes
     * "#potion:minecraft:healing" = 4. If the section is missing or not an object, the table is
     * empty, with no default or bonus keys; getInt fallbacks apply only when a single field inside
     * the section is missing.
     */
    private static Map<String, Integer> buildPotionPriceTable(JsonObject root) {
        Map<String, Integer> table = new HashMap<>();
        try {
            if (!root.has("potion_prices") || !root.get("potion_prices").isJsonObject()) return table;
            JsonObject section = root.getAsJsonObject("potion_prices");

            if (section.has("by_potion") && section.get("by_potion").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : section.getAsJsonObject("by_potion").entrySet()) {
                    // Skips underscore keys such as documentation strings. A value that cannot be
                    // read as an int is dropped on its own, so one bad entry does not lose the
                    // others.
                    if (entry.getKey().startsWith("_")) continue;
                    try {
                        // Only the potion id is trimmed; the price must already be an integer.
                        table.put("#potion:" + entry.getKey().trim(), entry.getValue().getAsInt());
                    } catch (Exception ignored) {
                    }
                }
            }

            table.put("#potion_default", getInt(section, "default_with_effects", 4));
            table.put("#potion_splash_bonus", getInt(section, "splash_bonus", 1));
            table.put("#potion_lingering_bonus", getInt(section, "lingering_bonus", 2));
            // The table holds only integers, so the boolean is stored as 1 for true and 0 for
            // false.
            table.put("#potion_apothecary_bonus", getBoolean(section, "apothecary_potency_bonus", true) ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an immutable copy. If an exception stops the build partway, the entries added
        // before it are kept.
        return Map.copyOf(table);
    }

    /**
     * Returns the fallback both when the key is absent and when its value cannot be read as an
     * int, e.g. an object or a non-numeric string.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        try {
            return obj.has(key) ? obj.get(key).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Replaced as a whole, never mutated, so a reader sees either the old or the new table. It
     * stays empty until the first load.
     */
    private static volatile Map<String, Integer> potionPriceTable = Map.of();

    /**
     * Returns null for an absent key; callers must use the prefixed keys built by
     * buildPotionPriceTable.
     */
    public static Integer getPotionPriceEntry(String key) {
        return potionPriceTable.get(key);
    }

    /**
     * Tier 3 becomes the string "tier_3", which getVanillaTierPrice later resolves through
     * vanilla_price_tiers.
     */
    private static void put(JsonObject target, int tier, String... itemIds) {
        String tierName = "tier_" + tier;
        for (String itemId : itemIds) {
            target.addProperty(itemId, tierName);
        }
    }

    public static String getCurrency() {
        // getString also falls back when the value is an object or array rather than a primitive.
        return getString(cachedRoot, "currency", "econ");
    }

    public static boolean isEmeraldFallback() {
        return getBoolean(cachedRoot, "emerald_fallback", true);
    }

    public static boolean isBalanceNotifyEnabled() {
        try {
            // A balance_notifications value that is not an object makes getAsJsonObject throw; the
            // catch returns true, the same as when the section is missing.
            if (!cachedRoot.has("balance_notifications")) return true;
            JsonObject section = cachedRoot.getAsJsonObject("balance_notifications");
            return getBoolean(section, "enabled", true);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Converts at 20 ticks per second: the default 1 gives 20 ticks and 5 gives 100. A missing
     * section or field gives 60 ticks. Zero or negative returns 0, the value the config text
     * describes as turning the polling off.
     */
    public static int getBalanceNotifyIntervalTicks() {
        try {
            if (!cachedRoot.has("balance_notifications")) return 60;
            JsonObject section = cachedRoot.getAsJsonObject("balance_notifications");
            if (!section.has("interval_seconds")) return 60;
            int seconds = section.get("interval_seconds").getAsInt();
            if (seconds <= 0) return 0;
            return seconds * 20;
        } catch (Exception e) {
            e.printStackTrace();
            return 60;
        }
    }

    public static double getNotorietyFactor() {
        // A zero or negative factor becomes 0.0001, so the factor is always positive.
        return Math.max(1.0E-4, notorietyNumber("points_factor", 500.0));
    }

    public static double getNotorietyExponent() {
        // A negative exponent becomes 0, so n raised to it never drops below 1 for any n of 1 or
        // more.
        return Math.max(0.0, notorietyNumber("points_exponent", 2.0));
    }

    /**
     * Clamps each level to at least 1 and sorts ascending, e.g. [10, 0, 5] becomes [1, 5, 10].
     * Duplicates are kept, and an empty array yields an empty result. Only a missing section or
     * field, a non-array value or an unreadable element falls back to the default list.
     */
    public static int[] getGreetingLevels() {
        try {
            if (cachedRoot.has("aldric_notoriety")) {
                JsonObject section = cachedRoot.getAsJsonObject("aldric_notoriety");
                if (section.has("greeting_levels") && section.get("greeting_levels").isJsonArray()) {
                    JsonArray array = section.getAsJsonArray("greeting_levels");
                    int[] levels = new int[array.size()];
                    for (int i = 0; i < levels.length; i++) {
                        levels[i] = Math.max(1, array.get(i).getAsInt());
                    }
                    Arrays.sort(levels);
                    return levels;
                }
            }
        } catch (Exception ignored) {
        }
        return new int[]{5, 10, 15, 20, 25, 30};
    }

    /**
     * Shared reader for factor and exponent. Values are read as doubles, so a fraction such as 1.5
     * is accepted; an unreadable value returns the fallback.
     */
    private static double notorietyNumber(String key, double fallback) {
        try {
            if (!cachedRoot.has("aldric_notoriety")) return fallback;
            JsonObject section = cachedRoot.getAsJsonObject("aldric_notoriety");
            return section.has(key) ? section.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Clamps the page size into [1, 500]: 0 gives 1, 1000 gives 500, and 250 is kept.
     */
    public static int getRankingPageSize() {
        try {
            if (!cachedRoot.has("aldric_registry")) return 100;
            JsonObject section = cachedRoot.getAsJsonObject("aldric_registry");
            if (!section.has("ranking_page_size")) return 100;
            int size = section.get("ranking_page_size").getAsInt();
            return Math.max(1, Math.min(500, size));
        } catch (Exception e) {
            e.printStackTrace();
            return 100;
        }
    }

    public static int getSellValueMin(String rarityName) {
        return getRangeValue(rarityName, 0);
    }

    public static int getSellValueMax(String rarityName) {
        return getRangeValue(rarityName, 1);
    }

    /**
     * Index 0 is the minimum and index 1 the maximum; the default "RARE" entry [263, 450] gives
     * 263 and 450. An unknown rarity, a missing section or a too-short array gives 0. Rarity names
     * are matched case-sensitively as JSON keys.
     */
    private static int getRangeValue(String rarityName, int index) {
        try {
            if (!cachedRoot.has("sell_value_by_rarity")) return 0;
            JsonObject rarities = cachedRoot.getAsJsonObject("sell_value_by_rarity");
            if (!rarities.has(rarityName)) return 0;
            JsonArray arr = rarities.getAsJsonArray(rarityName);
            if (arr == null || arr.size() <= index) return 0;
            return arr.get(index).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A missing section or rarity returns 0, which callers cannot tell apart from a configured
     * price of 0.
     */
    public static int getStackableSellPrice(String rarityName) {
        try {
            if (!cachedRoot.has("stackable_sell_prices")) return 0;
            JsonObject prices = cachedRoot.getAsJsonObject("stackable_sell_prices");
            if (!prices.has(rarityName)) return 0;
            return prices.get(rarityName).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * -1 means there is no override. 0 is a valid override, and rebuildSellPriceTable keeps it
     * because it accepts any price of 0 or more.
     */
    public static int getItemPriceOverride(String itemId) {
        try {
            if (!cachedRoot.has("item_price_overrides")) return -1;
            JsonObject overrides = cachedRoot.getAsJsonObject("item_price_overrides");
            if (!overrides.has(itemId)) return -1;
            return overrides.get(itemId).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Resolves in two lookups, item to tier name to price, e.g. "minecraft:diamond" to "tier_4" to
     * 4. An item marked "none" finds no such tier and returns -1, as does a tier priced 0 or
     * below.
     */
    public static int getVanillaTierPrice(String itemId) {
        try {
            if (!cachedRoot.has("vanilla_item_tiers")) return -1;
            JsonObject items = cachedRoot.getAsJsonObject("vanilla_item_tiers");
            if (!items.has(itemId)) return -1;
            String tierName = items.get(itemId).getAsString();
            if (tierName == null || tierName.isEmpty()) return -1;
            if (!cachedRoot.has("vanilla_price_tiers")) return -1;
            JsonObject tiers = cachedRoot.getAsJsonObject("vanilla_price_tiers");
            if (!tiers.has(tierName)) return -1;
            int price = tiers.get(tierName).getAsInt();
            return price > 0 ? price : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Item ids that rebuildSellPriceTable seeds with a price of 0. Empty until
     * setMultiplyingRecipeOutputs is called.
     */
    private static volatile Set<String> multiplyingRecipeOutputs = Set.of();

    private static volatile Map<String, Integer> sellPriceTable = Map.of();

    public static void setMultiplyingRecipeOutputs(Set<String> itemIds) {
        // Stores an immutable copy, turning null into an empty set. The rebuild runs at once and
        // reads whatever cachedRoot holds, so this works before or after the config load.
        multiplyingRecipeOutputs = itemIds == null ? Set.of() : Set.copyOf(itemIds);
        rebuildSellPriceTable();
    }

    /**
     * A null key returns null without querying the map.
     */
    public static Integer getSellPriceEntry(String key) {
        return key == null ? null : sellPriceTable.get(key);
    }

    /**
     * Returns the whole immutable sell table, including the prefixed setting and potion entries,
     * not only tier prices.
     */
    public static Map<String, Integer> getAllVanillaPrices() {
        return sellPriceTable;
    }

    private static void rebuildSellPriceTable() {
        Map<String, Integer> result = new HashMap<>();
        try {
            // Multiplying outputs start at 0. The vanilla tier loop below overwrites any of them
            // that also appear in vanilla_item_tiers, so a configured tier wins over the seed.
            for (String itemId : multiplyingRecipeOutputs) {
                result.put(itemId, 0);
            }

            if (cachedRoot.has("vanilla_item_tiers")) {
                JsonObject items = cachedRoot.getAsJsonObject("vanilla_item_tiers");
                for (String itemId : items.keySet()) {
                    int price = getVanillaTierPrice(itemId);
                    // A -1 from an unknown tier, "none" or a non-positive price is stored as 0, so
                    // the item is still present with a price of 0.
                    result.put(itemId, Math.max(0, price));
                }
            }

            if (cachedRoot.has("item_price_overrides")) {
                JsonObject overrides = cachedRoot.getAsJsonObject("item_price_overrides");
                for (String itemId : overrides.keySet()) {
                    int price = getItemPriceOverride(itemId);
                    if (price >= 0) {
                        // The prefix lets an override and a tier price for the same id coexist;
                        // negative values are left out.
                        result.put("@override:" + itemId, price);
                    }
                }
            }

            if (cachedRoot.has("stackable_sell_prices")) {
                JsonObject prices = cachedRoot.getAsJsonObject("stackable_sell_prices");
                for (String rarity : prices.keySet()) {
                    result.put("$stackable:" + rarity, getStackableSellPrice(rarity));
                }
            }

            // A negative default is clamped to 0.
            result.put("$default_without_rarity",
                    Math.max(0, getInt(cachedRoot, "default_price_without_rarity", 1)));

            // A missing key counts as true, matching the default written by buildDefaults.
            boolean craftedAsVanilla = !cachedRoot.has("crafted_items_sell_as_vanilla")
                    || cachedRoot.get("crafted_items_sell_as_vanilla").getAsBoolean();
            result.put("$crafted_as_vanilla", craftedAsVanilla ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed outside the try so potion entries are added even if an earlier step threw; their
        // "#" prefix keeps them apart from the other key spaces.
        result.putAll(potionPriceTable);
        // Freezes the result and swaps it into the volatile field in a single assignment.
        sellPriceTable = Map.copyOf(result);
    }

    private static String getString(JsonObject obj, String key, String fallback) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) return obj.get(key).getAsString();
        return fallback;
    }

    /**
     * A missing key or a non-primitive value returns the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) return obj.get(key).getAsBoolean();
        return fallback;
    }
}

/*
 * Reads item_stats_config.json into per-item stat sheets and global loot, rarity and
 * classification rules, adding any missing defaults first. createOrMergeDefaultConfig builds a
 * full default tree (including sheets registered by other mods), merges it into the file and hands
 * the result to apply; it then pushes the weapon-type tables to the classifier and rebuilds the
 * auto-attack rules. apply keeps the raw root in cachedRoot and derives unmodifiable maps for
 * sheets, weapon types, per-item attack overrides, the vanilla pool and kept attributes. Per-item
 * getters read those maps and give 0, false or empty when a sheet or key is missing; global
 * getters read sections of cachedRoot and fall back to the built-in per-rarity arrays. Sheets from
 * registerSatelliteDefaults reach the file only if they are registered before the load call.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chargeur de {@code item_stats_config.json} : fiches de stats des objets RPG (clé {@code items},
 * une fiche par id de config ou id de registre), barèmes génériques des armes et armures sans
 * fiche, règles de rareté (niveau de monstre, niveau requis, durabilité), emplacements de stats
 * bonus, objets des autres mods, types d'arme et pool vanilla des drops. Les défauts des autres
 * mods s'ajoutent par {@link #registerSatelliteDefaults(String, JsonObject)}.
 *
 * <p>Les tables par rareté sont indexées par le nom de la constante {@link MobRarity}
 * (BASIQUE ... DIVIN) ; une plage s'écrit {@code [min, max]}.</p>
 */
public final class ItemStatsConfigLoader {

    /**
     * File name handed to JsonConfigManager for reading, writing and locating the config on disk.
     */
    private static final String FILE = "item_stats_config.json";

    private ItemStatsConfigLoader() {
    }

    /** Emplacement d'armure du barème générique. */
    public enum GenericArmorSlot {
        /**
         * Declaration order matters: ordinal() indexes SLOT_SHARE and the lowercased name() is the
         * JSON key (head, chest, legs, feet), so renaming or reordering changes both the shares
         * and the file keys.
         */
        HEAD,
        CHEST,
        LEGS,
        FEET
    }

    /** Fiches par défaut enregistrées par d'autres mods, par id d'objet. */
    private static final Map<String, JsonObject> SATELLITE_DEFAULTS = new ConcurrentHashMap<>();

    // ── Défauts, indexés par ordinal de MobRarity (BASIQUE ... DIVIN) ──
    // They are written into the file and are also the getters' fallbacks, so both stay equal.

    /** Niveau de monstre minimal pour chaque rareté de butin. */
    private static final int[] MIN_MOB_LEVEL = {1, 5, 15, 30, 50, 80, 120};
    /** Niveau de joueur requis pour porter un objet de chaque rareté (1 ou moins : aucun). */
    private static final int[] REQUIRED_LEVEL = {0, 5, 15, 30, 50, 80, 120};
    /**
     * Per-rarity [min, max] factors on base durability, written under
     * rarity_rules.durability_multiplier and used as getter fallbacks; ordinal 0 is exactly 1.0 on
     * both bounds.
     */
    private static final double[][] DURABILITY = {
            {1.0, 1.0}, {1.0, 1.1}, {1.1, 1.25}, {1.25, 1.5}, {1.5, 1.75}, {1.75, 2.0}, {2.0, 2.5}};
    /** Dégâts d'arme de référence (fiches et barème générique). */
    private static final double[][] WEAPON_DAMAGE = {
            {3, 6}, {6, 11}, {11, 19}, {19, 31}, {31, 50}, {50, 78}, {78, 115}};
    /**
     * Per-rarity armour penetration range, used as is by the generic table and scaled by a factor
     * in each weapon sheet; ordinal 0 spans 0 to 1.
     */
    private static final double[][] WEAPON_PENETRATION = {
            {0, 1}, {1, 2}, {2, 4}, {4, 7}, {7, 11}, {11, 16}, {16, 23}};
    /** Armure d'un ensemble complet de référence, réparti par {@link #SLOT_SHARE}. */
    private static final double[][] ARMOR_SET = {
            {6, 12}, {12, 22}, {22, 36}, {36, 56}, {56, 82}, {82, 116}, {116, 160}};
    /** Part de l'ensemble portée par chaque emplacement, dans l'ordre de GenericArmorSlot. */
    private static final double[] SLOT_SHARE = {0.2, 0.32, 0.28, 0.2};
    /**
     * Bonus stat slots each sheet block gets at a rarity, written by addBonusBlock as
     * bonus_stat_slots.
     */
    private static final int[] BONUS_SLOTS = {2, 2, 3, 3, 4, 4, 5};
    /**
     * Upper bound of each block's bonus_stat_points range; the lower bound is always 1.
     */
    private static final int[] BONUS_POINTS_MAX = {3, 6, 10, 15, 21, 30, 40};
    /**
     * Default share per rarity for both weapon_quota and armor_quota; the seven values add up to
     * 100 (30+25+20+12+7+4+2).
     */
    private static final double[] EXTERNAL_QUOTA = {30, 25, 20, 12, 7, 4, 2};
    /**
     * Fallback score thresholds per rarity for other mods' weapons; 0 at ordinal 0 lets any
     * non-negative score reach the lowest rarity.
     */
    private static final double[] EXTERNAL_WEAPON_THRESHOLD = {0, 8, 11, 14, 18, 24, 32};
    /**
     * Same for armour, read by getExternalArmorRarityThreshold.
     */
    private static final double[] EXTERNAL_ARMOR_THRESHOLD = {0, 8, 12, 15, 20, 26, 34};

    /**
     * Default attribute ids for external_mods.kept_attributes, also used when that key is missing
     * or is not an array.
     */
    private static final String[] KEPT_ATTRIBUTES = {"minecraft:generic.attack_speed", "forge:entity_reach"};

    /**
     * Starts as an empty object, so every getter returns its fallback until the first load. Once
     * loaded it is replaced as a whole, together with the tables below.
     */
    private static volatile JsonObject cachedRoot = new JsonObject();
    /**
     * Sheets by item id as they appear under items; each value is the live object from cachedRoot,
     * not a copy.
     */
    private static volatile Map<String, JsonObject> sheets = Collections.emptyMap();
    /**
     * Item id to upper-case weapon-type name; the classifier receives this same map reference on
     * load.
     */
    private static volatile Map<String, String> weaponTypeByItem = Collections.emptyMap();
    private static volatile Map<String, String> weaponTypeByCategory = Collections.emptyMap();
    /**
     * Keys carry the AutoAttackRules item prefixes; values are the raw percents from the sheets.
     */
    private static volatile Map<String, Double> weaponAttackOverrides = Collections.emptyMap();
    private static volatile Map<String, List<MobRarity>> vanillaPoolItems = Collections.emptyMap();
    /**
     * Starts with the built-in list so getExternalModKeptAttributes answers before the first load.
     */
    private static volatile Set<String> keptAttributes = Set.of(KEPT_ATTRIBUTES);

    /**
     * Enregistre la fiche par défaut d'un objet (id de registre ou de config), ajoutée à la clé
     * {@code items} si elle y manque.
     */
    public static void registerSatelliteDefaults(String registryName, JsonObject head) {
        // A null, empty or whitespace-only id, or a null sheet, is ignored without any error.
        if (registryName == null || registryName.isBlank() || head == null) {
            return;
        }
        // A later registration of the same id replaces the earlier one.
        SATELLITE_DEFAULTS.put(registryName, head.deepCopy());
    }

    /** Crée/complète le fichier, charge les tables puis les transmet au combat. */
    public static void createOrMergeDefaultConfig() {
        JsonObject root;
        // Any exception while building, reading, merging or writing lands in the catch, so a
        // damaged file does not stop loading.
        try {
            // Built anew on each call, so sheets registered since the last call are included.
            JsonObject defaults = buildDefaults();
            // existing is the object apply parses below, so whatever the merge puts into it is
            // what the getters see.
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // The file is written only when it did not exist yet or when missing defaults were
            // added.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            root = existing;
        } catch (Exception e) {
            CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] {} illisible : valeurs par défaut.", FILE, e);
            // Defaults held in memory only; the file is left as it is.
            root = buildDefaults();
        }
        // apply must run before the two calls below, since setTables takes the weapon-type maps it
        // has just published.
        apply(root);
        // Weapon types serve the server too (staff check, RPG_WEAPON enchantment category).
        RPGWeaponTypeClassifier.setTables(weaponTypeByItem, weaponTypeByCategory);
        // The auto-attack table takes the per-item overrides last; rebuilt here so the result is
        // the same whether stats_config.json was loaded before or after this file.
        AutoAttackRules.apply(StatsConfigLoader.readAutoAttackAndMovementRulesFromConfig());
    }

    /**
     * Parses into local maps first and only then assigns the volatile fields, so no reader sees a
     * map while it is being filled.
     */
    private static void apply(JsonObject root) {
        Map<String, JsonObject> parsedSheets = new LinkedHashMap<>();
        // section never returns null, so a missing or malformed items key simply yields no sheets.
        JsonObject items = section(root, "items");
        for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
            // Keys starting with "_", such as "_comment", are notes, not items.
            if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
            parsedSheets.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }

        // Sheet weapon types first, then the explicit table, which wins on a shared id.
        Map<String, String> byItem = new LinkedHashMap<>();
        // Overrides are keyed by prefix plus item id, so one map holds both the speed and the
        // auto-damage value of every item.
        Map<String, Double> overrides = new HashMap<>();
        for (Map.Entry<String, JsonObject> entry : parsedSheets.entrySet()) {
            String type = readString(entry.getValue(), "weapon_type", null);
            // Stored trimmed and upper-case, so " epee_1_main " becomes EPEE_1_MAIN; the name is
            // not checked against WeaponType here.
            if (type != null && !type.isBlank()) byItem.put(entry.getKey(), type.trim().toUpperCase(Locale.ROOT));
            Double speed = readNumber(entry.getValue(), "attack_speed_percent");
            // readNumber returns null for a missing or non-numeric value, so only sheets that set
            // the key add an override.
            if (speed != null) overrides.put(AutoAttackRules.ITEM_SPEED_PREFIX + entry.getKey(), speed);
            Double auto = readNumber(entry.getValue(), "auto_damage_percent");
            if (auto != null) overrides.put(AutoAttackRules.ITEM_AUTO_PREFIX + entry.getKey(), auto);
        }
        JsonObject weaponTypes = section(root, "weapon_types");
        // putAll replaces the sheet's type for any id also listed in by_item; by_item keys keep
        // their case, unlike category keys.
        byItem.putAll(readStringTable(section(weaponTypes, "by_item"), false));

        Map<String, List<MobRarity>> pool = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : section(root, "vanilla_pool").entrySet()) {
            if (entry.getKey().startsWith("_") || !entry.getValue().isJsonArray()) continue;
            List<MobRarity> rarities = new ArrayList<>();
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                // Non-string elements and unknown names are dropped, and a rarity listed twice is
                // kept once in first-seen order, e.g. ["rare", "RARE", "foo"] gives [RARE].
                MobRarity rarity = element.isJsonPrimitive() ? parseRarity(element.getAsString()) : null;
                if (rarity != null && !rarities.contains(rarity)) rarities.add(rarity);
            }
            // The item stays in the pool even when its list ends up empty.
            pool.put(entry.getKey(), Collections.unmodifiableList(rarities));
        }

        Set<String> kept = new LinkedHashSet<>();
        JsonObject external = section(root, "external_mods");
        // An explicit array, even an empty one, replaces the built-in list entirely; only a
        // missing or non-array key falls back to it.
        if (external.has("kept_attributes") && external.get("kept_attributes").isJsonArray()) {
            for (JsonElement element : external.getAsJsonArray("kept_attributes")) {
                if (element.isJsonPrimitive()) kept.add(element.getAsString());
            }
        } else {
            kept.addAll(List.of(KEPT_ATTRIBUTES));
        }

        // cachedRoot goes first, so getters that read it switch at once while the derived maps
        // follow in the next lines.
        cachedRoot = root;
        sheets = Collections.unmodifiableMap(parsedSheets);
        weaponTypeByItem = Collections.unmodifiableMap(byItem);
        // Category keys are stored lowercase, as RPGWeaponTypeClassifier looks them up.
        weaponTypeByCategory = Collections.unmodifiableMap(readStringTable(section(weaponTypes, "by_better_combat_category"), true));
        weaponAttackOverrides = Collections.unmodifiableMap(overrides);
        vanillaPoolItems = Collections.unmodifiableMap(pool);
        keptAttributes = Collections.unmodifiableSet(kept);
    }

    // ═══════════════════════════════════════════
    // DÉFAUTS
    // ═══════════════════════════════════════════

    private static JsonObject buildDefaults() {
        // Each section carries a _comment string; readers either look keys up by name or skip keys
        // starting with "_", so these notes are never read as data.
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Stats des objets RPG. Raretes : BASIQUE, COMMUN, COMMUN_RARE, RARE, LEGENDAIRE, MYTHIQUE, DIVIN. Une plage s'ecrit [min, max]. Changements pris en compte au prochain redemarrage.");

        JsonObject rarityRules = new JsonObject();
        rarityRules.addProperty("_comment", "min_mob_level : niveau de monstre a partir duquel une rarete peut tomber (la plus haute atteinte sert de plafond). required_player_level : niveau requis pour que l'objet porte compte (1 ou moins = aucun). durability_multiplier : durabilite de base x [min, max]. gold_durability_like_iron : l'equipement en or a au moins la durabilite du fer.");
        rarityRules.add("min_mob_level", rarityTable(MIN_MOB_LEVEL));
        rarityRules.add("required_player_level", rarityTable(REQUIRED_LEVEL));
        // Factor 1.0 keeps the table's values; rarityRanges still rounds them to one decimal
        // through range.
        rarityRules.add("durability_multiplier", rarityRanges(DURABILITY, 1.0));
        rarityRules.addProperty("gold_durability_like_iron", true);
        root.add("rarity_rules", rarityRules);

        JsonObject bonusSlots = new JsonObject();
        bonusSlots.addProperty("_comment", "Emplacements de stats bonus en plus de ceux de la fiche : sur un meme tirage, double_extra_slot_chance donne 2 emplacements, sinon extra_slot_chance en donne 1. absolute_slot_cap : plafond d'emplacements. budget_bonus_per_extra_slot : points de stats en plus par emplacement gagne (0.15 = +15 %).");
        // These four defaults equal the fallbacks of getExtraSlotChance, getDoubleExtraSlotChance,
        // getAbsoluteSlotCap and getBudgetBonusPerExtraSlot; change both together.
        bonusSlots.addProperty("extra_slot_chance", 0.2);
        bonusSlots.addProperty("double_extra_slot_chance", 0.05);
        bonusSlots.addProperty("absolute_slot_cap", 5);
        bonusSlots.addProperty("budget_bonus_per_extra_slot", 0.15);
        root.add("bonus_slots", bonusSlots);

        JsonObject twoHanded = new JsonObject();
        twoHanded.addProperty("_comment", "Armes a deux mains (Better Combat) : degats et penetration multiplies une fois au tirage.");
        // Same values as the fallbacks of getTwoHandedDamageMultiplier and
        // getTwoHandedPenetrationMultiplier (1.5 and 1.25).
        twoHanded.addProperty("damage_multiplier", 1.5);
        twoHanded.addProperty("penetration_multiplier", 1.25);
        root.add("two_handed", twoHanded);

        JsonObject generic = new JsonObject();
        generic.addProperty("_comment", "Bareme des armes et armures sans fiche (vanilla, autres mods). weapon_damage / weapon_penetration : par rarete. armor : par rarete et emplacement (head, chest, legs, feet), armure physique et magique tirees chacune dans la plage. physical_weight / magical_weight : chances relatives qu'une arme soit physique ou magique.");
        generic.add("weapon_damage", rarityRanges(WEAPON_DAMAGE, 1.0));
        generic.add("weapon_penetration", rarityRanges(WEAPON_PENETRATION, 1.0));
        JsonObject genericArmor = new JsonObject();
        // Writes a rarity-by-slot grid through genericArmorDefault, the same function
        // getGenericArmor uses as fallback; ordinal 0 head gives 6 × 0.2 = 1.2 to 12 × 0.2 = 2.4.
        for (MobRarity rarity : MobRarity.values()) {
            JsonObject slots = new JsonObject();
            for (GenericArmorSlot slot : GenericArmorSlot.values()) {
                slots.add(slot.name().toLowerCase(Locale.ROOT), range(
                        genericArmorDefault(rarity, slot, 0), genericArmorDefault(rarity, slot, 1)));
            }
            genericArmor.add(rarity.name(), slots);
        }
        generic.add("armor", genericArmor);
        // As relative chances, as the note says, 3 against 1 means 3 in 4 for physical; these
        // match the getGenericPhysicalWeight and getGenericMagicalWeight fallbacks.
        generic.addProperty("physical_weight", 3.0);
        generic.addProperty("magical_weight", 1.0);
        root.add("generic", generic);

        JsonObject classification = new JsonObject();
        classification.addProperty("_comment", "min_attack_damage_for_weapon : degats d'attaque bruts a partir desquels un objet compte comme arme. weapon_speed_floor : vitesse plancher dans le score d'arme (degats x max(plancher, 4 + modificateur de vitesse)).");
        // Match the fallbacks of getMinAttackDamageForWeapon and getWeaponSpeedFloor.
        classification.addProperty("min_attack_damage_for_weapon", 3.0);
        classification.addProperty("weapon_speed_floor", 1.0);
        root.add("classification", classification);

        JsonObject external = new JsonObject();
        external.addProperty("_comment", "Objets des autres mods. stat_multiplier : leurs stats tirees sont multipliees une fois (1.0 = aucune penalite). kept_attributes : attributs d'origine conserves (les autres sont retires). relative_classification true : armes et materiaux d'armure tries par score et repartis selon *_quota, jusqu'a *_max_rarity ; false : rarete la plus haute dont *_rarity_threshold est atteint. ranged_max_rarity : les arcs et arbaletes tombent de BASIQUE jusqu'a cette rarete.");
        // 0.8 matches the getExternalModStatMultiplier fallback.
        external.addProperty("stat_multiplier", 0.8);
        JsonArray kept = new JsonArray();
        for (String attribute : KEPT_ATTRIBUTES) kept.add(attribute);
        external.add("kept_attributes", kept);
        external.addProperty("relative_classification", true);
        // Max rarities are stored by constant name so parseRarity can read them back; a misspelt
        // name later reads as null.
        external.addProperty("weapon_max_rarity", MobRarity.LEGENDAIRE.name());
        external.addProperty("armor_max_rarity", MobRarity.LEGENDAIRE.name());
        external.addProperty("ranged_max_rarity", MobRarity.RARE.name());
        // Both quota tables start from the same EXTERNAL_QUOTA row; only the thresholds differ
        // between weapons and armour.
        external.add("weapon_quota", rarityTable(EXTERNAL_QUOTA));
        external.add("armor_quota", rarityTable(EXTERNAL_QUOTA));
        external.add("weapon_rarity_threshold", rarityTable(EXTERNAL_WEAPON_THRESHOLD));
        external.add("armor_rarity_threshold", rarityTable(EXTERNAL_ARMOR_THRESHOLD));
        root.add("external_mods", external);

        JsonObject weaponTypes = new JsonObject();
        weaponTypes.addProperty("_comment", "Type d'arme (DAGUE, EPEE_1_MAIN, HACHE_1_MAIN, MASSE_1_MAIN, FAUX_1_MAIN, EPEE_2_MAINS, HACHE_2_MAINS, MASSE_2_MAINS, FAUX_2_MAINS, LANCE, TRIDENT, BATON, ARC, ARBALETE, BOUCLIER ; AUCUN = pas de type). by_item : par id d'objet ('modid:objet'), prioritaire sur le weapon_type des fiches. by_better_combat_category : par categorie d'arme Better Combat.");
        // Empty by default; ids added here override the weapon_type of a sheet with the same id.
        weaponTypes.add("by_item", new JsonObject());
        JsonObject byCategory = new JsonObject();
        // Category keys are written lowercase already; readStringTable lowercases them again on
        // load, so keys a user writes in any case still match.
        addCategories(byCategory, "DAGUE", "dagger", "soul_knife");
        addCategories(byCategory, "EPEE_1_MAIN", "sword", "cutlass", "rapier", "katana", "coral_blade");
        addCategories(byCategory, "HACHE_1_MAIN", "axe");
        addCategories(byCategory, "MASSE_1_MAIN", "mace");
        addCategories(byCategory, "FAUX_1_MAIN", "sickle");
        addCategories(byCategory, "EPEE_2_MAINS", "claymore");
        addCategories(byCategory, "HACHE_2_MAINS", "double_axe", "heavy_axe");
        addCategories(byCategory, "MASSE_2_MAINS", "hammer", "anchor");
        addCategories(byCategory, "FAUX_2_MAINS", "scythe");
        addCategories(byCategory, "LANCE", "spear", "lance", "glaive", "halberd");
        addCategories(byCategory, "TRIDENT", "trident");
        weaponTypes.add("by_better_combat_category", byCategory);
        root.add("weapon_types", weaponTypes);

        JsonObject vanillaPool = new JsonObject();
        vanillaPool.addProperty("_comment", "Objets vanilla ou d'autres mods ajoutes au butin aleatoire, pour chacune des raretes listees.");
        // Each pool entry lists the rarities an item joins; apply turns these names back into
        // MobRarity values.
        vanillaPool.add("minecraft:elytra", rarityList(MobRarity.MYTHIQUE));
        vanillaPool.add("minecraft:trident", rarityList(MobRarity.RARE, MobRarity.LEGENDAIRE));
        root.add("vanilla_pool", vanillaPool);

        // Sheets come last; their blocks reuse the same per-rarity arrays as the tables above.
        root.add("items", buildDefaultSheets());
        return root;
    }

    /**
     * One sheet per RPG item of this mod, keyed by its config id, plus the vanilla shield. Every
     * sheet may also carry: fixed_rarity, boss_loot_only, random_school, element_damage_percent,
     * element_resistance_percent ({"feu": 5}), bolt_cooldown_ticks, attack_speed_percent and
     * auto_damage_percent (its own auto-attack bonuses, replacing its weapon type's).
     */
    private static JsonObject buildDefaultSheets() {
        // Produces 24 armour sheets (6 materials × 4 pieces), 12 melee sheets (6 tiers × sword and
        // axe), bow, crossbow, staff and shield, then the registered sheets, which replace a
        // built-in sheet with the same id because JsonObject.add overwrites a key.
        JsonObject items = new JsonObject();
        items.addProperty("_comment", "Fiches par id d'objet. weapon_type, allowed_bonus_stats, rarities (par rarete : physical_armor, magic_armor, physical_damage, magic_damage, ranged_damage, armor_pen_phys, armor_pen_magic, block_chance, block_score, perfect_block_chance, mana_cost en [min, max], bonus_stat_slots, bonus_stat_points [min, max]). Optionnel : fixed_rarity, boss_loot_only, random_school, element_damage_percent et element_resistance_percent ({\"feu\": 5}), bolt_cooldown_ticks, attack_speed_percent et auto_damage_percent (remplacent ceux du type d'arme).");

        // Material: physical factor, magic factor, first and last rarity ordinal. Every sheet starts
        // at BASIQUE, the rarity an unrolled piece gets when it is crafted or enters an inventory.
        Object[][] armorMaterials = {
                {"leather", 0.8, 1.1, 0, 2}, {"chainmail", 1.0, 0.9, 0, 3}, {"iron", 1.1, 0.9, 0, 3},
                {"gold", 0.8, 1.3, 0, 4}, {"diamond", 1.15, 1.15, 0, 5}, {"netherite", 1.3, 1.2, 0, 6}};
        // In armorMaterials, factors must stay double literals and ordinals int literals, since
        // the loop casts Object to double and int and a mismatch throws ClassCastException.
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        for (Object[] material : armorMaterials) {
            for (int p = 0; p < pieces.length; p++) {
                JsonObject sheet = new JsonObject();
                sheet.add("allowed_bonus_stats", statList(MajorStatType.values()));
                JsonObject rarities = new JsonObject();
                // Inclusive range of ordinals: leather (0 to 2) gets three rarity blocks,
                // netherite (0 to 6) all seven.
                for (int r = (int) material[3]; r <= (int) material[4]; r++) {
                    JsonObject block = new JsonObject();
                    double share = SLOT_SHARE[p];
                    // Example, iron helmet at ordinal 0: physical 6 × 0.2 × 1.1 = 1.32 to 2.64,
                    // rounded to [1.3, 2.6]; magic with 0.9 gives [1.1, 2.2].
                    block.add("physical_armor", range(ARMOR_SET[r][0] * share * (double) material[1],
                            ARMOR_SET[r][1] * share * (double) material[1]));
                    block.add("magic_armor", range(ARMOR_SET[r][0] * share * (double) material[2],
                            ARMOR_SET[r][1] * share * (double) material[2]));
                    addBonusBlock(block, r);
                    rarities.add(MobRarity.values()[r].name(), block);
                }
                sheet.add("rarities", rarities);
                // Config id such as calnotia:iron_helmet_rpg; the index p also picks
                // SLOT_SHARE[p], so pieces must follow GenericArmorSlot order.
                items.add("calnotia:" + material[0] + "_" + pieces[p] + "_rpg", sheet);
            }
        }

        // Tier: damage factor, first and last rarity ordinal (from BASIQUE, as the armour).
        Object[][] tiers = {
                {"wood", 0.9, 0, 1}, {"stone", 0.95, 0, 2}, {"iron", 1.0, 0, 3},
                {"gold", 0.95, 0, 4}, {"diamond", 1.1, 0, 5}, {"netherite", 1.25, 0, 6}};
        // Stats a melee sheet may roll as bonus, written in this order to allowed_bonus_stats.
        MajorStatType[] meleeStats = {MajorStatType.FORCE, MajorStatType.VITALITE, MajorStatType.AGILITE,
                MajorStatType.DEXTERITE, MajorStatType.VITESSE, MajorStatType.CHANCE};
        for (Object[] tier : tiers) {
            double factor = (double) tier[1];
            // Sword penetration uses 0.8 × the tier factor, so an iron sword at ordinal 0 gets
            // damage [3, 6] and penetration [0, 0.8].
            items.add("calnotia:" + tier[0] + "_sword_rpg", weaponSheet("EPEE_1_MAIN", meleeStats,
                    (int) tier[2], (int) tier[3], "physical_damage", factor, "armor_pen_phys", factor * 0.8));
            // The axe takes 1.15 × damage and 1.2 × penetration; a wood axe's damage factor is 0.9
            // × 1.15 = 1.035, giving [3.1, 6.2] at ordinal 0.
            items.add("calnotia:" + tier[0] + "_axe_rpg", weaponSheet("HACHE_1_MAIN", meleeStats,
                    (int) tier[2], (int) tier[3], "physical_damage", factor * 1.15, "armor_pen_phys", factor * 1.2));
        }

        MajorStatType[] rangedStats = {MajorStatType.DEXTERITE, MajorStatType.AGILITE, MajorStatType.VITESSE,
                MajorStatType.FORCE, MajorStatType.CHANCE};
        // Ranged sheets span every rarity, 0 to 6, and use ranged_damage instead of
        // physical_damage.
        items.add("calnotia:bow_rpg", weaponSheet("ARC", rangedStats, 0, 6,
                "ranged_damage", 1.0, "armor_pen_phys", 0.8));
        items.add("calnotia:crossbow_rpg", weaponSheet("ARBALETE", rangedStats, 0, 6,
                "ranged_damage", 1.15, "armor_pen_phys", 1.0));

        MajorStatType[] staffStats = {MajorStatType.INTELLIGENCE, MajorStatType.SAGESSE, MajorStatType.VOLONTE,
                MajorStatType.VITALITE, MajorStatType.CHANCE};
        // weaponSheet returns the sheet, so the staff can be extended in place before it is added.
        JsonObject staff = weaponSheet("BATON", staffStats, 0, 6, "magic_damage", 1.0, "armor_pen_magic", 1.0);
        JsonObject staffRarities = staff.getAsJsonObject("rarities");
        // getAsJsonObject finds a block for each rarity only because the staff sheet spans
        // ordinals 0 to 6; a narrower range would leave a null block here.
        for (MobRarity rarity : MobRarity.values()) {
            // Cheaper shots at higher rarities: 5-6 mana at BASIQUE down to 2-3 at DIVIN.
            double cost = 6.0 - rarity.ordinal() * 0.5;
            staffRarities.getAsJsonObject(rarity.name()).add("mana_cost", range(cost - 1.0, cost));
        }
        // 80 ticks is also the getBoltCooldownTicks fallback when no sheet exists.
        staff.addProperty("bolt_cooldown_ticks", 80);
        items.add("calnotia:mage_staff_advanced", staff);

        // Vanilla shield: its block stats come from this sheet (blocking works from stats only).
        JsonObject shield = new JsonObject();
        shield.add("allowed_bonus_stats", statList(new MajorStatType[] {MajorStatType.VITALITE,
                MajorStatType.FORCE, MajorStatType.VOLONTE, MajorStatType.SAGESSE}));
        JsonObject shieldRarities = new JsonObject();
        // Three per-rarity tables indexed by ordinal; ordinal 0 gives block_chance [5, 10],
        // block_score [5, 10] and perfect_block_chance [0.5, 1].
        double[][] blockChance = {{5, 10}, {8, 14}, {12, 18}, {16, 24}, {20, 30}, {25, 36}, {30, 42}};
        double[][] blockScore = {{5, 10}, {10, 18}, {18, 28}, {28, 40}, {40, 55}, {55, 75}, {75, 100}};
        double[][] perfectChance = {{0.5, 1}, {1, 2}, {1.5, 3}, {2, 4}, {3, 5}, {4, 7}, {5, 9}};
        for (MobRarity rarity : MobRarity.values()) {
            int r = rarity.ordinal();
            JsonObject block = new JsonObject();
            block.add("block_chance", range(blockChance[r][0], blockChance[r][1]));
            block.add("block_score", range(blockScore[r][0], blockScore[r][1]));
            block.add("perfect_block_chance", range(perfectChance[r][0], perfectChance[r][1]));
            addBonusBlock(block, r);
            shieldRarities.add(rarity.name(), block);
        }
        shield.add("rarities", shieldRarities);
        // The only built-in sheet keyed by a vanilla registry id rather than a calnotia: config
        // id.
        items.add("minecraft:shield", shield);

        // Fiches ajoutées par d'autres mods ; copiées, pour ne rien partager avec SATELLITE_DEFAULTS.
        SATELLITE_DEFAULTS.forEach((id, sheet) -> items.add(id, sheet.deepCopy()));
        return items;
    }

    /**
     * For each ordinal from firstRarity to lastRarity, damageKey and penKey get the WEAPON_DAMAGE
     * and WEAPON_PENETRATION rows scaled by their factors, plus the bonus block. Example, bow at
     * ordinal 6: ranged_damage 78 to 115, armor_pen_phys 16 × 0.8 = 12.8 to 23 × 0.8 = 18.4.
     */
    private static JsonObject weaponSheet(String weaponType, MajorStatType[] stats, int firstRarity, int lastRarity,
                                          String damageKey, double damageFactor, String penKey, double penFactor) {
        JsonObject sheet = new JsonObject();
        sheet.addProperty("weapon_type", weaponType);
        sheet.add("allowed_bonus_stats", statList(stats));
        JsonObject rarities = new JsonObject();
        for (int r = firstRarity; r <= lastRarity; r++) {
            JsonObject block = new JsonObject();
            block.add(damageKey, range(WEAPON_DAMAGE[r][0] * damageFactor, WEAPON_DAMAGE[r][1] * damageFactor));
            block.add(penKey, range(WEAPON_PENETRATION[r][0] * penFactor, WEAPON_PENETRATION[r][1] * penFactor));
            addBonusBlock(block, r);
            rarities.add(MobRarity.values()[r].name(), block);
        }
        sheet.add("rarities", rarities);
        return sheet;
    }

    /**
     * Adds bonus_stat_slots and a bonus_stat_points pair [1, max]; ordinal 2 gives 3 slots and [1,
     * 10].
     */
    private static void addBonusBlock(JsonObject block, int rarityOrdinal) {
        block.addProperty("bonus_stat_slots", BONUS_SLOTS[rarityOrdinal]);
        JsonArray points = new JsonArray();
        points.add(1);
        points.add(BONUS_POINTS_MAX[rarityOrdinal]);
        block.add("bonus_stat_points", points);
    }

    /**
     * Any idx other than 0 reads the max column; the result is rounded to one decimal like range,
     * so file defaults and getter fallbacks are equal.
     */
    private static double genericArmorDefault(MobRarity rarity, GenericArmorSlot slot, int idx) {
        return round1(ARMOR_SET[rarity.ordinal()][idx == 0 ? 0 : 1] * SLOT_SHARE[slot.ordinal()]);
    }

    /**
     * Several categories may map to one type; a category given twice keeps the last type.
     */
    private static void addCategories(JsonObject target, String weaponType, String... categories) {
        for (String category : categories) target.addProperty(category, weaponType);
    }

    /**
     * Maps each rarity name to values[ordinal]; the array needs one entry per MobRarity constant
     * or the lookup throws.
     */
    private static JsonObject rarityTable(int[] values) {
        JsonObject table = new JsonObject();
        for (MobRarity rarity : MobRarity.values()) table.addProperty(rarity.name(), values[rarity.ordinal()]);
        return table;
    }

    /**
     * Double version of the same table, used for quotas and thresholds.
     */
    private static JsonObject rarityTable(double[] values) {
        JsonObject table = new JsonObject();
        for (MobRarity rarity : MobRarity.values()) table.addProperty(rarity.name(), values[rarity.ordinal()]);
        return table;
    }

    /**
     * Each row is scaled by factor, then rounded to one decimal by range.
     */
    private static JsonObject rarityRanges(double[][] values, double factor) {
        JsonObject table = new JsonObject();
        for (MobRarity rarity : MobRarity.values()) {
            table.add(rarity.name(), range(values[rarity.ordinal()][0] * factor, values[rarity.ordinal()][1] * factor));
        }
        return table;
    }

    private static JsonArray rarityList(MobRarity... rarities) {
        JsonArray list = new JsonArray();
        for (MobRarity rarity : rarities) list.add(rarity.name());
        return list;
    }

    private static JsonArray statList(MajorStatType[] stats) {
        JsonArray list = new JsonArray();
        for (MajorStatType stat : stats) list.add(stat.name());
        return list;
    }

    /** A [min, max] pair, each rounded to one decimal. */
    private static JsonArray range(double min, double max) {
        JsonArray pair = new JsonArray();
        pair.add(round1(min));
        pair.add(round1(max));
        return pair;
    }

    /**
     * Multiplies by ten, rounds to the nearest long and divides back, e.g. 3.105 → 31.05 → 31 →
     * 3.1.
     */
    private static double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    // ═══════════════════════════════════════════
    // LECTURE
    // ═══════════════════════════════════════════

    /** Sub-object of a section, or an empty object when absent or not an object. */
    private static JsonObject section(JsonObject parent, String key) {
        // The fresh empty object is detached from parent, so anything added to it is lost; callers
        // only read from it, and chained section calls never meet a null.
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonObject()) return new JsonObject();
        return parent.getAsJsonObject(key);
    }

    /**
     * Null for a null object, a missing key, a non-primitive value or one that does not parse as a
     * number; a numeric string such as "2.5" is read as 2.5.
     */
    private static Double readNumber(JsonObject object, String key) {
        try {
            if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) return null;
            return object.get(key).getAsDouble();
        } catch (Exception e) {
            return null;
        }
    }

    private static double readDouble(JsonObject object, String key, double fallback) {
        Double value = readNumber(object, key);
        return value != null ? value : fallback;
    }

    /**
     * A string primitive is true only when it reads "true" ignoring case; any other string, or a
     * number, gives false rather than the fallback.
     */
    private static boolean readBoolean(JsonObject object, String key, boolean fallback) {
        try {
            return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsBoolean() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Any primitive is accepted, so a number or boolean comes back as its text.
     */
    private static String readString(JsonObject object, String key, String fallback) {
        try {
            return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsString() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Bound of a [min, max] entry: idx 0 is min, 1 is max. A single number stands for both
     * bounds; anything else gives the fallback.
     */
    private static double readBound(JsonObject object, String key, int idx, double fallback) {
        // Example: [3, 6] gives 3 for idx 0 and 6 for idx 1; [4] gives 4 for both; 5 gives 5 for
        // both; [] or a non-numeric value gives the fallback; entries past the second are ignored.
        try {
            if (object == null || !object.has(key)) return fallback;
            JsonElement value = object.get(key);
            if (value.isJsonArray()) {
                JsonArray pair = value.getAsJsonArray();
                if (pair.size() == 0) return fallback;
                return pair.get(Math.min(idx == 0 ? 0 : 1, pair.size() - 1)).getAsDouble();
            }
            return value.getAsDouble();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Skips keys starting with "_" and non-primitive values; values are trimmed and upper-cased,
     * so "sword": " epee_1_main" gives sword → EPEE_1_MAIN. With lowerCaseKeys, keys differing
     * only in case collapse and the later one wins.
     */
    private static Map<String, String> readStringTable(JsonObject table, boolean lowerCaseKeys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : table.entrySet()) {
            if (entry.getKey().startsWith("_") || !entry.getValue().isJsonPrimitive()) continue;
            String key = lowerCaseKeys ? entry.getKey().toLowerCase(Locale.ROOT) : entry.getKey();
            out.put(key, entry.getValue().getAsString().trim().toUpperCase(Locale.ROOT));
        }
        return out;
    }

    /** Rarity from its constant name, case ignored; COMMUNE_RARE is read as COMMUN_RARE. Null if unknown. */
    private static MobRarity parseRarity(String name) {
        if (name == null) return null;
        try {
            // valueOf throws for an unknown name; the catch turns that into null.
            return MobRarity.valueOf(name.trim().toUpperCase(Locale.ROOT).replace("COMMUNE_RARE", "COMMUN_RARE"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive lookup in the last loaded sheets; always null before the first load.
     */
    private static JsonObject sheet(String itemId) {
        return itemId == null ? null : sheets.get(itemId);
    }

    /** The block of one rarity in a sheet, or null. */
    private static JsonObject rarityBlock(String itemId, MobRarity rarity) {
        // Scans the keys rather than looking up rarity.name(), so a block keyed "rare" or
        // "COMMUNE_RARE" is still found; if two keys name the same rarity, the first in file order
        // wins.
        JsonObject sheet = sheet(itemId);
        if (sheet == null || rarity == null) return null;
        JsonObject rarities = section(sheet, "rarities");
        for (Map.Entry<String, JsonElement> entry : rarities.entrySet()) {
            if (entry.getValue().isJsonObject() && parseRarity(entry.getKey()) == rarity) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    private static double sheetBound(String itemId, MobRarity rarity, String key, int idx) {
        // No sheet, no block for the rarity or no key: 0, which the roller treats as no stat.
        return readBound(rarityBlock(itemId, rarity), key, idx, 0.0);
    }

    /** Value of a per-rarity table, or the built-in default of that rarity. */
    private static double rarityValue(JsonObject table, MobRarity rarity, double fallback) {
        // A present but non-numeric entry also falls back, e.g. "RARE": "high" gives the built-in
        // value.
        return readDouble(table, rarity.name(), fallback);
    }

    // ═══════════════════════════════════════════
    // FICHES PAR OBJET
    // ═══════════════════════════════════════════

    public static boolean hasStatsFiche(String itemId) {
        // True only for ids present under items at the last load; a registered sheet counts only
        // once a load has merged it in.
        return sheet(itemId) != null;
    }

    public static boolean hasRarityBlock(String itemId, MobRarity rarity) {
        return rarityBlock(itemId, rarity) != null;
    }

    /** Rareté imposée par la fiche, ou null. */
    public static MobRarity getFixedRarity(String itemId) {
        // A missing sheet, a missing key and an unknown name all give null.
        return parseRarity(readString(sheet(itemId), "fixed_rarity", null));
    }

    /**
     * Raretés de la fiche, dans l'ordre des raretés ; la seule rareté imposée si la fiche en a
     * une. Vide sans fiche.
     */
    public static List<MobRarity> getAvailableRarities(String itemId) {
        // A fixed rarity is returned alone even when the sheet has no block for it; otherwise the
        // EnumSet yields rarities in declaration order, whatever their order in the file.
        JsonObject sheet = sheet(itemId);
        if (sheet == null) return List.of();
        MobRarity fixed = getFixedRarity(itemId);
        if (fixed != null) return List.of(fixed);
        EnumSet<MobRarity> found = EnumSet.noneOf(MobRarity.class);
        for (Map.Entry<String, JsonElement> entry : section(sheet, "rarities").entrySet()) {
            MobRarity rarity = parseRarity(entry.getKey());
            if (rarity != null && entry.getValue().isJsonObject()) found.add(rarity);
        }
        return List.copyOf(found);
    }

    /** Stats majeures tirables en bonus ; toutes si la fiche n'en liste pas. */
    public static List<MajorStatType> getAllowedBonusStats(String itemId) {
        JsonObject sheet = sheet(itemId);
        // Only a missing or non-array entry opens every stat; an array with no recognised name
        // gives an empty list.
        if (sheet == null || !sheet.has("allowed_bonus_stats") || !sheet.get("allowed_bonus_stats").isJsonArray()) {
            return List.of(MajorStatType.values());
        }
        List<MajorStatType> allowed = new ArrayList<>();
        for (JsonElement element : sheet.getAsJsonArray("allowed_bonus_stats")) {
            if (!element.isJsonPrimitive()) continue;
            for (MajorStatType stat : MajorStatType.values()) {
                // Names match ignoring case and surrounding spaces; a stat listed twice is kept
                // once, in first-seen order.
                if (stat.name().equalsIgnoreCase(element.getAsString().trim()) && !allowed.contains(stat)) {
                    allowed.add(stat);
                }
            }
        }
        return allowed;
    }

    public static Map<String, Double> getFixedElementDamagePercents(String itemId) {
        return readElementTable(sheet(itemId), "element_damage_percent");
    }

    public static Map<String, Double> getFixedElementResistancePercents(String itemId) {
        return readElementTable(sheet(itemId), "element_resistance_percent");
    }

    /**
     * Keys starting with "_" and non-numeric values are skipped, and no sheet gives an empty map,
     * e.g. {"feu": 5, "eau": "x"} yields {feu=5.0}.
     */
    private static Map<String, Double> readElementTable(JsonObject sheet, String key) {
        Map<String, Double> out = new LinkedHashMap<>();
        JsonObject table = section(sheet, key);
        for (Map.Entry<String, JsonElement> entry : table.entrySet()) {
            Double value = readNumber(table, entry.getKey());
            if (!entry.getKey().startsWith("_") && value != null) out.put(entry.getKey(), value);
        }
        return out;
    }

    public static boolean isRandomSchool(String itemId) {
        return readBoolean(sheet(itemId), "random_school", false);
    }

    public static boolean isBossLootOnly(String itemId) {
        return readBoolean(sheet(itemId), "boss_loot_only", false);
    }

    /**
     * Recharge du tir de bâton, en ticks. L'id de registre ("modid:baton") est aussi cherché sous
     * son id de config "calnotia:baton". 80 sans fiche.
     */
    public static int getBoltCooldownTicks(String itemId) {
        JsonObject sheet = sheet(itemId);
        // Tried only when the exact id has no sheet; everything after the first colon is kept, so
        // "a:b:c" is looked up as "calnotia:b:c".
        if (sheet == null && itemId != null && itemId.indexOf(':') >= 0) {
            sheet = sheet("calnotia:" + itemId.substring(itemId.indexOf(':') + 1));
        }
        // Rounded to the nearest tick, e.g. 79.6 gives 80.
        return (int) Math.round(readDouble(sheet, "bolt_cooldown_ticks", 80.0));
    }

    /**
     * Each min/max pair reads the same key with idx 0 or 1, so a key holding one number gives
     * equal min and max; every one gives 0 without a matching sheet block.
     */
    public static double getPhysicalArmorMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "physical_armor", 0); }
    public static double getPhysicalArmorMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "physical_armor", 1); }
    public static double getMagicArmorMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "magic_armor", 0); }
    public static double getMagicArmorMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "magic_armor", 1); }
    public static double getPhysicalDamageMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "physical_damage", 0); }
    public static double getPhysicalDamageMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "physical_damage", 1); }
    public static double getMagicDamageMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "magic_damage", 0); }
    public static double getMagicDamageMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "magic_damage", 1); }
    public static double getRangedDamageMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "ranged_damage", 0); }
    public static double getRangedDamageMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "ranged_damage", 1); }
    public static double getArmorPenPhysMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "armor_pen_phys", 0); }
    public static double getArmorPenPhysMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "armor_pen_phys", 1); }
    public static double getArmorPenMagicMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "armor_pen_magic", 0); }
    public static double getArmorPenMagicMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "armor_pen_magic", 1); }
    public static double getBlockChanceMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "block_chance", 0); }
    public static double getBlockChanceMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "block_chance", 1); }
    public static double getBlockScoreMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "block_score", 0); }
    public static double getBlockScoreMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "block_score", 1); }
    public static double getPerfectBlockChanceMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "perfect_block_chance", 0); }
    public static double getPerfectBlockChanceMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "perfect_block_chance", 1); }
    /**
     * By default only the staff sheet sets mana_cost, e.g. [5, 6] at ordinal 0.
     */
    public static double getManaCostMin(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "mana_cost", 0); }
    public static double getManaCostMax(String itemId, MobRarity rarity) { return sheetBound(itemId, rarity, "mana_cost", 1); }

    /** Emplacements de stats bonus garantis par la fiche pour cette rareté (0 sans bloc). */
    public static int getBonusStatSlots(String itemId, MobRarity rarity) {
        // Rounded to the nearest int, so 2.5 gives 3; no block gives 0.
        return (int) Math.round(readDouble(rarityBlock(itemId, rarity), "bonus_stat_slots", 0.0));
    }

    public static int getBonusStatPointsMin(String itemId, MobRarity rarity) {
        // Default blocks hold [1, max], so the minimum is 1 whenever a block exists; a single
        // number gives the same min and max.
        return (int) Math.round(sheetBound(itemId, rarity, "bonus_stat_points", 0));
    }

    public static int getBonusStatPointsMax(String itemId, MobRarity rarity) {
        return (int) Math.round(sheetBound(itemId, rarity, "bonus_stat_points", 1));
    }

    // ═══════════════════════════════════════════
    // BARÈME GÉNÉRIQUE (objets sans fiche)
    // ═══════════════════════════════════════════

    /** Armure générique d'un emplacement : idx 0 = min, 1 = max. */
    public static double getGenericArmor(MobRarity rarity, GenericArmorSlot slot, int idx) {
        // Path generic.armor.<RARITY>.<slot>; any missing level falls through to the computed
        // default, e.g. chest at ordinal 0 gives 6 × 0.32 = 1.9 to 12 × 0.32 = 3.8 after rounding.
        if (rarity == null || slot == null) return 0.0;
        JsonObject slots = section(section(section(cachedRoot, "generic"), "armor"), rarity.name());
        return readBound(slots, slot.name().toLowerCase(Locale.ROOT), idx, genericArmorDefault(rarity, slot, idx));
    }

    /**
     * Missing table entries fall back to WEAPON_DAMAGE, e.g. ordinal 1 gives 6 and 11.
     */
    public static double getGenericWeaponDamage(MobRarity rarity, int idx) {
        if (rarity == null) return 0.0;
        return readBound(section(section(cachedRoot, "generic"), "weapon_damage"), rarity.name(), idx,
                WEAPON_DAMAGE[rarity.ordinal()][idx == 0 ? 0 : 1]);
    }

    public static double getGenericWeaponPenetration(MobRarity rarity, int idx) {
        if (rarity == null) return 0.0;
        return readBound(section(section(cachedRoot, "generic"), "weapon_penetration"), rarity.name(), idx,
                WEAPON_PENETRATION[rarity.ordinal()][idx == 0 ? 0 : 1]);
    }

    public static double getGenericPhysicalWeight() {
        // Negative values are clamped to 0, so a weight can switch a kind off but never go below
        // zero.
        return Math.max(0.0, readDouble(section(cachedRoot, "generic"), "physical_weight", 3.0));
    }

    public static double getGenericMagicalWeight() {
        return Math.max(0.0, readDouble(section(cachedRoot, "generic"), "magical_weight", 1.0));
    }

    // ═══════════════════════════════════════════
    // RÈGLES GLOBALES
    // ═══════════════════════════════════════════

    /** Rareté la plus haute dont le niveau de monstre minimal est atteint ; BASIQUE au pire. */
    public static MobRarity getMaxRarityForLevel(int mobLevel) {
        // The loop does not stop at the first unmet level: the last rarity in declaration order
        // whose threshold is met wins. With the defaults a level-20 mob meets 1, 5 and 15 but not
        // 30, so the third rarity is returned; a level-0 mob meets none and keeps BASIQUE.
        JsonObject table = section(section(cachedRoot, "rarity_rules"), "min_mob_level");
        MobRarity best = MobRarity.BASIQUE;
        for (MobRarity rarity : MobRarity.values()) {
            if (mobLevel >= rarityValue(table, rarity, MIN_MOB_LEVEL[rarity.ordinal()])) best = rarity;
        }
        return best;
    }

    public static int getRequiredLevelForRarity(MobRarity rarity) {
        if (rarity == null) return 0;
        JsonObject table = section(section(cachedRoot, "rarity_rules"), "required_player_level");
        // Rounded to an int; a null rarity gives 0, which the REQUIRED_LEVEL rule counts as no
        // requirement.
        return (int) Math.round(rarityValue(table, rarity, REQUIRED_LEVEL[rarity.ordinal()]));
    }

    public static double getDurabilityMultiplierMin(MobRarity rarity) {
        // Null gives 1.0 for both bounds; otherwise the rarity's durability_multiplier pair, or
        // its DURABILITY row as fallback.
        if (rarity == null) return 1.0;
        return readBound(section(section(cachedRoot, "rarity_rules"), "durability_multiplier"), rarity.name(), 0,
                DURABILITY[rarity.ordinal()][0]);
    }

    public static double getDurabilityMultiplierMax(MobRarity rarity) {
        if (rarity == null) return 1.0;
        return readBound(section(section(cachedRoot, "rarity_rules"), "durability_multiplier"), rarity.name(), 1,
                DURABILITY[rarity.ordinal()][1]);
    }

    public static boolean isGoldDurabilityLikeIron() {
        return readBoolean(section(cachedRoot, "rarity_rules"), "gold_durability_like_iron", true);
    }

    public static double getExtraSlotChance() {
        return readDouble(section(cachedRoot, "bonus_slots"), "extra_slot_chance", 0.2);
    }

    public static double getDoubleExtraSlotChance() {
        return readDouble(section(cachedRoot, "bonus_slots"), "double_extra_slot_chance", 0.05);
    }

    public static int getAbsoluteSlotCap() {
        // Rounded to the nearest int, so 4.6 gives 5.
        return (int) Math.round(readDouble(section(cachedRoot, "bonus_slots"), "absolute_slot_cap", 5.0));
    }

    public static double getBudgetBonusPerExtraSlot() {
        return readDouble(section(cachedRoot, "bonus_slots"), "budget_bonus_per_extra_slot", 0.15);
    }

    public static double getTwoHandedDamageMultiplier() {
        return readDouble(section(cachedRoot, "two_handed"), "damage_multiplier", 1.5);
    }

    public static double getTwoHandedPenetrationMultiplier() {
        return readDouble(section(cachedRoot, "two_handed"), "penetration_multiplier", 1.25);
    }

    public static double getWeaponSpeedFloor() {
        return readDouble(section(cachedRoot, "classification"), "weapon_speed_floor", 1.0);
    }

    public static double getMinAttackDamageForWeapon() {
        return readDouble(section(cachedRoot, "classification"), "min_attack_damage_for_weapon", 3.0);
    }

    // ═══════════════════════════════════════════
    // OBJETS DES AUTRES MODS
    // ═══════════════════════════════════════════

    public static double getExternalModStatMultiplier() {
        return readDouble(section(cachedRoot, "external_mods"), "stat_multiplier", 0.8);
    }

    public static Set<String> getExternalModKeptAttributes() {
        // The set published by apply; before the first load it is the built-in list.
        return keptAttributes;
    }

    public static boolean isRelativeClassificationEnabled() {
        return readBoolean(section(cachedRoot, "external_mods"), "relative_classification", true);
    }

    /** Null when the configured name is not a rarity, which opens every rarity. */
    public static MobRarity getExternalWeaponMaxRarity() {
        return parseRarity(readString(section(cachedRoot, "external_mods"), "weapon_max_rarity", MobRarity.LEGENDAIRE.name()));
    }

    public static MobRarity getExternalArmorMaxRarity() {
        return parseRarity(readString(section(cachedRoot, "external_mods"), "armor_max_rarity", MobRarity.LEGENDAIRE.name()));
    }

    public static MobRarity getExternalRangedMaxRarity() {
        // Parsed like the weapon and armour limits, so a name that is not a rarity gives null.
        return parseRarity(readString(section(cachedRoot, "external_mods"), "ranged_max_rarity", MobRarity.RARE.name()));
    }

    public static double getExternalWeaponQuota(MobRarity rarity) {
        if (rarity == null) return 0.0;
        // A null rarity gets a quota of 0.
        return rarityValue(section(section(cachedRoot, "external_mods"), "weapon_quota"), rarity, EXTERNAL_QUOTA[rarity.ordinal()]);
    }

    public static double getExternalArmorQuota(MobRarity rarity) {
        if (rarity == null) return 0.0;
        return rarityValue(section(section(cachedRoot, "external_mods"), "armor_quota"), rarity, EXTERNAL_QUOTA[rarity.ordinal()]);
    }

    public static double getExternalWeaponRarityThreshold(MobRarity rarity) {
        // A null rarity gets Double.MAX_VALUE, which no finite score reaches.
        if (rarity == null) return Double.MAX_VALUE;
        return rarityValue(section(section(cachedRoot, "external_mods"), "weapon_rarity_threshold"), rarity,
                EXTERNAL_WEAPON_THRESHOLD[rarity.ordinal()]);
    }

    public static double getExternalArmorRarityThreshold(MobRarity rarity) {
        if (rarity == null) return Double.MAX_VALUE;
        return rarityValue(section(section(cachedRoot, "external_mods"), "armor_rarity_threshold"), rarity,
                EXTERNAL_ARMOR_THRESHOLD[rarity.ordinal()]);
    }

    // ═══════════════════════════════════════════
    // TABLES
    // ═══════════════════════════════════════════

    /** Objets du pool vanilla (id → raretés), dans l'ordre du fichier. */
    public static Map<String, List<MobRarity>> getVanillaPoolItems() {
        // Unmodifiable view replaced on each load; a caller holding an older map keeps seeing its
        // older contents.
        return vanillaPoolItems;
    }

    /** Id d'objet ou de config → nom de type d'arme (weapon_type des fiches, puis by_item). */
    public static Map<String, String> getWeaponTypeByItem() {
        // The same reference createOrMergeDefaultConfig passes to the classifier.
        return weaponTypeByItem;
    }

    /** Catégorie Better Combat (minuscules) → nom de type d'arme. */
    public static Map<String, String> getWeaponTypeByBetterCombatCategory() {
        return weaponTypeByCategory;
    }

    /** Bonus d'auto-attaque propres aux fiches : clés item.speed.&lt;id&gt; / item.auto.&lt;id&gt;. */
    public static Map<String, Double> getWeaponAttackOverrides() {
        // Values are the raw percents from each sheet's attack_speed_percent and
        // auto_damage_percent.
        return weaponAttackOverrides;
    }
}

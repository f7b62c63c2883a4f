/*
 * Turns the notoriety reward file into per-NPC gift schedules and the settings for the strange
 * letter draw. createOrMergeDefaultConfig fills missing fields from built defaults and applies a
 * one-time repeat-interval migration. If the file is absent or changed, it rewrites it, then
 * parses it into two static volatile snapshots that get and strangeLetter hand out. NpcRewards
 * decides which gifts a level grants: explicit milestones first, then the repeat rule after
 * repeatAfterLevel. It can also find the previous level that granted anything. Parsing skips many
 * malformed entries, such as unusable levels, empty gift lists and gifts of no kind.
 */
package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Cadeaux des paliers de notoriété (npc_notoriety_rewards.json).
 *
 * Pour chaque PNJ : milestones = cadeaux par niveau ; au-delà de repeat_after_level,
 * repeat_gifts tous les repeat_every_levels niveaux (0 = jamais). Contient aussi les
 * réglages de la Lettre étrange (strange_letter).
 */
public final class NpcNotorietyRewardConfigLoader {

    private static final String FILE = "npc_notoriety_rewards.json";

    /** Un cadeau : un objet, des Valens d'intérêt, ou une lettre. */
    public record Gift(String itemId, int count, String letterRarity, double interestPercent) {

        /** Cadeau objet. */
        public boolean isItem() {
            // An empty item id counts as no item, so a gift written with "item": "" is dropped by
            // gifts() unless it also has a letter or interest. The three checks are independent,
            // and one gift may pass several.
            return itemId != null && !itemId.isEmpty();
        }

        /** Lettre étrange (ancienne forme), identifiée par sa rareté. */
        public boolean isLetter() {
            return letterRarity != null && !letterRarity.isEmpty();
        }

        /** Intérêt en Valens (Aldric). */
        public boolean isInterest() {
            // Zero or negative percentages are not interest, so an entry holding only such a value
            // is dropped.
            return interestPercent > 0.0;
        }
    }

    /**
     * @param repeatAfterLevel  au-delà de ce niveau, repeat_gifts prennent le relais
     * @param repeatEveryLevels tous les combien de niveaux (0 = jamais)
     */
    public record NpcRewards(TreeMap<Integer, List<Gift>> milestones, int repeatAfterLevel, int repeatEveryLevels,
                             List<Gift> repeatGifts) {

        /**
         * Les cadeaux du niveau donné : palier explicite, sinon cadeaux répétés.
         */
        public List<Gift> giftsFor(int level) {
            // An explicit milestone wins even on a level the repeat rule would also hit. With
            // repeatAfterLevel 30 and repeatEveryLevels 5, level 30 gets nothing from the rule
            // because it is not after 30. Levels 35 and 40 give repeatGifts, and 33 gives nothing.
            // With an interval of 1, every level from 31 on gives them; with 0, none do.
            List<Gift> explicit = milestones.get(level);
            if (explicit != null) {
                return explicit;
            }
            if (repeatEveryLevels > 0 && level > repeatAfterLevel
                    && (level - repeatAfterLevel) % repeatEveryLevels == 0) {
                return repeatGifts;
            }
            return List.of();
        }

        /**
         * Niveau du palier à cadeaux précédent, 0 s'il n'y en a pas.
         */
        public int previousGiftLevel(int level) {
            // Scans down one level at a time through giftsFor, so the work grows with the level.
            // With the shipped boost schedule, level 12 returns 10 and level 33 returns 32. Level
            // 1, or any level with no earlier gift, returns 0.
            for (int l = level - 1; l > 0; l--) {
                if (!giftsFor(l).isEmpty()) {
                    return l;
                }
            }
            return 0;
        }
    }

    /**
     * Keyed by NPC key exactly as written in the file. It stays empty until the first successful
     * load, so get returns null for every key before then.
     */
    private static volatile Map<String, NpcRewards> rewards = Collections.emptyMap();

    /**
     * Réglages de la Lettre étrange : poids par rareté, PNJ sources, objets exclus.
     */
    public record StrangeLetter(Map<String, Double> rarityWeights,
                                 List<String> cardSources,
                                 Set<String> excludedItems) {}

    /**
     * Empty settings until loaded, matching what parseStrangeLetter returns when the block is
     * missing.
     */
    private static volatile StrangeLetter strangeLetter = new StrangeLetter(Map.of(), List.of(), Set.of());

    /** Marqueur de la migration repeat_every_levels 5 -> 1 (appliquée une seule fois). */
    private static final String MIGRATION_REPEAT_EVERY_LEVEL = "_migration_gift_every_level_after_last_milestone";
    private static final String STRANGE_LETTER_ID = "aylelrpgleveling:recommendation_letter";
    private static final String SNOW_MAGE_CARD_ID = "aylelrpgleveling:mage_neige_card";

    public static StrangeLetter strangeLetter() {
        return strangeLetter;
    }

    private NpcNotorietyRewardConfigLoader() {
    }

    /**
     * The merge runs before the migration, so NPC blocks just added from defaults already hold 1
     * and are left untouched. Both snapshots are parsed from the in-memory object, which is the
     * content that was written.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            modified |= migrateRepeatEveryLevel(existing);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            rewards = parse(existing);
            strangeLetter = parseStrangeLetter(existing);
        } catch (Exception e) {
            // On failure, the stack trace is printed. Any snapshot not yet replaced keeps its
            // previous value, which is empty on the first load.
            e.printStackTrace();
        }
    }

    /**
     * Un seul passage : les PNJ réglés sur repeat_every_levels = 5 passent à 1
     * (cadeau à chaque niveau). Le marqueur empêche tout nouveau passage.
     */
    private static boolean migrateRepeatEveryLevel(JsonObject root) {
        // The marker makes this a single pass. Once it has been written, a value of 5 set later by
        // hand stays 5.
        if (root.has(MIGRATION_REPEAT_EVERY_LEVEL)) {
            return false;
        }
        if (root.has("npcs") && root.get("npcs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("npcs").entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject npc = e.getValue().getAsJsonObject();
                // A missing or non-integer repeat_every_levels reads as 0 here and is left alone.
                if (intOf(npc, "repeat_every_levels", 0) == 5) {
                    npc.addProperty("repeat_every_levels", 1);
                }
            }
        }
        // The marker is added even when there are no NPC blocks, so the first load always returns
        // true and triggers a write.
        root.addProperty(MIGRATION_REPEAT_EVERY_LEVEL, true);
        return true;
    }

    /**
     * Les cadeaux d'un PNJ, ou null si aucun n'est configuré.
     */
    public static NpcRewards get(String npcType) {
        // Returns null both for a null key and for an NPC with no block; artefact_master, for
        // example, has no default block.
        return npcType == null ? null : rewards.get(npcType);
    }

    /**
     * Builds the default tree that mergeMissingFields compares against. The _comment keys are
     * guidance for editors and are never parsed.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Cadeaux des paliers de notoriete. Pour chaque PNJ : milestones = cadeaux par "
                + "niveau ; apres repeat_after_level, repeat_gifts tous les repeat_every_levels niveaux "
                + "(1 = a chaque niveau). Cadeaux : {\"item\": \"mod:objet\", \"count\": N} (objet d'un mod "
                + "absent = saute), {\"letter\": ...} (ancienne forme : une Lettre etrange), "
                + "{\"interest_percent\": 10} (Aldric : ce pourcentage des Valens vendus depuis le palier "
                + "precedent). Un objet d'un mod installe mais pas encore cree (sort a venir) met son palier "
                + "en attente. Un joueur deja au-dessus d'un palier recoit ce qu'il a manque a sa prochaine "
                + "visite, une seule fois.");

        JsonObject npcs = new JsonObject();
        npcs.add("class_master", boostNpc("aylelrpgdrops:wisdom_elixir",
                item("aylelrpgleveling:class_change_scroll", 1)));
        npcs.add("job_master", boostNpc("aylelrpgjobs:companion_notebook",
                item("aylelrpgleveling:recommendation_letter", 1)));
        npcs.add("spell_master", boostNpc("aylelrpgspells:arcane_ink",
                item("aylelrpgleveling:recommendation_letter", 1)));
        npcs.add("pet_master", boostNpc("aylelrpgpets:tamer_treat",
                item("aylelrpgleveling:recommendation_letter", 1)));
        npcs.add("collector_master", boostNpc("aylelrpgdrops:gleaner_candy",
                item("aylelrpgleveling:recommendation_letter", 1)));
        // Aldric : 10 % d'intérêt tous les 5 niveaux jusqu'au 30, puis à chaque niveau.
        JsonObject aldric = new JsonObject();
        JsonObject milestones = new JsonObject();
        // Six explicit milestones at 5, 10, 15, 20, 25 and 30, each granting 10 % interest. The
        // repeat rule then continues at every level from 31 on.
        for (int level = 5; level <= 30; level += 5) {
            milestones.add(String.valueOf(level), list(interest(10.0)));
        }
        aldric.add("milestones", milestones);
        aldric.addProperty("repeat_after_level", 30);
        aldric.addProperty("repeat_every_levels", 1);
        aldric.add("repeat_gifts", list(interest(10.0)));
        npcs.add("item_buyer", aldric);
        // Grizzik : un seul cadeau, au 15, sans répétition.
        JsonObject grizzik = new JsonObject();
        JsonObject grizzikMilestones = new JsonObject();
        grizzikMilestones.add("15", list(item("aylelrpgjobs:job_change_scroll", 1)));
        grizzik.add("milestones", grizzikMilestones);
        grizzik.addProperty("repeat_after_level", 30);
        // An interval of 0 turns the repeat rule off. Level 15 is then the only gifted level, and
        // previousGiftLevel returns 15 for any level above it.
        grizzik.addProperty("repeat_every_levels", 0);
        grizzik.add("repeat_gifts", new JsonArray());
        npcs.add("goblin_banker", grizzik);
        // Tagalast : une carte du Mage des Neiges par palier.
        JsonObject tagalast = new JsonObject();
        JsonObject tagalastMilestones = new JsonObject();
        // Uses the same 5-to-30 grid as item_buyer with one card each, then one card at every
        // level after 30.
        for (int level = 5; level <= 30; level += 5) {
            tagalastMilestones.add(String.valueOf(level), list(item("aylelrpgleveling:mage_neige_card", 1)));
        }
        tagalast.add("milestones", tagalastMilestones);
        tagalast.addProperty("repeat_after_level", 30);
        tagalast.addProperty("repeat_every_levels", 1);
        tagalast.add("repeat_gifts", list(item("aylelrpgleveling:mage_neige_card", 1)));
        npcs.add("tagalast", tagalast);
        // Grelot : un livre de sort de neige par palier, puis un grimoire emballé.
        JsonObject grelot = new JsonObject();
        JsonObject grelotMilestones = new JsonObject();
        grelotMilestones.add("5", list(item("aylelrpgspells:snow_powder_book", 1)));
        grelotMilestones.add("10", list(item("aylelrpgspells:snowball_conductor_book", 1)));
        grelotMilestones.add("15", list(item("aylelrpgspells:rolling_snowball_book", 1)));
        grelotMilestones.add("20", list(item("aylelrpgspells:snowman_summon_book", 1)));
        grelotMilestones.add("25", list(item("aylelrpgspells:snow_storm_book", 1)));
        grelotMilestones.add("30", list(item("aylelrpgspells:avalanche_book", 1)));
        grelot.add("milestones", grelotMilestones);
        grelot.addProperty("repeat_after_level", 30);
        grelot.addProperty("repeat_every_levels", 1);
        grelot.add("repeat_gifts", list(item("aylelrpgspells:wrapped_snow_grimoire", 1)));
        npcs.add("grelot", grelot);
        root.add("npcs", npcs);

        root.addProperty("_comment_strange_letter", "Lettre etrange : au clic droit, une carte au hasard. "
                + "rarity_weights = chances par rarete (pas besoin de faire 100, ce sont des poids). "
                + "card_sources = PNJ dont les cartes peuvent sortir. excluded_items = objets jamais tires "
                + "(cartes de boss...). Une rarete sans carte disponible retombe sur la rarete d'en dessous.");
        JsonObject letterCfg = new JsonObject();
        JsonObject weights = new JsonObject();
        // These are relative weights, as the shipped note says, and need not sum to 100. Here 70,
        // 20, 7 and 3 happen to, so each reads directly as a percentage.
        weights.addProperty("COMMUN", 70);
        weights.addProperty("COMMUN_RARE", 20);
        weights.addProperty("RARE", 7);
        weights.addProperty("LEGENDAIRE", 3);
        letterCfg.add("rarity_weights", weights);
        JsonArray sources = new JsonArray();
        for (String npc : new String[]{"class_master", "job_master", "pet_master", "collector_master"}) {
            sources.add(npc);
        }
        letterCfg.add("card_sources", sources);
        JsonArray excluded = new JsonArray();
        // Empty by default, so no item is excluded until one is listed.
        letterCfg.add("excluded_items", excluded);
        root.add("strange_letter", letterCfg);
        return root;
    }

    private static StrangeLetter parseStrangeLetter(JsonObject root) {
        if (!root.has("strange_letter") || !root.get("strange_letter").isJsonObject()) {
            // A missing or non-object block gives empty settings rather than an error.
            return new StrangeLetter(Map.of(), List.of(), Set.of());
        }
        JsonObject o = root.getAsJsonObject("strange_letter");
        Map<String, Double> weights = new LinkedHashMap<>();
        if (o.has("rarity_weights") && o.get("rarity_weights").isJsonObject()) {
            // Weight keys are trimmed and upper-cased, so " rare " becomes RARE. Zero, negative
            // and non-numeric weights are dropped, and LinkedHashMap keeps the file's order.
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rarity_weights").entrySet()) {
                try {
                    double w = e.getValue().getAsDouble();
                    if (w > 0) {
                        weights.put(e.getKey().trim().toUpperCase(Locale.ROOT), w);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        List<String> sources = new ArrayList<>();
        Set<String> excluded = new HashSet<>();
        // Both arrays share one try. A non-array value or non-string entry stops reading at that
        // point: entries already collected are kept and everything after is skipped. An error in
        // card_sources therefore also skips excluded_items.
        try {
            if (o.has("card_sources")) {
                for (JsonElement e : o.getAsJsonArray("card_sources")) {
                    sources.add(e.getAsString().trim());
                }
            }
            if (o.has("excluded_items")) {
                for (JsonElement e : o.getAsJsonArray("excluded_items")) {
                    excluded.add(e.getAsString().trim());
                }
            }
        } catch (Exception ignored) {
        }
        // Wrapped as unmodifiable copies so callers cannot alter the snapshot that strangeLetter
        // hands out.
        return new StrangeLetter(Collections.unmodifiableMap(weights), List.copyOf(sources), Set.copyOf(excluded));
    }

    /**
     * PNJ à boost : l'objet de boost aux paliers 5/10/20/30 et en répétition,
     * une lettre au 15, palier25 au 25.
     */
    private static JsonObject boostNpc(String boostItem, JsonObject palier25) {
        // The schedule gives the boost item x1 at 5, x2 at 10, a recommendation letter at 15, x3
        // at 20, the palier25 gift at 25 and x4 at 30. After that it gives x1 at every level from
        // 31 on.
        JsonObject npc = new JsonObject();
        JsonObject m = new JsonObject();
        m.add("5", list(item(boostItem, 1)));
        m.add("10", list(item(boostItem, 2)));
        m.add("15", list(item("aylelrpgleveling:recommendation_letter", 1)));
        m.add("20", list(item(boostItem, 3)));
        m.add("25", list(palier25));
        m.add("30", list(item(boostItem, 4)));
        npc.add("milestones", m);
        npc.addProperty("repeat_after_level", 30);
        npc.addProperty("repeat_every_levels", 1);
        npc.add("repeat_gifts", list(item(boostItem, 1)));
        return npc;
    }

    private static JsonObject item(String id, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("item", id);
        o.addProperty("count", count);
        return o;
    }

    private static JsonObject interest(double percent) {
        JsonObject o = new JsonObject();
        o.addProperty("interest_percent", percent);
        return o;
    }

    private static JsonArray list(JsonObject gift) {
        // Wraps a single gift in an array, because gifts() only reads JSON arrays.
        JsonArray a = new JsonArray();
        a.add(gift);
        return a;
    }

    private static Map<String, NpcRewards> parse(JsonObject root) {
        // Keys in the npcs block become lookup keys as written. Non-object NPC values are skipped,
        // and the returned map is unmodifiable.
        Map<String, NpcRewards> out = new HashMap<>();
        if (!root.has("npcs") || !root.get("npcs").isJsonObject()) {
            return out;
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("npcs").entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject npc = e.getValue().getAsJsonObject();
            TreeMap<Integer, List<Gift>> milestones = new TreeMap<>();
            if (npc.has("milestones") && npc.get("milestones").isJsonObject()) {
                for (Map.Entry<String, JsonElement> m : npc.getAsJsonObject("milestones").entrySet()) {
                    try {
                        // Keys are parsed as integers after trimming, so "05" counts as level 5
                        // and "five" is skipped. Levels of 0 or below and levels with an empty
                        // gift list are dropped. TreeMap orders the remaining levels numerically,
                        // not in file order.
                        int level = Integer.parseInt(m.getKey().trim());
                        List<Gift> gifts = gifts(m.getValue());
                        if (level > 0 && !gifts.isEmpty()) {
                            milestones.put(level, gifts);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // A missing or non-integer repeat_after_level defaults to 30, and repeat_every_levels
            // defaults to 0. An NPC block without them therefore gets no repeat gifts.
            out.put(e.getKey(), new NpcRewards(milestones,
                    intOf(npc, "repeat_after_level", 30),
                    intOf(npc, "repeat_every_levels", 0),
                    gifts(npc.get("repeat_gifts"))));
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Lit une liste de cadeaux ({item, count} / {letter} / {interest_percent}).
     */
    private static List<Gift> gifts(JsonElement element) {
        // A missing or non-array value, such as an absent repeat_gifts, gives an empty immutable
        // list.
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }
        List<Gift> out = new ArrayList<>();
        for (JsonElement g : element.getAsJsonArray()) {
            if (!g.isJsonObject()) {
                continue;
            }
            JsonObject o = g.getAsJsonObject();
            String itemId = o.has("item") ? o.get("item").getAsString() : null;
            // Letter rarities are trimmed and upper-cased. A missing count is 1, and any count
            // below 1 becomes 1, so "count": 0 still gives one item.
            String letter = o.has("letter") ? o.get("letter").getAsString().trim().toUpperCase(Locale.ROOT) : null;
            double interest = o.has("interest_percent") ? o.get("interest_percent").getAsDouble() : 0.0;
            int count = o.has("count") ? Math.max(1, o.get("count").getAsInt()) : 1;
            Gift gift = new Gift(itemId, count, letter, interest);
            // An entry with no item id, no letter and no positive interest is ignored, for example
            // {"count": 3} on its own.
            if (!gift.isItem() && !gift.isLetter() && !gift.isInterest()) {
                continue;
            }
            out.add(gift);
        }
        return List.copyOf(out);
    }

    /**
     * Missing keys and values that cannot be read as an int, such as a word or an object, both
     * give the fallback.
     */
    private static int intOf(JsonObject o, String key, int fallback) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }
}

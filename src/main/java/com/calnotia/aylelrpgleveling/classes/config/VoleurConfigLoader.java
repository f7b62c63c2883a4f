package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Configuration de la classe Voleur (voleur_config.json) : Pickpocket, Instinct
 * du tueur, Marque du fil et actions furtives. Les valeurs par defaut manquantes
 * sont ajoutees au fichier existant sans toucher aux valeurs deja reglees.
 */
public class VoleurConfigLoader {

    private static final String FILE = "voleur_config.json";

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // The merge fills only keys missing from the loaded object, and the loaded object is
            // what gets written back. Values already tuned in the file therefore always win over
            // the defaults built here.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // A write happens only when the file is absent or the merge added keys. An unchanged
            // file is left untouched, so hand edits and their layout survive a restart. The
            // existence check also creates the file on first run, even if the merge reports no
            // change.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
        } catch (Exception e) {
            // Any failure in reading, merging or writing is only printed and never thrown. Startup
            // carries on, and the getters below still pass their own fallback values.
            e.printStackTrace();
        }
    }

    /**
     * Every default here must match the fallback in its getter below. If they differ, a freshly
     * written file and a file missing that key give different behaviour.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        // The _comment_ keys are stored as ordinary JSON properties and go through the same merge.
        // Editing the text of an existing key never reaches files already on disk; only a key name
        // not yet in the file gets added.
        root.addProperty("_comment_v2", "Configuration des compétences de la classe Voleur. Deux skills y sont réglés : Pickpocket (vol sur PNJ et sur joueur, témoins, cooldowns, tables de butin) et Instinct du tueur (une cible marquée tombe : endurance et recharges). Les clés de chaque skill sont préfixées par son nom.");

        // ---- Vol sur joueur ----
        root.addProperty("_comment_steal_mode", "true  = le joueur volé perd réellement l'argent (vol réel). false = l'argent est généré pour le voleur, la victime ne perd rien (vol RP). Dans les deux cas la victime reçoit le même message.");
        root.addProperty("player_steal_is_real", true);
        root.addProperty("_comment_success_chance_player_v2", "Chance de succès du pickpocket sur un joueur réel (0-100). skill_level_1 = carte +1, skill_level_2 = carte +2, skill_level_3 = carte +3 et au-delà. Les cartes +4 et +5 ne font plus progresser ce skill : elles sont réservées aux compétences à venir.");
        root.addProperty("success_chance_player_level_1", 3.0);
        root.addProperty("success_chance_player_level_2", 6.0);
        root.addProperty("success_chance_player_level_3", 10.0);

        // ---- Vol sur PNJ ----
        root.addProperty("_comment_success_chance_npc", "Chance de succès du pickpocket sur un PNJ (0-100). Plus élevé que sur joueur, mais l'échec met le village à dos.");
        root.addProperty("success_chance_npc_level_1", 20.0);
        root.addProperty("success_chance_npc_level_2", 35.0);
        root.addProperty("success_chance_npc_level_3", 50.0);

        // ---- Bonus Chance (stat) ----
        root.addProperty("_comment_chance_bonus", "Bonus de réussite par point de stat Chance (en pourcentage). Exemple : 0.05 = +0.05% par point. 100 pts Chance = +5%.");
        // Percentage points per point of Chance: 100 points × 0.05 = +5, so a level 1 NPC chance
        // of 20 becomes 25.
        root.addProperty("success_chance_bonus_per_point", 0.05);

        // ---- Table de butin PNJ (tirée après une réussite) ----
        // Les probabilités doivent totaliser 100.
        root.addProperty("_comment_npc_loot_table", "Table de butin sur PNJ, tirée après une réussite. Les probabilités doivent totaliser 100. Le palier 'jackpot' déclenche une annonce en chat à tous les joueurs connectés.");
        // The NPC tier chances add up to exactly 100: 90 + 8 + 1.5 + 0.49 + 0.01. Changing one
        // tier means rebalancing another to keep that total.
        root.addProperty("npc_loot_poor_chance", 90.0);
        root.addProperty("npc_loot_poor_min", 15);
        root.addProperty("npc_loot_poor_max", 150);
        root.addProperty("npc_loot_good_chance", 8.0);
        // Adjacent tiers share their boundary value (150, 750, 2250), so the same amount can come
        // from two tiers.
        root.addProperty("npc_loot_good_min", 150);
        root.addProperty("npc_loot_good_max", 750);
        root.addProperty("npc_loot_great_chance", 1.5);
        root.addProperty("npc_loot_great_min", 750);
        root.addProperty("npc_loot_great_max", 2250);
        root.addProperty("npc_loot_treasure_chance", 0.49);
        root.addProperty("npc_loot_treasure_min", 2250);
        root.addProperty("npc_loot_treasure_max", 7500);
        root.addProperty("npc_loot_jackpot_chance", 0.01);
        root.addProperty("npc_loot_jackpot_amount", 150000);

        // ---- Table de butin joueur (tirée après une réussite) ----
        // Part en POURCENTAGE du solde de la victime. Les probabilités doivent
        // totaliser 100. Pas de plafond.
        root.addProperty("_comment_player_loot_table", "Part du solde de la victime volée, tirée après une réussite. Les probabilités doivent totaliser 100. Aucun plafond : voler un joueur riche rapporte gros et expose à la riposte.");
        // The player tier chances add up to 100: 91 + 5 + 3 + 1. The percentages apply to the
        // victim's balance, so 0.5 on a balance of 20000 is 100.
        root.addProperty("player_loot_tier1_chance", 91.0);
        root.addProperty("player_loot_tier1_percent", 0.5);
        root.addProperty("player_loot_tier2_chance", 5.0);
        root.addProperty("player_loot_tier2_percent", 1.0);
        root.addProperty("player_loot_tier3_chance", 3.0);
        root.addProperty("player_loot_tier3_percent", 2.0);
        root.addProperty("player_loot_tier4_chance", 1.0);
        root.addProperty("player_loot_tier4_percent", 3.0);

        // ---- Vol en émeraudes sur PNJ ----
        // Utilisé quand ECOn est absent. La table de paliers ci-dessus ne
        // s'applique qu'aux valens.
        root.addProperty("_comment_steal_emeralds", "Montant volé en émeraudes sur les PNJ si ECOn est absent. La table de paliers ci-dessus ne s'applique qu'aux valens.");
        // The emerald ranges of consecutive levels meet at 3 and 8, so a level's lowest roll
        // equals the previous level's highest.
        root.addProperty("steal_emeralds_min_level_1", 1);
        root.addProperty("steal_emeralds_max_level_1", 3);
        root.addProperty("steal_emeralds_min_level_2", 3);
        root.addProperty("steal_emeralds_max_level_2", 8);
        root.addProperty("steal_emeralds_min_level_3", 8);
        root.addProperty("steal_emeralds_max_level_3", 20);

        // ---- Cooldown commun joueur et PNJ (en ticks) ----
        // Cooldown GLOBAL du skill, en ticks : le Voleur ne peut tenter qu'un vol
        // par période, quelle que soit la cible. Compteurs séparés PNJ / joueur.
        // 24000 ticks = 20 min réelles.
        root.addProperty("_comment_cooldown", "Cooldown GLOBAL du skill, en ticks : le Voleur ne peut tenter qu'un vol par période, quelle que soit la cible. Compteurs séparés PNJ / joueur. 24000 ticks = 20 min réelles.");
        // At 20 ticks per second, 24000 ticks is 1200 s, or 20 min, and 72000 is 60 min. The
        // player and NPC counters are read separately.
        root.addProperty("cooldown_npc_ticks", 24000);    // 20 min réelles
        root.addProperty("cooldown_player_ticks", 72000);  // 60 min réelles

        // ---- Durée de colère PNJ (ticks) ----
        root.addProperty("_comment_npc_anger", "Durée en ticks pendant laquelle un PNJ refuse de parler après un vol raté.");
        root.addProperty("npc_anger_duration_ticks", 24000); // 20 min réelles

        // ---- Temoins (vol sur PNJ a decouvert) ----
        // Chance de reperage = base + (bonus par temoin x nombre de temoins),
        // plafonnee. Un mur ou l'invisibilite protege du temoin.
        root.addProperty("_comment_witness", "Un vol sur PNJ réalisé à découvert peut être vu par un témoin (villageois ou golem) : le vol réussit, mais le village s'agite quand même. Un témoin ne compte que s'il a une ligne de vue dégagée : un mur protège. Être invisible annule tout jet de témoin. Chance de repérage = base + (bonus par témoin x nombre de témoins), plafonnée.");
        // With the defaults, the sighting chance is 10 + 8 × witnesses, capped at 85. Nine
        // witnesses give 82, and ten give 90, which is held at 85.
        root.addProperty("witness_radius_blocks", 16);
        root.addProperty("witness_base_chance", 10.0);
        root.addProperty("witness_chance_per_witness", 8.0);
        root.addProperty("witness_max_chance", 85.0);

        // ---- Golems : aggro sur le voleur apres un vol rate ----
        // Rayon (blocs) dans lequel les golems (fer et neige) s'agroent sur le
        // voleur apres un vol raté sur un PNJ, ou apres un vol repéré par un
        // témoin. Durée = 1 jour ingame (24000 ticks).
        root.addProperty("_comment_golem_aggro", "Rayon en blocs dans lequel les golems (fer et neige) s'agroent sur le voleur après un vol raté sur un PNJ, ou après un vol repéré par un témoin. Durée en ticks. 24000 = 1 jour ingame.");
        root.addProperty("golem_aggro_radius_blocks", 64);
        // 24000 ticks is one in-game day, which is also 20 real minutes.
        root.addProperty("golem_aggro_duration_ticks", 24000);

        // ---- Instinct du tueur (Voleur) ----
        // Une cible qui meurt en portant une Marque du fil du Voleur : % de sa mana
        // max rendue et % de la recharge totale retire a chacun de ses sorts en
        // recharge, au plus une fois par internal cooldown.
        root.addProperty("_comment_instinct", "Instinct du tueur (remplace la Riposte le 19/11/2026) : quand une cible qui porte une Marque du fil du Voleur meurt, il recupere instinct_mana_percent_level_N % de sa mana MAXIMUM (endurance avant le 29/11/2026 : instinct_endurance_percent_* ne sont plus lues), et chacun de ses sorts en recharge perd instinct_cooldown_percent_level_N % de sa recharge TOTALE (Calnotia RPG Spells). Au plus un declenchement toutes les instinct_internal_cooldown_ticks ticks. Niveau 1 = carte +2, niveau 2 = carte +3, niveau 3 = carte +4 et au-dela. Les anciennes cles riposte_* ne sont plus lues.");
        root.addProperty("instinct_mana_percent_level_1", 5.0);
        root.addProperty("instinct_mana_percent_level_2", 7.5);
        root.addProperty("instinct_mana_percent_level_3", 10.0);
        root.addProperty("instinct_cooldown_percent_level_1", 5.0);
        root.addProperty("instinct_cooldown_percent_level_2", 7.5);
        root.addProperty("instinct_cooldown_percent_level_3", 10.0);
        // 10 ticks is half a second at 20 ticks per second, so only kills closer together than
        // that are merged into one trigger.
        root.addProperty("instinct_internal_cooldown_ticks", 10);

        // ---- Marque du fil (Voleur) ----
        // Chaque dague du Voleur qui touche une cible pose une marque. A
        // thread_mark_marks_for_bleed marques, la cible saigne :
        // thread_mark_bleed_percent_level_N % de la puissance PHYSIQUE du Voleur,
        // repartis sur thread_mark_bleed_duration_ticks. Les marques s'effacent
        // thread_mark_expire_ticks apres la derniere posee.
        root.addProperty("_comment_thread_mark", "Marque du fil : chaque dague du Voleur qui touche (sorts de dagues d'Calnotia RPG Spells, riposte) pose une marque sur sa cible. A thread_mark_marks_for_bleed marques, la cible saigne : thread_mark_bleed_percent_level_N % de la PUISSANCE PHYSIQUE du Voleur (reduite une fois par l'armure physique de la cible), repartis sur thread_mark_bleed_duration_ticks (200 = 10 s), puis les marques repartent de zero. Les marques s'effacent thread_mark_expire_ticks apres la derniere posee (200 = 10 s). Niveau 1 = carte +1, niveau 2 = carte +2, niveau 3 = carte +3 et au-dela. Meme regle que tous les saignements (puissance physique) et brulures (puissance magique).");
        // Three marks trigger the bleed. The getter refuses less than 1, so a bleed always needs
        // at least one mark.
        root.addProperty("thread_mark_marks_for_bleed", 3);
        root.addProperty("thread_mark_expire_ticks", 200);
        root.addProperty("thread_mark_bleed_duration_ticks", 200);
        // Each percentage is spread over thread_mark_bleed_duration_ticks. At level 3 with the
        // defaults, that is 15 % of physical power over 200 ticks (10 s).
        root.addProperty("thread_mark_bleed_percent_level_1", 5.0);
        root.addProperty("thread_mark_bleed_percent_level_2", 10.0);
        root.addProperty("thread_mark_bleed_percent_level_3", 15.0);
        root.addProperty("_comment_pickpocket_spell", "Le Pickpocket n'est plus un passif (accroupi + clic droit) : c'est le sort Vol a la tire d'Calnotia RPG Spells, dont la recharge (2 min) est reglee dans le fichier de sorts. Leveling resout toujours le vol avec les reglages ci-dessus (chances, butin, temoins, colere), SANS les cooldown_*_ticks, et divise tous les gains par pickpocket_spell_gain_divisor (montants PNJ, emeraudes, jackpot et % du solde d'un joueur ; au moins 1). Le niveau du vol suit la carte : +1 = niveau 1, +2 = niveau 2, +3 et au-dela = niveau 3.");
        root.addProperty("pickpocket_spell_gain_divisor", 10.0);
        // Duel example: Larcin 40 against Vigilance 60 gives 40 / 100 = 40 %. The same thief
        // invisible has Larcin 60, which gives 60 / 120 = 50 %.
        root.addProperty("_comment_stealth_actions", "Depuis le 19/11/2026, le Vol a la tire (Voleur) et l'Empoisonnement (Assassin) se resolvent par un DUEL DE SCORES, sans plafond : reussite = Larcin / (Larcin + Vigilance). Larcin = Agilite + Precision du voleur ; Vigilance = Chance de la cible (joueur, villageois ou monstre, depuis sa fiche). Les situations MULTIPLIENT un score : stealth_*_larcin_multiplier (voleur invisible, dans le dos de la cible, accroupi), stealth_*_vigilance_multiplier (la cible regarde le voleur, ou elle est sur ses gardes), et chaque temoin qui voit le voleur ajoute stealth_witness_vigilance_percent % a la Vigilance (temoins : villageois, golems, joueurs hors du groupe du voleur, a witness_radius_blocks blocs, tournes vers lui, sans mur). Les cones sont en degres. En cas d'echec : victime et joueurs temoins prevenus sans nom, le voleur brille stealth_glow_ticks ticks, et la victime est sur ses gardes contre LUI pendant stealth_on_guard_ticks ticks (20 ticks = 1 s). Les anciennes cles success_chance_*, npc_loot_*, player_loot_*, witness_*_chance et pickpocket_spell_gain_divisor ne sont plus lues par le sort : les Valens voles se reglent dans le fichier de sorts d'Calnotia RPG Spells.");
        root.addProperty("stealth_invisible_larcin_multiplier", 1.5);
        root.addProperty("stealth_behind_larcin_multiplier", 1.25);
        root.addProperty("stealth_behind_cone_degrees", 120.0);
        root.addProperty("stealth_crouch_larcin_multiplier", 1.1);
        root.addProperty("stealth_watched_vigilance_multiplier", 1.5);
        root.addProperty("stealth_watched_cone_degrees", 120.0);
        root.addProperty("stealth_on_guard_vigilance_multiplier", 1.5);
        root.addProperty("stealth_on_guard_ticks", 6000);
        root.addProperty("stealth_witness_vigilance_percent", 20.0);
        root.addProperty("stealth_glow_ticks", 100);
        return root;
    }

    /**
     * Mode de vol sur joueur.
     * - true  : l'argent est VRAIMENT déduit chez la cible.
     * - false : la victime ne perd rien, l'argent est généré pour le voleur.
     * La victime reçoit le même message dans les deux cas.
     */
    public static boolean isPlayerStealReal() {
        // The default true matches the value written by buildDefaults, so a file missing the key
        // keeps real theft.
        return JsonConfigManager.getConfigBoolean(FILE, "player_steal_is_real", true);
    }

    // ================================================================
    // Chances de succès (0-100) par niveau de compétence
    // ================================================================

    public static double getSuccessChancePlayer(int skillLevel) {
        // Only 2 and 3 select their own key. Any other value, including 0, negatives and 4 or
        // more, reads the level 1 key, so callers must pass a level already reduced to 1..3.
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "success_chance_player_level_2", 6.0);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "success_chance_player_level_3", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "success_chance_player_level_1", 3.0);
        };
    }

    public static double getSuccessChanceNpc(int skillLevel) {
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "success_chance_npc_level_2", 35.0);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "success_chance_npc_level_3", 50.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "success_chance_npc_level_1", 20.0);
        };
    }

    /** Bonus en points de pourcentage par point de stat Chance. */
    public static double getSuccessChanceBonusPerPoint() {
        return JsonConfigManager.getConfigDouble(FILE, "success_chance_bonus_per_point", 0.05);
    }

    // ================================================================
    // Table de butin PNJ : paliers pauvre, bon, grand, tresor et jackpot.
    // ================================================================

    public static double getNpcLootPoorChance() { return JsonConfigManager.getConfigDouble(FILE, "npc_loot_poor_chance", 90.0); }
    /**
     * Read as an int, so a decimal value in the file goes through the manager's integer conversion
     * rather than being kept as a double.
     */
    public static int getNpcLootPoorMin() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_poor_min", 15); }
    public static int getNpcLootPoorMax() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_poor_max", 150); }

    public static double getNpcLootGoodChance() { return JsonConfigManager.getConfigDouble(FILE, "npc_loot_good_chance", 8.0); }
    public static int getNpcLootGoodMin() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_good_min", 150); }
    public static int getNpcLootGoodMax() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_good_max", 750); }

    public static double getNpcLootGreatChance() { return JsonConfigManager.getConfigDouble(FILE, "npc_loot_great_chance", 1.5); }
    public static int getNpcLootGreatMin() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_great_min", 750); }
    public static int getNpcLootGreatMax() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_great_max", 2250); }

    public static double getNpcLootTreasureChance() { return JsonConfigManager.getConfigDouble(FILE, "npc_loot_treasure_chance", 0.49); }
    public static int getNpcLootTreasureMin() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_treasure_min", 2250); }
    public static int getNpcLootTreasureMax() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_treasure_max", 7500); }

    public static double getNpcLootJackpotChance() { return JsonConfigManager.getConfigDouble(FILE, "npc_loot_jackpot_chance", 0.01); }
    public static int getNpcLootJackpotAmount() { return JsonConfigManager.getConfigInt(FILE, "npc_loot_jackpot_amount", 150000); }

    // ================================================================
    // Table de butin joueur : 4 paliers de % du solde de la victime.
    // ================================================================

    public static double getPlayerLootTier1Chance() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier1_chance", 91.0); }
    public static double getPlayerLootTier1Percent() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier1_percent", 0.5); }
    public static double getPlayerLootTier2Chance() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier2_chance", 5.0); }
    public static double getPlayerLootTier2Percent() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier2_percent", 1.0); }
    public static double getPlayerLootTier3Chance() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier3_chance", 3.0); }
    public static double getPlayerLootTier3Percent() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier3_percent", 2.0); }
    public static double getPlayerLootTier4Chance() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier4_chance", 1.0); }
    public static double getPlayerLootTier4Percent() { return JsonConfigManager.getConfigDouble(FILE, "player_loot_tier4_percent", 3.0); }

    // ================================================================
    // Vol en émeraudes -- bornes par niveau de compétence
    // ================================================================

    public static int getStealEmeraldsMin(int skillLevel) {
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigInt(FILE, "steal_emeralds_min_level_2", 3);
            case 3 -> JsonConfigManager.getConfigInt(FILE, "steal_emeralds_min_level_3", 8);
            default -> JsonConfigManager.getConfigInt(FILE, "steal_emeralds_min_level_1", 1);
        };
    }

    public static int getStealEmeraldsMax(int skillLevel) {
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigInt(FILE, "steal_emeralds_max_level_2", 8);
            case 3 -> JsonConfigManager.getConfigInt(FILE, "steal_emeralds_max_level_3", 20);
            default -> JsonConfigManager.getConfigInt(FILE, "steal_emeralds_max_level_1", 3);
        };
    }

    // ================================================================
    // Cooldown commun joueur et PNJ (en ticks)
    // ================================================================

    public static int getCooldownNpcTicks() {
        return JsonConfigManager.getConfigInt(FILE, "cooldown_npc_ticks", 24000);
    }

    public static int getCooldownPlayerTicks() {
        return JsonConfigManager.getConfigInt(FILE, "cooldown_player_ticks", 72000);
    }

    // ================================================================
    // Durée de colère PNJ (en ticks)
    // ================================================================

    public static int getNpcAngerDurationTicks() {
        return JsonConfigManager.getConfigInt(FILE, "npc_anger_duration_ticks", 24000);
    }

    // ================================================================
    // Temoins -- rayon de detection et chance de reperage.
    // ================================================================

    public static int getWitnessRadiusBlocks() {
        return JsonConfigManager.getConfigInt(FILE, "witness_radius_blocks", 16);
    }

    public static double getWitnessBaseChance() {
        return JsonConfigManager.getConfigDouble(FILE, "witness_base_chance", 10.0);
    }

    public static double getWitnessChancePerWitness() {
        return JsonConfigManager.getConfigDouble(FILE, "witness_chance_per_witness", 8.0);
    }

    public static double getWitnessMaxChance() {
        return JsonConfigManager.getConfigDouble(FILE, "witness_max_chance", 85.0);
    }

    public static int getGolemAggroRadiusBlocks() {
        return JsonConfigManager.getConfigInt(FILE, "golem_aggro_radius_blocks", 64);
    }

    public static int getGolemAggroDurationTicks() {
        return JsonConfigManager.getConfigInt(FILE, "golem_aggro_duration_ticks", 24000);
    }

    // ================================================================
    // Instinct du tueur -- paliers par carte +N (+2/+3/+4 -> niveaux 1/2/3).
    // ================================================================

    /** % de mana MAX rendu au Voleur par cible marquee tuee. */
    public static double getInstinctManaPercent(int skillLevel) {
        // A negative value in the file is clamped to 0, so this never returns a negative
        // percentage. As in the other per-level getters without a clamp on the level, only 2 and 3
        // pick their own key; every other level reads the level 1 key.
        return Math.max(0.0, switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "instinct_mana_percent_level_2", 7.5);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "instinct_mana_percent_level_3", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "instinct_mana_percent_level_1", 5.0);
        });
    }

    /** % de la recharge TOTALE retire a chaque sort en recharge sur le Voleur. */
    public static double getInstinctCooldownPercent(int skillLevel) {
        return Math.max(0.0, switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "instinct_cooldown_percent_level_2", 7.5);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "instinct_cooldown_percent_level_3", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "instinct_cooldown_percent_level_1", 5.0);
        });
    }

    /** Internal cooldown du declenchement de l'Instinct (en ticks). */
    public static int getInstinctInternalCooldownTicks() {
        // Floored at 0, so a negative value in the file never gives a negative internal cooldown.
        return Math.max(0, JsonConfigManager.getConfigInt(FILE, "instinct_internal_cooldown_ticks", 10));
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteChance(int skillLevel) {
        // No riposte_* key is among the defaults, so the merge never writes one to the file. These
        // getters return the file value only if someone adds the key by hand, and the inline
        // fallback otherwise.
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "riposte_chance_level_2", 25.0);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "riposte_chance_level_3", 35.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "riposte_chance_level_1", 15.0);
        };
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteDamagePercent() {
        return JsonConfigManager.getConfigDouble(FILE, "riposte_damage_percent", 110.0);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static int getRiposteMaxHits() {
        return JsonConfigManager.getConfigInt(FILE, "riposte_max_hits", 1);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteMaxDistanceBlocks() {
        return JsonConfigManager.getConfigDouble(FILE, "riposte_max_distance_blocks", 0.0);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteMeleeRangeBlocks() {
        return JsonConfigManager.getConfigDouble(FILE, "riposte_melee_range_blocks", 4.0);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static String getRiposteSoundMelee() {
        return JsonConfigManager.getConfigString(FILE, "riposte_sound_melee", "entity.player.attack.strong");
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static String getRiposteSoundRanged() {
        return JsonConfigManager.getConfigString(FILE, "riposte_sound_ranged", "item.trident.throw");
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteSoundVolume() {
        return JsonConfigManager.getConfigDouble(FILE, "riposte_sound_volume", 1.0);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteSoundPitch() {
        return JsonConfigManager.getConfigDouble(FILE, "riposte_sound_pitch", 1.0);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static int getRiposteParticleCount() {
        return JsonConfigManager.getConfigInt(FILE, "riposte_particle_count", 8);
    }

    /** Ancienne Riposte, remplacee par l'Instinct du tueur. */
    public static double getRiposteDaggerDamagePercent() {
        // Unlike the other riposte getters, this one is floored at 0, so a negative percentage is
        // never returned.
        return Math.max(0.0, JsonConfigManager.getConfigDouble(FILE, "riposte_dagger_damage_percent", 60.0));
    }

    // ================================================================
    // Marque du fil -- autres reglages (les % de saignement sont par carte).
    // ================================================================

    public static int getThreadMarkMarksForBleed() {
        // A floor of 1: a 0 or negative value in the file still requires one mark before bleeding.
        return Math.max(1, JsonConfigManager.getConfigInt(FILE, "thread_mark_marks_for_bleed", 3));
    }

    public static int getThreadMarkExpireTicks() {
        // A floor of 20 ticks (1 s): marks never expire in less than a second, whatever the file
        // says.
        return Math.max(20, JsonConfigManager.getConfigInt(FILE, "thread_mark_expire_ticks", 200));
    }

    public static int getThreadMarkBleedDurationTicks() {
        // The same 20-tick floor keeps the bleed spread over at least one second.
        return Math.max(20, JsonConfigManager.getConfigInt(FILE, "thread_mark_bleed_duration_ticks", 200));
    }

    /** % de la PUISSANCE PHYSIQUE du Voleur infliges par saignement (repartis sur la duree).
     *  0 % sous le niveau 1. */
    public static double getThreadMarkBleedPercent(int skillLevel) {
        // A level of 0 or less returns 0 without reading the file, so a card below +1 never
        // produces a bleed.
        if (skillLevel <= 0) {
            return 0.0;
        }
        // Unlike the other per-level getters, the level is capped at 3 here, so level 4 and above
        // read the level 3 key, while level 0 and below were already answered with 0 above.
        return Math.max(0.0, switch (Math.min(skillLevel, 3)) {
            case 1 -> JsonConfigManager.getConfigDouble(FILE, "thread_mark_bleed_percent_level_1", 5.0);
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "thread_mark_bleed_percent_level_2", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "thread_mark_bleed_percent_level_3", 15.0);
        });
    }

    // ================================================================
    // Actions furtives -- duel de scores Larcin / Vigilance.
    //
    // Les multiplicateurs sont bornes a 0 au minimum ; les cones (en degres)
    // sont bornes entre 1 et 360.
    // ================================================================

    private static double positive(String key, double fallback) {
        // Floors at 0 with no upper bound. A 0 multiplier zeroes the score it multiplies, and a
        // negative value in the file never reaches the duel.
        return Math.max(0.0, JsonConfigManager.getConfigDouble(FILE, key, fallback));
    }

    private static double cone(String key, double fallback) {
        // Clamped to 1..360 degrees. For example, 0 in the file gives 1, and 400 gives 360.
        return Math.max(1.0, Math.min(360.0, JsonConfigManager.getConfigDouble(FILE, key, fallback)));
    }

    public static double getStealthInvisibleLarcinMultiplier() {
        return positive("stealth_invisible_larcin_multiplier", 1.5);
    }

    public static double getStealthBehindLarcinMultiplier() {
        return positive("stealth_behind_larcin_multiplier", 1.25);
    }

    public static double getStealthBehindConeDegrees() {
        return cone("stealth_behind_cone_degrees", 120.0);
    }

    public static double getStealthCrouchLarcinMultiplier() {
        return positive("stealth_crouch_larcin_multiplier", 1.1);
    }

    public static double getStealthWatchedVigilanceMultiplier() {
        return positive("stealth_watched_vigilance_multiplier", 1.5);
    }

    public static double getStealthWatchedConeDegrees() {
        return cone("stealth_watched_cone_degrees", 120.0);
    }

    public static double getStealthOnGuardVigilanceMultiplier() {
        return positive("stealth_on_guard_vigilance_multiplier", 1.5);
    }

    /** Duree (ticks) pendant laquelle la cible d'un vol rate reste sur ses gardes. */
    public static int getStealthOnGuardTicks() {
        // Floored at 0, so a negative duration in the file becomes no on-guard period rather than
        // a negative one.
        return Math.max(0, JsonConfigManager.getConfigInt(FILE, "stealth_on_guard_ticks", 6000));
    }

    public static double getStealthWitnessVigilancePercent() {
        return positive("stealth_witness_vigilance_percent", 20.0);
    }

    /** Duree (ticks) pendant laquelle le voleur brille apres un vol rate. */
    public static int getStealthGlowTicks() {
        // Floored at 0, like the on-guard duration: a negative value gives no glow.
        return Math.max(0, JsonConfigManager.getConfigInt(FILE, "stealth_glow_ticks", 100));
    }

    /**
     * Diviseur des GAINS du pickpocket (montants PNJ, emeraudes, jackpot et % du
     * solde d'un joueur). Plancher de 1.
     */
    public static double getPickpocketSpellGainDivisor() {
        // A floor of 1 keeps the divisor from being zero, and a value below 1 can never multiply
        // gains. For example, 0.5 in the file gives 1. With the default 10, the jackpot of 150000
        // becomes 15000 and a poor NPC loot of 15..150 becomes 1.5..15.
        return Math.max(1.0, JsonConfigManager.getConfigDouble(FILE, "pickpocket_spell_gain_divisor", 10.0));
    }
}

/*
 * Loads party_config.json, fills in any missing default settings, and serves party, XP-share, loot
 * and damage-meter settings from an in-memory copy of the JSON tree. createOrMergeDefaultConfig
 * reads the file, drops the old low-member keys, merges in the defaults, writes the file back when
 * needed, and then swaps in the new tree. Until that first call the tree is empty, so every getter
 * returns its built-in default. The HUD interval and the XP radius are computed once per load. The
 * other getters re-read and clamp the tree on each call, and turn seconds into ticks at 20 per
 * second.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Configuration des groupes (party_config.json). Le fichier regroupe les
 * reglages du systeme de groupes, ainsi que le rayon de partage de l'XP, la
 * distribution du butin et le compteur de degats.
 *
 * Reglages du groupe lui-meme :
 * - Nombre maximum de membres (chef compris).
 * - Duree de validite d'une invitation.
 * - Mode de butin applique a un groupe qui vient de naitre.
 */
public class PartyConfigLoader {

    /**
     * File name handed to JsonConfigManager for reading, writing and resolving its path.
     */
    private static final String FILE = "party_config.json";

    private static final int DEFAULT_MAX_MEMBERS = 5;
    private static final int DEFAULT_INVITE_TIMEOUT_SECONDS = 60;
    private static final String DEFAULT_LOOT_MODE = PartyLootMode.RANDOM.getId();

    private static final int DEFAULT_HUD_SYNC_INTERVAL_TICKS = 10; // 20 ticks = 1 seconde

    private static final int DEFAULT_XP_SHARE_RADIUS = 100; // blocs
    /**
     * Contre la montee assistee : a partir de 6 niveaux de retard sur le plus
     * haut du groupe present, un membre garde 50 % de sa part ; a partir de
     * 11 niveaux, 10 %. Un membre moins en retard ne perd rien.
     */
    private static final int DEFAULT_LOW_MEMBER_HALF_GAP = 6;
    private static final int DEFAULT_LOW_MEMBER_HALF_XP_PERCENT = 50;
    /**
     * getLowMemberXpPercentForGap raises the far gap to at least the half gap, so the two tiers
     * stay in order.
     */
    private static final int DEFAULT_LOW_MEMBER_FAR_GAP = 11;
    private static final int DEFAULT_LOW_MEMBER_FAR_XP_PERCENT = 10;

    /**
     * % d'XP supplementaire par membre du groupe present dans le rayon (bonus
     * universel de groupe, seul = aucun, pas de palier). 10 = +20 % a 2 dans
     * le rayon, +50 % a 5. Vaut 0 pour desactiver le bonus.
     */
    private static final double DEFAULT_BONUS_PERCENT_PER_MEMBER = 10.0;

    /**
     * Default reservation: 60 s, which getLootReservationTicks turns into 1200 ticks.
     */
    private static final int DEFAULT_LOOT_RESERVATION_SECONDS = 60;
    private static final int DEFAULT_BOSS_ROLL_SECONDS = 30;
    private static final int DEFAULT_RESERVED_NOTICE_SECONDS = 2;

    /**
     * Replaced as a whole tree by createOrMergeDefaultConfig and never edited in place afterwards.
     * The volatile write lets reader threads see either the old tree or the new one.
     */
    private static volatile JsonObject cachedRoot = new JsonObject();
    /**
     * These two fields change only when createOrMergeDefaultConfig runs, so an edit to the file
     * takes effect only after a reload.
     */
    private static volatile int cachedHudSyncInterval = DEFAULT_HUD_SYNC_INTERVAL_TICKS;
    private static volatile int cachedXpShareRadius = DEFAULT_XP_SHARE_RADIUS;

    /**
     * Steps run in this order: remove the old keys, merge the defaults, write, publish the cache,
     * then recompute the two cached values.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);

            // Anciennes cles de penalite "par niveau de retard"
            // (low_member_level_gap / low_member_xp_percent), remplacees par
            // deux seuils. On retire ces cles sans les reinjecter pour ne pas
            // laisser du JSON mort dans le fichier.
            boolean modified = removeLegacyLowMemberKeys(existing, defaults);

            // The two results are ORed, so the file is rewritten if either step changed the tree.
            modified |= JsonConfigManager.mergeMissingFields(existing, defaults);

            // The file is also written when it does not exist yet, even if the tree was not
            // changed.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // The cache is published only after the write has succeeded; if the write throws, the
            // catch below installs the defaults instead.
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the program runs on fresh defaults, and the file on disk is left as
            // it is.
            cachedRoot = buildDefaults();
        }
        // Both cached values are recomputed after either branch, so a failed load also resets them
        // to values taken from the defaults.
        cachedHudSyncInterval = readHudSyncInterval();
        // Clamped to 8..512 blocks: 1000 gives 512, and 3 gives 8.
        cachedXpShareRadius = Math.max(8, Math.min(512, readSectionInt("xp", "share_radius_blocks", DEFAULT_XP_SHARE_RADIUS)));
    }

    /**
     * Returns true only when at least one of the two old keys was present under an "xp" object. A
     * missing or non-object "xp" section leaves the tree unchanged.
     */
    private static boolean removeLegacyLowMemberKeys(JsonObject existing, JsonObject defaults) {
        try {
            if (!existing.has("xp") || !existing.get("xp").isJsonObject()) return false;
            JsonObject xp = existing.getAsJsonObject("xp");
            if (!xp.has("low_member_level_gap") && !xp.has("low_member_xp_percent")) return false;
            xp.remove("low_member_level_gap");
            xp.remove("low_member_xp_percent");
            // On remplace aussi le commentaire de la section obsolete par la
            // version a jour pour que le fichier parle comme le code.
            existing.add("_comment_xp", defaults.get("_comment_xp").deepCopy());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a new tree on each call. Every "_comment_" key sits just before the section it
     * describes, so it appears next to it in the saved file.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment_party",
                "party : regles de base des groupes. "
                        + "max_members : nombre maximum de joueurs dans un groupe, chef compris (2 a 20). "
                        + "invite_timeout_seconds : duree de validite d'une invitation (10 a 600). "
                        + "default_loot_mode : mode de butin d'un groupe qui vient de naitre, "
                        + "le chef peut le changer ensuite (random, round_robin, free_for_all).");
        JsonObject party = new JsonObject();
        party.addProperty("max_members", DEFAULT_MAX_MEMBERS);
        party.addProperty("invite_timeout_seconds", DEFAULT_INVITE_TIMEOUT_SECONDS);
        party.addProperty("default_loot_mode", DEFAULT_LOOT_MODE);
        root.add("party", party);

        root.addProperty("_comment_hud",
                "hud : HUD de groupe. "
                        + "sync_interval_ticks : toutes les combien de ticks l'etat des membres "
                        + "(vie, mana, endurance, familiers) est verifie ; il n'est envoye que "
                        + "s'il a change. 20 ticks = 1 seconde (5 a 40).");
        JsonObject hud = new JsonObject();
        hud.addProperty("sync_interval_ticks", DEFAULT_HUD_SYNC_INTERVAL_TICKS);
        root.add("hud", hud);

        root.addProperty("_comment_xp",
                "xp : partage de l'XP des monstres. "
                        + "L'XP est divisee a parts egales entre les membres (avec une classe) "
                        + "a moins de share_radius_blocks du monstre, hauteur comprise, dans la "
                        + "meme dimension (8 a 512). Ce rayon sert aussi a l'ecart de niveau : "
                        + "un monstre est compare au membre le plus haut du groupe present dans "
                        + "ce rayon. "
                        + "Contre la montee assistee, un membre en retard sur le membre le plus "
                        + "haut present garde une partie de sa part : a partir de "
                        + "low_member_half_gap niveaux de retard, low_member_half_xp_percent % ; "
                        + "a partir de low_member_far_gap niveaux, low_member_far_xp_percent % "
                        + "(0 a 100). Ses familiers suivent sa part. "
                        + "bonus_percent_per_member : bonus d'XP du groupe, en % par membre present "
                        + "dans le rayon (seul : aucun bonus ; 10 = +20 % a 2, +50 % a 5), ajoute "
                        + "a l'XP du monstre AVANT le partage. Mettez 0 pour desactiver.");
        JsonObject xp = new JsonObject();
        xp.addProperty("share_radius_blocks", DEFAULT_XP_SHARE_RADIUS);
        xp.addProperty("low_member_half_gap", DEFAULT_LOW_MEMBER_HALF_GAP);
        xp.addProperty("low_member_half_xp_percent", DEFAULT_LOW_MEMBER_HALF_XP_PERCENT);
        xp.addProperty("low_member_far_gap", DEFAULT_LOW_MEMBER_FAR_GAP);
        xp.addProperty("low_member_far_xp_percent", DEFAULT_LOW_MEMBER_FAR_XP_PERCENT);
        xp.addProperty("bonus_percent_per_member", DEFAULT_BONUS_PERCENT_PER_MEMBER);
        root.add("xp", xp);

        root.addProperty("_comment_loot",
                "loot : partage du butin. "
                        + "En mode Aleatoire ou Chacun son tour, chaque objet lache par un monstre "
                        + "tue par le groupe est destine a un membre proche (rayon "
                        + "share_radius_blocks) : n'importe quel membre le ramasse aussitot "
                        + "(a la main ou par son ramasseur de Drops) et l'objet part dans "
                        + "l'inventaire du membre destine, sans attente. "
                        + "reservation_seconds : seul un objet de boss tombe aux pieds d'un gagnant "
                        + "a l'inventaire plein est reserve a lui pendant ce temps (5 a 600). "
                        + "boss_roll_seconds : temps laisse a chaque membre pour repondre "
                        + "Besoin ou Passer au butin d'un boss (boss_loot_config.json) ; sans "
                        + "reponse, il passe (5 a 120). "
                        + "reserved_notice_interval_seconds : un joueur qui marche sur un objet "
                        + "reserve a un autre voit « Reserve a X (encore N s) » au-dessus de sa barre "
                        + "d'action, au plus une fois par cet intervalle (1 a 10).");
        JsonObject loot = new JsonObject();
        loot.addProperty("reservation_seconds", DEFAULT_LOOT_RESERVATION_SECONDS);
        loot.addProperty("boss_roll_seconds", DEFAULT_BOSS_ROLL_SECONDS);
        loot.addProperty("reserved_notice_interval_seconds", DEFAULT_RESERVED_NOTICE_SECONDS);
        root.add("loot", loot);

        root.addProperty("_comment_damage_meter",
                "Compteur de degats (3e page de l'onglet Groupe) et mannequin d'entrainement. "
                        + "combat_timeout_seconds : sans degats pendant ce temps, le « combat en cours » "
                        + "repart a zero (3 a 60). "
                        + "active_gap_seconds : deux coups separes de moins que ce temps comptent comme "
                        + "du combat continu pour le DPS ; au-dela, le coup isole compte pour 1 s "
                        + "(1 a 30). "
                        + "refresh_ticks : rythme de mise a jour de la page ouverte (10 a 100). "
                        + "dummy_reset_seconds : le mannequin se remet au repos apres ce temps sans "
                        + "coup (3 a 60). "
                        + "dummy_dps_window_seconds : fenetre du DPS affiche au-dessus du mannequin "
                        + "(3 a 60).");
        // These damage-meter defaults are written as literals here and repeated as fallbacks in
        // the meter getters below, so both places must be changed together.
        JsonObject meter = new JsonObject();
        meter.addProperty("combat_timeout_seconds", 10);
        meter.addProperty("active_gap_seconds", 5);
        meter.addProperty("refresh_ticks", 20);
        meter.addProperty("dummy_reset_seconds", 10);
        meter.addProperty("dummy_dps_window_seconds", 10);
        root.add("damage_meter", meter);

        return root;
    }

    public static int getMaxMembers() {
        // Clamped to 2..20 members: a file value of 1 gives 2.
        return Math.max(2, Math.min(20, readInt("max_members", DEFAULT_MAX_MEMBERS)));
    }

    public static long getInviteTimeoutTicks() {
        // Clamped to 10..600 s. The 20L makes the multiplication use long, so 60 s becomes 1200
        // ticks.
        int seconds = Math.max(10, Math.min(600, readInt("invite_timeout_seconds", DEFAULT_INVITE_TIMEOUT_SECONDS)));
        return seconds * 20L;
    }

    public static PartyLootMode getDefaultLootMode() {
        try {
            JsonObject party = partySection();
            // A missing section or key gives RANDOM. An unknown id also gives RANDOM, through the
            // second argument of fromId.
            if (party == null || !party.has("default_loot_mode")) return PartyLootMode.RANDOM;
            return PartyLootMode.fromId(party.get("default_loot_mode").getAsString(), PartyLootMode.RANDOM);
        } catch (Exception ignored) {
            // A value that is not a string, or a "party" entry that is not an object, throws and
            // lands here.
            return PartyLootMode.RANDOM;
        }
    }

    public static int getHudSyncIntervalTicks() {
        // This is the value cached at load time, not a fresh read, so a reload is needed to pick
        // up a new value.
        return cachedHudSyncInterval;
    }

    public static int getXpShareRadius() {
        return cachedXpShareRadius;
    }

    /**
     * Taux d'XP (%) qu'un membre garde du fait de son ecart de niveau avec le
     * plus haut du groupe : 100 = sans malus, premier palier a partir de
     * low_member_half_gap niveaux de retard, second palier a partir de
     * low_member_far_gap.
     */
    public static int getLowMemberXpPercentForGap(int levelsBehind) {
        // The half gap is clamped to 1..10000. The far gap is then set to at least the half gap.
        // With defaults, 8 levels behind fails 8>=11 but passes 8>=6, giving 50; 11 or more levels
        // behind gives 10. If the file sets half=6 and far=4, far becomes 6, the far percent
        // applies from 6 levels, and the half tier is never reached.
        int halfGap = Math.max(1, Math.min(10000, readSectionInt(
                "xp", "low_member_half_gap", DEFAULT_LOW_MEMBER_HALF_GAP)));
        int farGap = Math.max(halfGap, Math.min(10000, readSectionInt(
                "xp", "low_member_far_gap", DEFAULT_LOW_MEMBER_FAR_GAP)));
        if (levelsBehind >= farGap) {
            return Math.max(0, Math.min(100, readSectionInt(
                    "xp", "low_member_far_xp_percent", DEFAULT_LOW_MEMBER_FAR_XP_PERCENT)));
        }
        if (levelsBehind >= halfGap) {
            return Math.max(0, Math.min(100, readSectionInt(
                    "xp", "low_member_half_xp_percent", DEFAULT_LOW_MEMBER_HALF_XP_PERCENT)));
        }
        // Any gap below the half gap gives 100, including zero and negative gaps (the member is
        // level with or above the top member).
        return 100;
    }

    /** Bonus d'XP universel du groupe, en % par membre present dans le rayon. */
    public static double getBonusPercentPerMember() {
        try {
            // The value is a double, so this reads it directly instead of going through
            // readSectionInt. The isJsonObject check avoids a cast failure.
            if (!cachedRoot.has("xp") || !cachedRoot.get("xp").isJsonObject()) {
                return DEFAULT_BONUS_PERCENT_PER_MEMBER;
            }
            JsonObject xp = cachedRoot.getAsJsonObject("xp");
            if (!xp.has("bonus_percent_per_member")) return DEFAULT_BONUS_PERCENT_PER_MEMBER;
            // Clamped to 0..100 percent. Any value that cannot be read as a double falls to the
            // catch.
            return Math.max(0.0, Math.min(100.0, xp.get("bonus_percent_per_member").getAsDouble()));
        } catch (Exception ignored) {
            return DEFAULT_BONUS_PERCENT_PER_MEMBER;
        }
    }

    public static long getLootReservationTicks() {
        // Clamped to 5..600 s, then converted to ticks.
        int seconds = Math.max(5, Math.min(600,
                readSectionInt("loot", "reservation_seconds", DEFAULT_LOOT_RESERVATION_SECONDS)));
        return seconds * 20L;
    }

    /** Temps pour repondre Besoin/Passer au butin d'un boss, en secondes. */
    public static int getBossRollSeconds() {
        // Unlike the loot getters around it, this one returns seconds, not ticks.
        return Math.max(5, Math.min(120,
                readSectionInt("loot", "boss_roll_seconds", DEFAULT_BOSS_ROLL_SECONDS)));
    }

    /** Temps minimal entre deux notifications « objet reserve a un autre » au meme joueur. */
    public static long getReservedNoticeIntervalTicks() {
        // Clamped to 1..10 s; the default of 2 s gives 40 ticks.
        int seconds = Math.max(1, Math.min(10,
                readSectionInt("loot", "reserved_notice_interval_seconds", DEFAULT_RESERVED_NOTICE_SECONDS)));
        return seconds * 20L;
    }

    public static long getMeterCombatTimeoutTicks() {
        // Clamped to 3..60 s, then converted to ticks; the default of 10 s gives 200 ticks.
        return Math.max(3, Math.min(60, readSectionInt("damage_meter", "combat_timeout_seconds", 10))) * 20L;
    }

    public static long getMeterActiveGapTicks() {
        // Clamped to 1..30 s; the default of 5 s gives 100 ticks.
        return Math.max(1, Math.min(30, readSectionInt("damage_meter", "active_gap_seconds", 5))) * 20L;
    }

    public static int getMeterRefreshTicks() {
        // Already in ticks, clamped to 10..100; the default of 20 is one refresh per second.
        return Math.max(10, Math.min(100, readSectionInt("damage_meter", "refresh_ticks", 20)));
    }

    public static long getDummyResetTicks() {
        // Clamped to 3..60 s, then converted to ticks.
        return Math.max(3, Math.min(60, readSectionInt("damage_meter", "dummy_reset_seconds", 10))) * 20L;
    }

    public static int getDummyDpsWindowTicks() {
        // Returns int ticks, while the other duration getters return long; 60 s at most gives
        // 1200, which fits in an int.
        return Math.max(3, Math.min(60, readSectionInt("damage_meter", "dummy_dps_window_seconds", 10))) * 20;
    }

    /**
     * Returns the fallback when the section or key is missing, when the section is not an object
     * (getAsJsonObject throws), or when the value cannot be read as an int. Clamping is left to
     * each caller.
     */
    private static int readSectionInt(String section, String key, int fallback) {
        try {
            if (!cachedRoot.has(section)) return fallback;
            JsonObject obj = cachedRoot.getAsJsonObject(section);
            if (!obj.has(key)) return fallback;
            return obj.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int readHudSyncInterval() {
        try {
            if (!cachedRoot.has("hud")) return DEFAULT_HUD_SYNC_INTERVAL_TICKS;
            JsonObject hud = cachedRoot.getAsJsonObject("hud");
            if (!hud.has("sync_interval_ticks")) return DEFAULT_HUD_SYNC_INTERVAL_TICKS;
            // Unlike readSectionInt, this method clamps the value itself, to 5..40 ticks.
            return Math.max(5, Math.min(40, hud.get("sync_interval_ticks").getAsInt()));
        } catch (Exception ignored) {
            return DEFAULT_HUD_SYNC_INTERVAL_TICKS;
        }
    }

    /**
     * Looks only in the "party" section; the other sections go through readSectionInt.
     */
    private static int readInt(String key, int fallback) {
        try {
            JsonObject party = partySection();
            if (party == null || !party.has(key)) return fallback;
            return party.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns null when "party" is absent. A "party" entry that is not an object throws here, and
     * both callers catch that.
     */
    private static JsonObject partySection() {
        if (!cachedRoot.has("party")) return null;
        return cachedRoot.getAsJsonObject("party");
    }
}

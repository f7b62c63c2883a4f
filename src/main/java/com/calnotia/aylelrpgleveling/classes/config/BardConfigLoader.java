package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Config des compétences de la classe Barde (fichier bard_config.json).
 * Ajout d'un nouveau champ : il est inséré grâce au merge au premier
 * démarrage suivant. Changements pris en compte au prochain redémarrage.
 */
public class BardConfigLoader {

    private static final String FILE = "bard_config.json";

    // Les barèmes sont indéxés par le niveau de la compétence sur la carte :
    // le niveau 1 de la compétence correspond à la carte +1, etc.
    // MÉLODIE DE RESTAURATION : toutes les X ticks, elle agit sur le Barde,
    // les membres de son groupe et leurs familiers/invocations. Le % des PV,
    // mana et endurance maximums est donné selon le niveau de la compétence
    // sur la carte : [0] = carte +1, [1] = carte +2, [2] = carte +3 et plus.
    private static volatile int auraIntervalTicks = 200;
    private static volatile double[] auraHealPercentByLevel = {2.5, 3.75, 5.0};
    private static volatile double[] auraRadiusByLevel = {20.0, 25.0, 30.0};

    // BOUCLIER : l'aura pose un bouclier de X % du mana maximum du Barde
    // (Muse comprise). Le % suit le même palier de carte que les soins
    // (+1, +2, +3 et plus). Le bouclier expire au bout de
    // aura_shield_duration_ticks. Avec Muse, il eclate et inflige
    // muse_burst_percent_level_N % de sa valeur de départ en degats magiques
    // (Son) dans un rayon de muse_burst_radius_blocks blocs. Garder
    // aura_shield_duration_ticks SOUS aura_interval_ticks : sinon le bouclier
    // suivant remplace l'ancien, qui n'eclate pas.
    private static volatile double[] auraShieldPercentByLevel = {2.5, 3.75, 5.0};
    private static volatile int auraShieldDurationTicks = 160;
    // MUSE : les soins ET les boucliers donnes par le Barde sont
    // augmentes de ce %. Ce palier suit le niveau de la compétence Muse sur
    // la carte (1 = carte +2, 2 = carte +3, 3 = carte +4 et plus)
    private static volatile double[] museBonusPercentByLevel = {5.0, 10.0, 15.0};
    private static volatile double[] museBurstPercentByLevel = {40.0, 50.0, 60.0};
    private static volatile double museBurstRadiusBlocks = 3.0;

    /**
     * Until this has run, every getter returns the field initialisers.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);

            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // existing is what gets written, so user values stay and only keys added by the merge
            // are new. A missing file is written even when nothing was merged.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE))
                    || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }

            // Les clés aura_heal_percent_level1/2 et aura_radius_level1/2 ne
            // sont plus lues (remplacées par les barèmes par niveau ci-dessous).
            auraIntervalTicks = Math.max(20, (int) readDouble(existing, "aura_interval_ticks", 200.0));
            // Each table is replaced by a new array rather than edited in place. A getter that
            // reads the volatile field once sees a whole old or a whole new table, never a mix.
            auraHealPercentByLevel = new double[]{
                    Math.max(0.0, readDouble(existing, "aura_heal_percent_level_1", 2.5)),
                    Math.max(0.0, readDouble(existing, "aura_heal_percent_level_2", 3.75)),
                    Math.max(0.0, readDouble(existing, "aura_heal_percent_level_3", 5.0))};
            // Radii have a floor of 1 block. The percentage tables only turn negatives into 0.
            auraRadiusByLevel = new double[]{
                    Math.max(1.0, readDouble(existing, "aura_radius_level_1", 20.0)),
                    Math.max(1.0, readDouble(existing, "aura_radius_level_2", 25.0)),
                    Math.max(1.0, readDouble(existing, "aura_radius_level_3", 30.0))};
            auraShieldPercentByLevel = new double[]{
                    Math.max(0.0, readDouble(existing, "aura_shield_percent_level_1", 2.5)),
                    Math.max(0.0, readDouble(existing, "aura_shield_percent_level_2", 3.75)),
                    Math.max(0.0, readDouble(existing, "aura_shield_percent_level_3", 5.0))};
            // Each value is clamped on its own, so the duration stays under the interval only if
            // the file keeps it there. With 200 and 160 the shield ends 40 ticks before the next
            // pulse.
            auraShieldDurationTicks = Math.max(20, (int) readDouble(existing, "aura_shield_duration_ticks", 160.0));
            museBonusPercentByLevel = new double[]{
                    Math.max(0.0, readDouble(existing, "muse_bonus_percent_level_1", 5.0)),
                    Math.max(0.0, readDouble(existing, "muse_bonus_percent_level_2", 10.0)),
                    Math.max(0.0, readDouble(existing, "muse_bonus_percent_level_3", 15.0))};
            museBurstPercentByLevel = new double[]{
                    Math.max(0.0, readDouble(existing, "muse_burst_percent_level_1", 40.0)),
                    Math.max(0.0, readDouble(existing, "muse_burst_percent_level_2", 50.0)),
                    Math.max(0.0, readDouble(existing, "muse_burst_percent_level_3", 60.0))};
            // Clamped to 0.5..16 blocks: 20 becomes 16 and 0.1 becomes 0.5.
            museBurstRadiusBlocks = Math.max(0.5, Math.min(16.0,
                    readDouble(existing, "muse_burst_radius_blocks", 3.0)));
        } catch (Exception e) {
            // A failure while reading, merging or writing skips every assignment after the failing
            // call. The getters then keep the values they had before, which are the initialisers
            // on the first run.
            e.printStackTrace();
        }
    }

    /**
     * Keep these numbers equal to the readDouble fallbacks and the field initialisers. The merge
     * writes these into the file, and the fallbacks only serve keys that fail to parse. Keys
     * starting with _comment are text and are never read.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Configuration des competences de la classe Barde. "
                        + "Prend effet au redemarrage. Les anciennes cles "
                        + "aura_heal_percent_level1/2 et aura_radius_level1/2 "
                        + "ne sont plus lues.");

        root.addProperty("_comment_melodie",
                "Melodie de Restauration : toutes les aura_interval_ticks "
                        + "(200 = 10 secondes), soigne un % des PV, mana et endurance max du Barde, "
                        + "des membres de son groupe et de leurs familiers/invocations dans le rayon "
                        + "(en blocs, hauteur comprise). Jamais un ennemi ni un joueur hors groupe. "
                        + "Niveau 1 = carte +1, niveau 2 = carte +2, niveau 3 = carte +3 et au-dela.");
        // Tick values are stored as integers but read back through readDouble and then cast.
        root.addProperty("aura_interval_ticks", 200);
        root.addProperty("aura_heal_percent_level_1", 2.5);
        root.addProperty("aura_heal_percent_level_2", 3.75);
        root.addProperty("aura_heal_percent_level_3", 5.0);
        root.addProperty("aura_radius_level_1", 20.0);
        root.addProperty("aura_radius_level_2", 25.0);
        root.addProperty("aura_radius_level_3", 30.0);

        root.addProperty("_comment_melodie_shield",
                "DEPUIS LE 08/11/2026 l'aura ne soigne plus : a chaque impulsion elle pose "
                        + "un BOUCLIER de aura_shield_percent_level_N % du MANA MAX DU BARDE (Muse comprise) sur "
                        + "les memes cibles, pendant aura_shield_duration_ticks (160 = 8 s). "
                        + "Avec Muse, il eclate a sa fin. Garder la "
                        + "duree SOUS aura_interval_ticks : sinon le bouclier suivant remplace l'ancien, qui n'eclate pas. "
                        + "Les cles aura_heal_percent_level_N ne sont plus lues.");
        root.addProperty("aura_shield_percent_level_1", 2.5);
        root.addProperty("aura_shield_percent_level_2", 3.75);
        root.addProperty("aura_shield_percent_level_3", 5.0);
        root.addProperty("aura_shield_duration_ticks", 160);

        root.addProperty("_comment_muse",
                "Muse : les soins ET les boucliers donnes par le Barde sont augmentes de ce %. "
                        + "Niveau 1 = carte +2, niveau 2 = carte +3, niveau 3 = carte +4 et au-dela.");
        root.addProperty("muse_bonus_percent_level_1", 5.0);
        root.addProperty("muse_bonus_percent_level_2", 10.0);
        root.addProperty("muse_bonus_percent_level_3", 15.0);

        root.addProperty("_comment_muse_burst",
                "Muse, eclatement : tout bouclier donne par le Barde eclate quand il se termine "
                        + "OU quand il est detruit, une seule fois, et inflige ce % de sa valeur de DEPART en degats magiques (Son) "
                        + "a tous ceux qui ne sont pas allies du Barde, dans le rayon (en "
                        + "blocs) autour de celui qui le portait. Un bouclier remplace par le meme sort "
                        + "n'eclate pas. Niveaux comme ci-dessus ; rayon de 0.5 a 16.");
        root.addProperty("muse_burst_percent_level_1", 40.0);
        root.addProperty("muse_burst_percent_level_2", 50.0);
        root.addProperty("muse_burst_percent_level_3", 60.0);
        root.addProperty("muse_burst_radius_blocks", 3.0);
        return root;
    }

    public static int getAuraIntervalTicks() { return auraIntervalTicks; }

    public static double getAuraHealPercent(int skillLevel) {
        return byLevel(auraHealPercentByLevel, skillLevel);
    }

    public static double getAuraShieldPercent(int skillLevel) {
        return byLevel(auraShieldPercentByLevel, skillLevel);
    }

    public static int getAuraShieldDurationTicks() {
        return auraShieldDurationTicks;
    }

    public static double getAuraRadius(int skillLevel) {
        return byLevel(auraRadiusByLevel, skillLevel);
    }

    public static double getMuseBonusPercent(int skillLevel) {
        return byLevel(museBonusPercentByLevel, skillLevel);
    }

    public static double getMuseBurstPercent(int skillLevel) {
        return byLevel(museBurstPercentByLevel, skillLevel);
    }

    public static double getMuseBurstRadius() { return museBurstRadiusBlocks; }

    // Accesseurs de repli pour le niveau 1 / 2 d'origine
    public static double getAuraHealPercentLevel1() {
        return getAuraHealPercent(1);
    }
    public static double getAuraHealPercentLevel2() {
        return getAuraHealPercent(2);
    }
    public static double getAuraRadiusLevel1() {
        return getAuraRadius(1);
    }
    public static double getAuraRadiusLevel2() {
        return getAuraRadius(2);
    }

    // Niveau de compétence 0 ou moins -> aucun effet
    private static double byLevel(double[] values, int skillLevel) {
        if (skillLevel <= 0) return 0.0;
        // Levels above the table reuse its last entry, so level 5 reads index 2 (heal 5.0). The
        // check above keeps level 0 from reaching index -1. Every table here has three entries, so
        // an empty one never reaches this line.
        return values[Math.min(skillLevel, values.length) - 1];
    }

    private static double readDouble(JsonObject root, String key,
                                     double fallback) {
        try {
            // A missing key, or a value Gson can't turn into a number such as an object or "abc",
            // returns the fallback instead of aborting the whole load.
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private BardConfigLoader() {}
}

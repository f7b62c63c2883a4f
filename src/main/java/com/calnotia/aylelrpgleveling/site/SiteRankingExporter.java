/*
 * Builds the server's class, level, XP and affinity rankings as JSON and posts them to a
 * configured HTTP endpoint with a bearer token. When the server starts, cached state is reset and
 * one daemon thread is scheduled. That thread hops onto the server thread to run prepare, which
 * reads live player data and saved ranking data. The resulting payload is then sent back on the
 * executor thread. A SHA-256 signature, stored only after a 2xx response, lets unchanged rankings
 * be skipped. Failures are logged once until the next success. Labels come from the mods' lang
 * JSON files, cached per namespace and language.
 */
package com.calnotia.aylelrpgleveling.site;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.CalnotiaSiteRankingApi;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageProvider;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.SiteExportConfigLoader;
import com.calnotia.aylelrpgleveling.data.ClassRankingData;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Envoie les classements de ce serveur au site configuré, à intervalle régulier.
 *
 * On n'envoie que lorsque les classements ont changé depuis le dernier envoi réussi. Un échec
 * (site éteint, réseau, jeton refusé) est signalé une fois dans le journal, puis on réessaie au
 * tour suivant.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class SiteRankingExporter {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // Clés de traduction des textes envoyés au site : noms et descriptions des classements,
    // en-têtes des colonnes. Le langage utilisé est celui choisi dans le fichier de configuration.
    private static final String KEY_GENERAL_NAME = "site.aylelrpgleveling.ranking.classes.name";
    private static final String KEY_GENERAL_DESC = "site.aylelrpgleveling.ranking.classes.desc";
    private static final String KEY_CLASS_DESC = "site.aylelrpgleveling.ranking.class.desc";
    private static final String KEY_COL_CLASS = "site.aylelrpgleveling.column.class";
    private static final String KEY_COL_LEVEL = "site.aylelrpgleveling.column.level";
    private static final String KEY_COL_XP = "site.aylelrpgleveling.column.xp";
    private static final String KEY_COL_AFFINITY = "site.aylelrpgleveling.column.affinity";
    private static final String KEY_COL_AFFINITY_TOTAL = "site.aylelrpgleveling.column.affinity_total";
    // Rubrique commune à tous les classements d'affinité
    private static final String KEY_AFFINITY_GROUP = "site.aylelrpgleveling.ranking.affinity.group";
    /** Nom lisible d'un classement d'affinité, à partir de son identifiant de métier. */
    private static final String KEY_AFFINITY_NPC = "site.aylelrpgleveling.ranking.affinity.npc.";

    /**
     * L'ordre des métiers dans cette rubrique. Un métier absent de la liste passe après, par ordre
     * alphabétique.
     */
    private static final List<String> AFFINITY_ORDER = List.of(
            "class_master", "spell_master", "job_master", "pet_master", "collector_master",
            "item_buyer", "artefact_master", "goblin_banker", "tagalast", "grelot");

    /**
     * A null value means no export loop is running, and exportNow then returns without feedback.
     * It is written on start and stop and read from command and server threads, hence volatile.
     */
    private static volatile ScheduledExecutorService executor;
    /** Signature du dernier envoi réussi (évite de renvoyer des classements identiques). */
    private static volatile String lastSentSignature;
    /** Vrai si un échec a déjà été signalé dans le journal (on ne spamme pas la console). */
    private static volatile boolean failureWarned;

    /** Traductions, par espace de noms et code de langue. */
    private static final Map<String, Map<String, String>> LANG_CACHE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The config is merged first so that the isReady, interval and URL reads below see the
        // file on disk.
        SiteExportConfigLoader.createOrMergeDefaultConfig();
        // Clearing the cache lets edited lang files be read again on each server start.
        LANG_CACHE.clear();
        // With a null signature, the first export after start always sends.
        lastSentSignature = null;
        failureWarned = false;
        // A previous executor, for example from an earlier integrated-server session in the same
        // JVM, is stopped so two schedules never run at once.
        shutdownExecutor();
        MinecraftServer server = event.getServer();
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CalnotiaRPG-SiteExport");
            // As a daemon, the thread cannot keep the JVM alive after the server exits.
            t.setDaemon(true);
            return t;
        });
        executor = ex;
        long period = SiteExportConfigLoader.getIntervalMinutes();
        // The first run is one minute after start; each later run comes period minutes after the
        // previous one ends. The task only queues exportNow on the server thread, which in turn
        // queues send back on this executor. scheduleWithFixedDelay rejects a period of zero or
        // less with IllegalArgumentException.
        ex.scheduleWithFixedDelay(
                () -> server.execute(() -> exportNow(server, false, null)), 1L, period, TimeUnit.MINUTES);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Un dernier état, capturé sur le thread du serveur, puis envoyé tant que l'exécuteur tourne encore.
        ScheduledExecutorService ex = executor;
        // Clearing the field first makes any concurrent exportNow call see null and stop queuing
        // new sends.
        executor = null;
        if (ex == null) return;
        try {
            if (SiteExportConfigLoader.isReady()) {
                // force is false, so rankings identical to the last successful send are not posted
                // again at shutdown.
                PreparedExport prepared = prepare(event.getServer(), false);
                if (prepared != null) {
                    // A null server and feedback mean send reports nothing back to a server that
                    // is stopping.
                    Future<?> f = ex.submit(() -> send(prepared, null, null));
                    // The wait is capped at 8 seconds, shorter than send's 30-second read timeout,
                    // so a slow site can be cut off by the shutdownNow below.
                    try { f.get(8, TimeUnit.SECONDS); } catch (Exception ignored) { /* fermeture : best-effort */ }
                }
            }
        } finally {
            // shutdownNow interrupts the send if it is still running and drops any pending
            // scheduled run.
            ex.shutdownNow();
        }
    }

    private static void shutdownExecutor() {
        ScheduledExecutorService ex = executor;
        executor = null;
        // Scheduled runs not yet started are discarded.
        if (ex != null) ex.shutdownNow();
    }

    // =========================================================
    // CAPTURE — niveaux / XP déposés dans ClassRankingData
    // =========================================================

    /**
     * Enregistre l'expérience du joueur pour chacune de ses classes classées ; pour la classe active,
     * c'est l'expérience courante qui est retenue.
     */
    public static void capturePlayerXp(ServerPlayer player) {
        // prepare calls this for every online player; a null player or a null server ends it with
        // nothing recorded.
        if (player == null) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        ClassRankingData ranking = ClassRankingData.get(server);
        UUID uuid = player.m_20148_();
        // Without the capability, nothing is recorded for this player.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            String active = data.getActiveClassId();
            // Only classes the ranking data already lists for this UUID are updated; a class
            // missing there gets no entry here.
            for (String classId : ranking.getRankedClassIds(uuid)) {
                long xp = classId.equals(active) ? data.getCurrentXP() : data.getClassXP(classId);
                ranking.recordClassXp(uuid, classId, xp);
            }
        });
    }

    // =========================================================
    // ENVOI
    // =========================================================

    /**
     * Prépare le message sur le thread du serveur et l'envoie de façon asynchrone.
     *
     * @param force true pour (commande) envoyer même si les classements n'ont pas changé depuis le
     *              dernier envoi réussi
     * @param feedback reçoit le résultat sur le thread du serveur (peut être null)
     */
    public static void exportNow(MinecraftServer server, boolean force, Consumer<Component> feedback) {
        if (server == null) return;
        // The not-ready message is the only feedback given before the executor check below.
        if (!SiteExportConfigLoader.isReady()) {
            if (feedback != null) feedback.accept(Component.m_264568_(
                    "commands.aylelrpgleveling.site.not_ready",
                    "Export désactivé, ou jeton vide dans config/aylelrpgleveling/site_export.json."));
            return;
        }
        ScheduledExecutorService ex = executor;
        // Before start or after stopping, the call does nothing and gives no feedback.
        if (ex == null) return;

        // From a command, force is true and prepare never returns null, so feedback always
        // receives the sending message and later a result. Only forced-false scheduled runs can
        // stop here.
        PreparedExport prepared = prepare(server, force);
        if (prepared == null) return; // identique au dernier envoi : rien à faire

        if (feedback != null) feedback.accept(Component.m_264642_(
                "commands.aylelrpgleveling.site.sending",
                "Envoi des classements au site : %s classements, %s lignes…",
                prepared.rankingCount, prepared.rowCount));
        // The network call runs off the server thread so a slow site never stalls ticks.
        ex.execute(() -> send(prepared, server, feedback));
    }

    /** Capture l'état courant des classements et prépare le message, ou null si rien n'a changé. */
    private static PreparedExport prepare(MinecraftServer server, boolean force) {
        // Capturing every online player first makes the snapshot reflect live XP rather than the
        // last stored value.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            capturePlayerXp(player);
        }

        // A one-element array serves as a mutable counter shared by every builder below.
        int[] rows = new int[] { 0 };
        JsonArray rankings = buildRankings(server, rows);
        String rankingsJson = GSON.toJson(rankings);
        String serverName = SiteExportConfigLoader.getServerName();

        // The timestamp is left out of the signature, so the changing generation time never makes
        // an export look new. Renaming the server does change it and triggers a resend.
        String signature = sha256(serverName + "\n" + rankingsJson);
        // The signature is compared here but only stored by send after a 2xx reply.
        if (!force && signature.equals(lastSentSignature)) return null;

        // The rankings JSON is spliced in as-is, while the server name is quoted through Gson. The
        // time is an ISO-8601 instant cut to whole seconds and ending in Z.
        String body = "{\"version\":1"
                + ",\"serveur\":" + GSON.toJson(serverName)
                + ",\"genere\":\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
                + ",\"classements\":" + rankingsJson + "}";
        // URL and token are fixed at prepare time, so a config change applies to the next prepared
        // export, not to one already queued.
        return new PreparedExport(body, signature, SiteExportConfigLoader.getUrl(),
                SiteExportConfigLoader.getToken(), rankings.size(), rows[0]);
    }

    private static void send(PreparedExport prepared, MinecraftServer server, Consumer<Component> feedback) {
        // The local copy is written before the HTTP call, whatever its outcome, and overwrites
        // export.json each time.
        if (SiteExportConfigLoader.isLocalCopyEnabled()) {
            try {
                Path dir = FMLPaths.CONFIGDIR.get().resolve("aylelrpgleveling").resolve("site");
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("export.json"), prepared.body, StandardCharsets.UTF_8);
            } catch (Exception ignored) { /* copie locale = confort, pas le chemin principal */ }
        }

        Component result;
        try {
            // A malformed or relative URL throws here and is reported through the catch below like
            // any other failure.
            HttpURLConnection c = (HttpURLConnection) URI.create(prepared.url).toURL().openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Authorization", "Bearer " + prepared.token);
            c.setRequestProperty("User-Agent", "CalnotiaRPGLeveling/" + modVersion());
            byte[] bytes = prepared.body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sets Content-Length and streams without buffering; it must be set
            // before getOutputStream.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(bytes);
            }
            int code = c.getResponseCode();
            // For status 400 and above, getInputStream would throw, so the error stream is read
            // instead; readShort accepts a null stream.
            String answer = readShort(code >= 400 ? c.getErrorStream() : c.getInputStream());
            c.disconnect();
            // Any status outside 200–299 is treated as a failure and retried on the next run.
            if (code >= 200 && code < 300) {
                // Stored only on success, so a failed export is retried even when the rankings
                // have not changed.
                lastSentSignature = prepared.signature;
                // Recovery is logged once, and the flag reset re-arms warnOnce for the next
                // outage.
                if (failureWarned) {
                    CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] Export du site rétabli.");
                    failureWarned = false;
                }
                result = Component.m_264642_("commands.aylelrpgleveling.site.ok",
                        "Site : réponse %s — %s", code, answer);
            } else {
                warnOnce("réponse " + code + " — " + answer);
                result = Component.m_264642_("commands.aylelrpgleveling.site.failed",
                        "Site : échec — %s", "réponse " + code + " — " + answer);
            }
        } catch (Exception e) {
            // For example, a read timeout gives "SocketTimeoutException : Read timed out".
            String why = e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " : " + e.getMessage());
            warnOnce(why);
            result = Component.m_264642_("commands.aylelrpgleveling.site.failed", "Site : échec — %s", why);
        }

        // Scheduled and shutdown sends pass null here, so only command exports get a reply,
        // delivered on the server thread.
        if (feedback != null && server != null) {
            Component finalResult = result;
            server.execute(() -> feedback.accept(finalResult));
        }
    }

    private static void warnOnce(String why) {
        // The flag is shared with provider and affinity errors from buildRankings, so an early
        // provider error also silences later HTTP warnings until a success or a server start.
        if (failureWarned) return;
        failureWarned = true;
        CalnotiaRPGLevelingMod.LOGGER.warn(
                "[CalnotiaRPGLeveling] Export du site : échec ({}). Nouvel essai au prochain envoi ; "
                        + "ce message ne se répète pas avant un succès.", why);
    }

    private static String readShort(InputStream in) {
        if (in == null) return "";
        try (InputStream is = in) {
            // At most 4096 bytes are read, and the stream is closed by the try.
            byte[] buf = is.readNBytes(4096);
            // Runs of whitespace collapse to one space, and the result is cut to 300 characters
            // plus an ellipsis; any read error yields an empty string.
            String s = new String(buf, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
            return s.length() > 300 ? s.substring(0, 300) + "…" : s;
        } catch (Exception e) {
            return "";
        }
    }

    // =========================================================
    // CONTENU
    // =========================================================

    /**
     * Construit tous les classements : le général, un par classe, ceux d'affinité, puis ceux remis
     * par d'autres mods.
     *
     * rowCounter[0] : total de lignes — sert au récapitulatif de la commande.
     */
    private static JsonArray buildRankings(MinecraftServer server, int[] rowCounter) {
        // Language, limit and version are read again on every build, so config edits apply to the
        // next export.
        String lang = SiteExportConfigLoader.getLanguage();
        int topN = SiteExportConfigLoader.getTopN();
        String version = modVersion();

        ClassRankingData ranking = ClassRankingData.get(server);
        // Player names are looked up by UUID through the name directory.
        Function<UUID, String> names = PlayerNameDirectoryData.get(server)::getPlayerName;

        // Insertion order follows the card registry and fixes the order of the per-class rankings.
        // A missing translation falls back to the capitalized card id.
        Map<String, String> classNames = new LinkedHashMap<>();
        for (IClassCard card : ClassCardRegistry.getAll()) {
            String name = translate(card.getTranslationKey(), lang);
            classNames.put(card.getCardId(), name != null ? name : capitalize(card.getCardId()));
        }

        // Shared by the general and per-class rows, so the XP curve is computed once per level for
        // each build.
        Map<Integer, Long> xpMaxByLevel = new HashMap<>();
        JsonArray out = new JsonArray();

        // Général : classe, niveau, expérience.
        JsonArray generalColumns = new JsonArray();
        // A progress column carries an object with actuel and max rather than a plain number.
        generalColumns.add(column("classe", text(KEY_COL_CLASS, lang, "Classe"), "text"));
        generalColumns.add(column("niveau", text(KEY_COL_LEVEL, lang, "Niveau"), "int"));
        generalColumns.add(column("xp", text(KEY_COL_XP, lang, "Expérience"), "progress"));
        // The general ranking passes true to rows so that each line also names the row's class.
        out.add(ranking("classes",
                text(KEY_GENERAL_NAME, lang, "Classes et niveaux"),
                text(KEY_GENERAL_DESC, lang, ""),
                version, generalColumns,
                rows(ranking.getFullRanking("general", topN, names), classNames, true, xpMaxByLevel, rowCounter)));

        // Un classement par classe.
        String classDescTemplate = text(KEY_CLASS_DESC, lang, "%s");
        for (Map.Entry<String, String> e : classNames.entrySet()) {
            JsonArray columns = new JsonArray();
            columns.add(column("niveau", text(KEY_COL_LEVEL, lang, "Niveau"), "int"));
            columns.add(column("xp", text(KEY_COL_XP, lang, "Expérience"), "progress"));
            // Both %1$s and %s are replaced. With a template such as "Best %s" and class Mage, the
            // description is "Best Mage"; the default "%s" leaves just the class name.
            out.add(ranking("classe_" + e.getKey(),
                    e.getValue(),
                    classDescTemplate.replace("%1$s", e.getValue()).replace("%s", e.getValue()),
                    version, columns,
                    rows(ranking.getFullRanking(e.getKey(), topN, names), classNames, false, xpMaxByLevel, rowCounter)));
        }

        // Affinité envers chaque intervenant : un classement de plus par métier.
        addAffinityRankings(server, out, lang, version, topN, rowCounter);

        // Classements qu'un autre mod a remis au mod : ils sont ajoutés à la fin.
        for (Function<MinecraftServer, ? extends JsonElement> provider : CalnotiaSiteRankingApi.getRankingProviders()) {
            // A provider may return one object or an array; any other JSON kind adds nothing.
            try {
                JsonElement extra = provider.apply(server);
                if (extra == null) continue;
                JsonArray list = new JsonArray();
                if (extra.isJsonObject()) list.add(extra);
                else if (extra.isJsonArray()) list = extra.getAsJsonArray();
                for (JsonElement el : list) {
                    // Non-object elements are skipped, and each ranking added counts its lignes
                    // array, when present, toward the total.
                    if (!el.isJsonObject()) continue;
                    out.add(el);
                    JsonElement lignes = el.getAsJsonObject().get("lignes");
                    // If a later element throws, the rankings already added from this provider
                    // stay in the output.
                    if (lignes != null && lignes.isJsonArray()) rowCounter[0] += lignes.getAsJsonArray().size();
                }
            } catch (Exception e) {
                // Un classement d'un autre mod ne doit jamais faire tomber le nôtre : signalé une fois, puis on poursuit
                warnOnce("classement d'un autre mod : " + e.getClass().getSimpleName());
            }
        }
        return out;
    }

    /**
     * Convertit la notoriété de chaque intervenant en classement : niveau, progression dans le niveau
     * et total de points d'affinité.
     */
    private static void addAffinityRankings(MinecraftServer server, JsonArray out, String lang,
                                            String version, int topN, int[] rowCounter) {
        // The types are copied into a new list because it is sorted in place below.
        List<String> npcTypes = new ArrayList<>(CalnotiaRPGAPI.getNpcNotorietyPageTypes());
        // Types in AFFINITY_ORDER come first by position; the rest get MAX_VALUE and are sorted by
        // name. For example, zeta, job_master, alpha, class_master becomes class_master,
        // job_master, alpha, zeta.
        npcTypes.sort(Comparator
                .comparingInt((String type) -> {
                    int index = AFFINITY_ORDER.indexOf(type);
                    return index < 0 ? Integer.MAX_VALUE : index;
                })
                .thenComparing(Comparator.naturalOrder()));

        // Labels are translated once, outside the loop, since every affinity ranking shares them.
        String group = text(KEY_AFFINITY_GROUP, lang, "Classement affinité");
        String levelLabel = text(KEY_COL_LEVEL, lang, "Niveau");
        String affinityLabel = text(KEY_COL_AFFINITY, lang, "Affinité");
        String totalLabel = text(KEY_COL_AFFINITY_TOTAL, lang, "Points au total");

        for (String npcType : npcTypes) {
            NpcNotorietyPageProvider provider = CalnotiaRPGAPI.getNpcNotorietyPage(npcType);
            // A type with no provider produces no ranking at all.
            if (provider == null) continue;
            List<CalnotiaRPGAPI.NpcNotorietyRankingEntry> entries;
            try {
                entries = provider.ranking(server);
            } catch (RuntimeException e) {
                // Les données d'un métier ne doivent jamais faire tomber les autres classements.
                warnOnce("affinité de " + npcType + " : " + e.getClass().getSimpleName());
                continue;
            }
            // A null result becomes empty, so the ranking is still emitted with no lines.
            if (entries == null) entries = List.of();

            JsonArray columns = new JsonArray();
            columns.add(column("niveau", levelLabel, "int"));
            columns.add(column("affinite", affinityLabel, "progress"));
            columns.add(column("total", totalLabel, "int"));

            JsonArray lines = new JsonArray();
            for (CalnotiaRPGAPI.NpcNotorietyRankingEntry entry : entries) {
                // A topN of zero or less means no limit. Here the cut is applied to the provider's
                // list, whereas class rankings pass topN to getFullRanking.
                if (topN > 0 && lines.size() >= topN) break;
                JsonObject values = new JsonObject();
                values.addProperty("niveau", entry.notoriety().level());
                JsonObject bar = new JsonObject();
                // Negative notoriety values are clamped to zero in all three fields.
                bar.addProperty("actuel", Math.max(0L, entry.notoriety().pointsIntoLevel()));
                bar.addProperty("max", Math.max(0L, entry.notoriety().pointsForNextLevel()));
                values.add("affinite", bar);
                values.addProperty("total", Math.max(0L, entry.notoriety().totalPoints()));

                JsonObject line = new JsonObject();
                line.addProperty("rang", entry.rank());
                line.addProperty("joueur",
                        entry.playerName() != null && !entry.playerName().isEmpty() ? entry.playerName() : "?");
                line.addProperty("uuid", entry.playerUuid().toString());
                line.add("valeurs", values);
                lines.add(line);
            }
            rowCounter[0] += lines.size();

            // The fallback only capitalizes the first letter, so goblin_banker becomes
            // Goblin_banker.
            String npcName = text(KEY_AFFINITY_NPC + npcType, lang, capitalize(npcType));
            // The group label is used as the description, so every affinity ranking carries the
            // same one.
            out.add(ranking("affinite_" + npcType, npcName, group, version, columns, lines));
        }
    }

    private static JsonObject ranking(String id, String name, String description, String version,
                                      JsonArray columns, JsonArray lines) {
        // The French keys are the wire format the site reads. Mod id and sort key are the same for
        // every ranking built here.
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("nom", name);
        r.addProperty("mod", "aylelrpgleveling");
        r.addProperty("modVersion", version);
        r.addProperty("description", description);
        r.addProperty("tri", "niveau");
        r.add("colonnes", columns);
        r.add("lignes", lines);
        return r;
    }

    private static JsonObject column(String id, String label, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("label", label);
        c.addProperty("type", type);
        return c;
    }

    /**
     * Each source row becomes one line with rank, player, uuid and a values object keyed by column
     * id.
     */
    private static JsonArray rows(List<ClassRankingData.ClassRankingSiteRow> source,
                                  Map<String, String> classNames, boolean withClass,
                                  Map<Integer, Long> xpMaxByLevel, int[] rowCounter) {
        JsonArray lines = new JsonArray();
        for (ClassRankingData.ClassRankingSiteRow row : source) {
            JsonObject values = new JsonObject();
            if (withClass) {
                // A class missing from classNames falls back to its capitalized id.
                values.addProperty("classe", classNames.getOrDefault(row.classId(), capitalize(row.classId())));
            }
            values.addProperty("niveau", row.level());
            // Without stored XP, the xp key is left out and the row shows only its level.
            if (row.xp() != null) {
                // For example, a level-5 row with 120 XP gives actuel 120 and max equal to the
                // curve's requirement for level 5, cached for later rows. Only max is clamped at
                // zero.
                long max = xpMaxByLevel.computeIfAbsent(row.level(), PlayerXPCurveCalculator::getXPRequiredForNextLevel);
                JsonObject xp = new JsonObject();
                xp.addProperty("actuel", row.xp());
                xp.addProperty("max", Math.max(0L, max));
                values.add("xp", xp);
            }
            JsonObject line = new JsonObject();
            line.addProperty("rang", row.rank());
            line.addProperty("joueur", row.playerName());
            line.addProperty("uuid", row.playerUuid().toString());
            line.add("valeurs", values);
            lines.add(line);
        }
        // The counter grows by one per line, across general and per-class rankings alike.
        rowCounter[0] += lines.size();
        return lines;
    }

    // =========================================================
    // TRADUCTIONS — lues dans les fichiers du mod (assets/<ns>/lang/<lang>.json)
    // =========================================================

    /** Traduction dans le langage choisi, à défaut en anglais (en_us), à défaut la valeur fournie. */
    private static String text(String key, String lang, String fallback) {
        // The only fallback added here is the caller's default; translate already tries en_us and
        // the mod's own file.
        String value = translate(key, lang);
        return value != null ? value : fallback;
    }

    private static String translate(String key, String lang) {
        if (key == null || key.isEmpty()) return null;
        int dot = key.indexOf('.');
        // The namespace is the text before the first dot. A key with no dot, or one starting with
        // a dot, uses the mod's namespace.
        String ns = dot > 0 ? key.substring(0, dot) : "aylelrpgleveling";
        // These prefixes would otherwise be read as the namespaces site and commands, which hold
        // none of these keys.
        if (key.startsWith("site.") || key.startsWith("commands.")) ns = "aylelrpgleveling";

        String value = langOf(ns, lang).get(key);
        // For a key such as othermod.x, the order is othermod in the chosen language, then
        // othermod in en_us, then this mod in the chosen language only.
        if (value == null && !"en_us".equals(lang)) value = langOf(ns, "en_us").get(key);
        if (value == null && !"aylelrpgleveling".equals(ns)) {
            value = langOf("aylelrpgleveling", lang).get(key); // à défaut, les clés partagées du mod
        }
        return value;
    }

    private static Map<String, String> langOf(String namespace, String lang) {
        // The cache key is namespace:lang. An empty map from a missing file is cached too, so the
        // file is not read again until the next server start clears the cache.
        return LANG_CACHE.computeIfAbsent(namespace + ":" + lang, k -> loadLang(namespace, lang));
    }

    private static Map<String, String> loadLang(String namespace, String lang) {
        Map<String, String> map = new HashMap<>();
        String path = "assets/" + namespace + "/lang/" + lang + ".json";
        try {
            InputStream in = null;
            // The mod file whose id matches the namespace is tried first, then the classpath
            // resource.
            IModFileInfo modFile = ModList.get().getModFileById(namespace);
            if (modFile != null) {
                Path p = modFile.getFile().findResource("assets", namespace, "lang", lang + ".json");
                if (p != null && Files.exists(p)) in = Files.newInputStream(p);
            }
            if (in == null) in = SiteRankingExporter.class.getClassLoader().getResourceAsStream(path);
            // A missing file yields an empty map, so every lookup in it returns null.
            if (in == null) return map;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (parsed != null && parsed.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : parsed.getAsJsonObject().entrySet()) {
                        // Nested objects and arrays are skipped; only primitive values become
                        // strings.
                        if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception ignored) {
            // Traduction illisible : on se rabat sur les textes par défaut.
        }
        return map;
    }

    private static String modVersion() {
        // Returns an empty string when the mod container is not found; the result is used in the
        // User-Agent and each ranking's modVersion.
        return ModList.get().getModContainerById("aylelrpgleveling")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("");
    }

    private static String capitalize(String id) {
        if (id == null || id.isEmpty()) return "";
        // Only the first character changes; underscores and the rest are kept.
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    private static String sha256(String text) {
        try {
            // The output is 64 lowercase hex digits. The Java platform must provide SHA-256, so
            // the catch branch is not expected to run.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return text.length() + ":" + text.hashCode(); // ne devrait pas arriver
        }
    }

    /**
     * Carries everything send needs, so send reads no config or game state off the server thread.
     * rankingCount and rowCount only fill the command's sending message.
     */
    private record PreparedExport(String body, String signature, String url, String token,
                                  int rankingCount, int rowCount) {}
}

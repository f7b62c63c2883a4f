/*
 * Runs the site export command against a local HTTP receiver and checks what arrives. A first
 * command creates site_export.json. The test then rewrites enabled, url and token and runs the
 * command again. It waits on a latch for one POST with the bearer token and a version 1 body
 * holding a non-empty classements array, plus a copy written to site/export.json. It ticks until a
 * chat message with 200 appears. A disabled config or an empty token must send nothing more.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Site ranking export by /CalnotiaRPG site export, to a small HTTP receiver on this machine. */
class SiteExportTest {

    @Test
    void theExportCommandPostsTheRankingsWithTheTokenAndNothingWhenOffOrTokenless() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer admin = host.login("SiteAdmin");
        host.command(admin, "CalnotiaRPG site export"); // creates site_export.json if missing
        Path file = TestHost.configFile("site_export.json");
        String original = Files.readString(file);

        // Thread-safe lists, because the handler runs on the receiver's threads while the test
        // thread reads them.
        List<String> auths = new CopyOnWriteArrayList<>();
        List<String> bodies = new CopyOnWriteArrayList<>();
        CountDownLatch arrived = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the URL reads it back after the start.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the Authorization header and the body, answers 200 with "ok", and only then
        // releases the latch.
        receiver.createContext("/rankings", exchange -> {
            auths.add(exchange.getRequestHeaders().getFirst("Authorization"));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
            arrived.countDown();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/rankings";
        try {
            writeConfig(file, original, true, url, "tok-123");
            int from = admin.messages().size();
            host.command(admin, "CalnotiaRPG site export");
            // Waits at most 10 seconds for the first request before failing.
            assertTrue(arrived.await(10, TimeUnit.SECONDS), "nothing reached the receiver");
            assertEquals("Bearer tok-123", auths.get(0));
            JsonObject body = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
            assertEquals(1, body.get("version").getAsInt());
            assertTrue(body.getAsJsonArray("classements").size() > 0);
            assertTrue(Files.exists(file.resolveSibling("site").resolve("export.json")));
            // Up to 100 rounds of 20 ms with a tick each, about 2 seconds, for the chat message
            // that reports the 200 status.
            for (int i = 0; i < 100 && TestHost.messagesSince(admin, from).stream()
                    .noneMatch(m -> m.contains("200")); i++) {
                Thread.sleep(20);
                host.tick();
            }
            assertTrue(TestHost.messagesSince(admin, from).stream().anyMatch(m -> m.contains("200")));

            // Disabled with a token, then enabled with an empty token: neither may post.
            writeConfig(file, original, false, url, "tok-123");
            host.command(admin, "CalnotiaRPG site export");
            writeConfig(file, original, true, url, "");
            host.command(admin, "CalnotiaRPG site export");
            // The half-second pause gives a stray request time to arrive before the body count is
            // checked.
            Thread.sleep(500);
            assertEquals(1, bodies.size());
        } finally {
            // The receiver stops at once, the saved config is written back, and the command runs
            // with it again.
            receiver.stop(0);
            Files.writeString(file, original);
            host.command(admin, "CalnotiaRPG site export");
        }
    }

    private static void writeConfig(Path file, String original, boolean enabled, String url, String token)
            throws Exception {
        // Each call starts from the saved original, so only the three fields differ from it.
        JsonObject config = JsonParser.parseString(original).getAsJsonObject();
        config.addProperty("enabled", enabled);
        config.addProperty("url", url);
        config.addProperty("token", token);
        Files.writeString(file, config.toString());
    }
}

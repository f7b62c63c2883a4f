package com.calnotia.aylelrpgleveling;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;

/** Starts the mod once per test JVM on the stand-in host, with a fresh config folder. */
public final class TestHost {
    public static final Path CONFIG_DIR = Paths.get("target", "test-run", "config").toAbsolutePath();

    private TestHost() {
    }

    public static synchronized Launcher start() {
        if (System.getProperty("fml.configDir") == null) {
            try (Stream<Path> old = Files.exists(CONFIG_DIR) ? Files.walk(CONFIG_DIR) : Stream.empty()) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("fml.configDir", CONFIG_DIR.toString());
        }
        return Launcher.get();
    }

    public static Path configFile(String name) {
        return CONFIG_DIR.resolve("aylelrpgleveling").resolve(name);
    }

    /** What the player was told from message index {@code from} on, as plain strings. */
    public static List<String> messagesSince(ServerPlayer player, int from) {
        return player.messages().subList(from, player.messages().size()).stream()
                .map(Component::getString).collect(Collectors.toList());
    }

    /** What the player was told from message index {@code from} on, as component JSON (translation keys kept). */
    public static String told(ServerPlayer player, int from) {
        return player.messages().subList(from, player.messages().size()).stream()
                .map(Component.Serializer::toJson).collect(Collectors.joining("\n"));
    }
}

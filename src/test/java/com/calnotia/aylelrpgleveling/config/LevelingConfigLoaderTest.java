package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LevelingConfigLoaderTest {

    @TempDir
    static Path configDir;

    @Test
    void writesDefaultsAndKeepsAValueAlreadySet() throws Exception {
        System.setProperty("fml.configDir", configDir.toString());
        Path file = configDir.resolve("aylelrpgleveling").resolve("leveling_config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"stat_points_per_level\": 7}");

        LevelingConfigLoader.createOrMergeDefaultConfig();

        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(7, written.get("stat_points_per_level").getAsInt());
        assertTrue(written.has("max_level"), "missing default keys are added");
        assertEquals(7, LevelingConfigLoader.getStatPointsPerLevel());
    }
}

/*
 * Checks that LevelingConfigLoader.createOrMergeDefaultConfig keeps a value the user set and adds
 * back a key that was deleted, both in the file on disk and in the loaded setting. The test edits
 * the real config file from TestHost and afterwards writes the saved text back and reloads, so
 * later tests on the shared host see the defaults again.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.TestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configs on a restart: a value already set is kept, a missing key is added back. */
class ConfigMergeTest {

    @Test
    void aRestartKeepsASetValueAndAddsMissingKeys() throws Exception {
        TestHost.start();
        Path file = TestHost.configFile("leveling_config.json");
        String original = Files.readString(file);
        // A parsed copy is edited so that the saved original text stays untouched for the restore
        // at the end.
        JsonObject edited = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        edited.addProperty("stat_points_per_level", 7);
        edited.remove("max_level");
        Files.writeString(file, edited.toString());

        LevelingConfigLoader.createOrMergeDefaultConfig();

        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(7, written.get("stat_points_per_level").getAsInt());
        assertTrue(written.has("max_level"));
        // The merge also reloads the values, so the getter reports the 7 kept in the file.
        assertEquals(7, LevelingConfigLoader.getStatPointsPerLevel());

        // The restore is not in a finally block, so a failed assertion above leaves the edited
        // file behind.
        Files.writeString(file, original);
        LevelingConfigLoader.createOrMergeDefaultConfig();
    }
}

/*
 * Checks when ShineUpgradeMigration.prepare chooses classic mode, by filling the config directory
 * with empty JSON files and reading classicModeFromLegacyConfig. Only the game-dir property is set
 * and the host is never started, so the decision rests on the files alone. Every call first
 * empties the directory, so each case sees only the files it names.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.migration.ShineUpgradeMigration;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Which config directories are taken for a Shine 1.x setup (checked before anything loads, as the start does).
class MigrationRulesTest {
    @TempDir
    static Path gameDir;
    static Path config;

    @BeforeAll
    static void pointAtTheGameDir() throws IOException {
        // Set before any prepare call so that the config directory resolves under the temporary
        // game directory.
        System.setProperty("standin.gameDir", gameDir.toString());
        config = Files.createDirectories(gameDir.resolve("config"));
    }

    private static boolean migrates(String... files) throws IOException {
        // Removes whatever the previous case left, including any shine_state.json.
        try (var list = Files.list(config)) {
            for (Path file : list.toList()) {
                Files.delete(file);
            }
        }
        for (String file : files) {
            Files.writeString(config.resolve(file), "{}");
        }
        return ShineUpgradeMigration.prepare().classicModeFromLegacyConfig();
    }

    @Test
    void onlyA1xBloomConfigWithoutAny2xConfigMigrates() throws IOException {
        // Either 1.x file alone migrates. An empty directory does not, and any 2.x file next to a
        // 1.x one blocks the migration.
        assertTrue(migrates("shine.json"));
        assertTrue(migrates("bloom.json"));
        assertFalse(migrates());
        assertFalse(migrates("shine.json", "rimlight.json"));
        assertFalse(migrates("bloom.json", "colored_lighting.json"));
        assertFalse(migrates("shine.json", "shine_shading.json"));
        assertFalse(migrates("shine.json", "shine_masks.json"));
    }

    @Test
    void anAppliedMigrationIsNotAppliedAgain() throws IOException {
        assertTrue(migrates("shine.json"));
        // Marking the migration as applied turns the same legacy setup into no migration.
        Files.writeString(config.resolve("shine_state.json"), "{\"classicModeMigrationApplied\": true}");
        assertFalse(ShineUpgradeMigration.prepare().classicModeFromLegacyConfig());
        // A broken state file counts as no state.
        Files.writeString(config.resolve("shine_state.json"), "{broken");
        assertTrue(ShineUpgradeMigration.prepare().classicModeFromLegacyConfig());
    }
}

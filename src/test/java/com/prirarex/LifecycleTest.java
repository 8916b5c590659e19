/*
 * Checks how the plugin starts and stops. A good enable writes config.yml and messages.yml,
 * registers recipes and reports storage. Stopping saves the runtime multiplier into config.yml and
 * removes the recipes. Bad storage settings leave the plugin disabled, and commands refused.
 */
package com.prirarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTestBase {

    @Test
    void enableWritesFilesAndSetsUpAndDisableSavesAndTearsDown() {
        String enabled = start();
        assertHas(enabled, "SQLite storage initialized", "PriraRex v0.30 enabled.", "Config validation: OK");
        assertTrue(dir.resolve("plugins/PriraRex/config.yml").toFile().exists());
        assertTrue(dir.resolve("plugins/PriraRex/messages.yml").toFile().exists());
        // Four recipes are registered on enable, and all of them are gone after stop.
        assertEquals(4, server.getRecipes().size());
        assertHas(run("bounty multiplier 3"), "x3.00");

        server.stop();
        assertHas(server.transcript(), "PriraRex disabled.");
        assertTrue(server.getRecipes().isEmpty());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/PriraRex/config.yml"));
        assertEquals(3.0, saved.getDouble("state.bounty-multiplier", 0), 1e-9);
    }

    @Test
    void badStorageTypeOrDatabasePathDisablesThePlugin() {
        assertHas(start("storage.type", "mysql", "state.bounty-multiplier", 10.0), "Unsupported storage type: mysql",
                "Plugin disabled.");
        assertFalse(plugin.isEnabled());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/PriraRex/config.yml"));
        // The failed enable leaves the 10.0 that was written before it untouched.
        assertEquals(10.0, saved.getDouble("state.bounty-multiplier", 0), 1e-9);
        assertHas(run("bounty help"), "PriraRex is disabled");

        // A file name containing ../ is refused, and the plugin again stays disabled.
        assertHas(restart("storage.type", "sqlite", "storage.sqlite.file", "../escape.db"), "Invalid sqlite file name");
        assertFalse(plugin.isEnabled());
    }
}

package com.prirarex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Runs the plugin in the stand-in server as a server loads it: plugin.yml from the test class
 * path, enabled, then driven by the same console lines an admin types.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path dir;
    protected StandinServer server;
    protected PriraRex plugin;

    /**
     * Starts the server in the run folder, writing the given key/value pairs into config.yml first.
     * Returns what enabling printed.
     */
    protected String start(Object... settings) {
        try {
            if (settings.length > 0) {
                File file = dir.resolve("plugins/PriraRex/config.yml").toFile();
                YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                        : YamlConfiguration.loadConfiguration(new InputStreamReader(
                                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
                for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
                config.save(file);
            }
            server = new StandinServer(dir, new PrintStream(OutputStream.nullOutputStream()));
            plugin = (PriraRex) server.loadPlugin(getClass().getClassLoader());
            server.enablePlugins();
            return server.transcript();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server and starts a new one in the same run folder. */
    protected String restart(Object... settings) {
        stopServer();
        return start(settings);
    }

    /** Every test also checks that no message was missing and no handler, task or command threw. */
    @AfterEach
    void stopServer() {
        if (server == null) return;
        server.stop();
        assertLacks(server.transcript(), "Missing message", "Event handler failed", "Scheduled task failed",
                "Command failed");
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        return Arrays.stream(lines).map(server::run).collect(Collectors.joining("\n"));
    }

    protected Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** How many of the material the player's inventory holds. */
    protected int count(String name, Material material) {
        return Arrays.stream(player(name).getInventory().getContents())
                .filter(i -> i != null && i.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    /** The poster puts that many diamonds on the target through the create GUI and confirms. */
    protected String placeBounty(String poster, String target, int diamonds) {
        String out = run("give " + poster + " diamond " + diamonds, "as " + poster + " bounty " + target);
        ItemStack[] contents = player(poster).getInventory().getContents();
        int slot = IntStream.range(0, 36).filter(i -> contents[i] != null && contents[i].getType() == Material.DIAMOND)
                .findFirst().orElseThrow();
        return out + "\n" + run("click " + poster + " " + (54 + slot) + " shift", "click " + poster + " 49");
    }

    protected static void assertHas(String output, String... expected) {
        for (String e : expected) assertTrue(output.contains(e), () -> "expected \"" + e + "\" in:\n" + output);
    }

    protected static void assertLacks(String output, String... unexpected) {
        for (String e : unexpected) assertFalse(output.contains(e), () -> "unexpected \"" + e + "\" in:\n" + output);
    }

    /** Runs an update on the plugin's database, for data the server's past left behind. */
    protected void execute(String sql, Object... params) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/PriraRex/bounties.db"));
             PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of the first row a query on the plugin's database returns, or null. */
    protected Object query(String sql, Object... params) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/PriraRex/bounties.db"));
             PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

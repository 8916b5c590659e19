// Stand-in for the Paper server: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.ServerLogger;
import standin.StandinServer;

public abstract class JavaPlugin implements Plugin {
    private StandinServer server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called once by the server's loader before the plugin is enabled. */
    public final void init(StandinServer host, PluginMeta pluginMeta, File folder, ClassLoader classLoader) {
        this.server = host;
        this.meta = pluginMeta;
        this.dataFolder = folder;
        this.loader = classLoader;
        this.logger = new ServerLogger(host, pluginMeta.getName());
    }

    /**
     * Bukkit also calls an onLoad hook before enabling; this stub has none.
     */
    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    /** Enables or disables the plugin, running onEnable or onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override
    public final String getName() { return meta.getName(); }

    public final PluginMeta getPluginMeta() { return meta; }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) { return server.getPluginCommand(this, name); }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder over the defaults in the jar's config.yml. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "The jar's config.yml is unreadable", e);
        }
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Writing " + file + " failed", e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a file of the jar into the data folder; one already there is kept unless replace is set. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        // Backslashes stay in the path here; Bukkit turns them into slashes first.
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException(resourcePath + " is not in the plugin's jar");
            if (target.exists() && !replace) {
                logger.warning(target + " is already there; it is kept as it is");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Copying " + resourcePath + " to " + target + " failed", e);
        }
    }

    /** A resource from the plugin's own jar, or null. */
    public InputStream getResource(String filename) {
        return loader.getResourceAsStream(filename);
    }
}

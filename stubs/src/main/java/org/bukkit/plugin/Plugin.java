// Stand-in for the Paper server: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Only seven of the methods of Paper's Plugin interface are declared.
 */
public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveResource(String resourcePath, boolean replace);
}

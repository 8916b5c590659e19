package com.prirarex.util;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Validates config.yml bounds and logs warnings for invalid values.
 */
public final class ConfigValidator {

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Counts warn calls for the current validate run only.
     */
    private int warningCount = 0;

    public ConfigValidator(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Validates all config values and logs warnings for any that are out of bounds.
     * Returns the number of warnings found.
     */
    public int validate() {
        // Reset so that repeated validate calls report only the warnings from this run.
        warningCount = 0;
        FileConfiguration c = plugin.getConfig();

        // Bounty expiry: must be between 1 and 8760 hours (1 year)
        checkRange("bounty.expiry-hours", c.getLong("bounty.expiry-hours", 72), 1, 8760, 72);

        // Min bounty value: must be >= 0 and <= 1000 diamonds
        checkRange("bounty.min-value-diamonds", c.getLong("bounty.min-value-diamonds", 1), 0, 1000, 1);

        // Max bounties per poster: must be 1-100
        checkRange("bounty.max-per-poster", c.getLong("bounty.max-per-poster", 5), 1, 100, 5);

        // Cooldown: must be 0 to 604800 (7 days)
        checkRange("bounty.place-cooldown-seconds", c.getLong("bounty.place-cooldown-seconds", 3600), 0, 604800, 3600);

        // Cancel fee: must be 0-100%
        double cancelFee = c.getDouble("bounty.cancel-fee", 0.10);
        // The fraction is scaled to a whole percent and truncated. For example, 0.105 becomes 10,
        // and 1.5 becomes 150, which is out of range.
        checkRange("bounty.cancel-fee", (long) (cancelFee * 100), 0, 100, 0.10);

        // Killer min playtime: must be >= 0 and <= 1 year
        checkRange("anti-abuse.killer-min-playtime-seconds", c.getLong("anti-abuse.killer-min-playtime-seconds", 0), 0, 31536000, 0);

        // Blocked worlds: validate world names exist (server must be running)
        List<String> blockedWorlds = c.getStringList("anti-abuse.blocked-worlds");
        for (String worldName : blockedWorlds) {
            // getWorld returns null for any world not currently loaded. The entry is only warned
            // about and stays in the list.
            if (plugin.getServer().getWorld(worldName) == null) {
                warn("anti-abuse.blocked-worlds: world '" + worldName + "' does not exist (will be ignored until created).");
            }
        }

        // Display show-poster: must be boolean
        Object showPoster = c.get("display.show-poster");
        // A missing key passes. Only a non-boolean value is replaced, and only in the loaded
        // config. Nothing here saves it to disk.
        if (showPoster != null && !(showPoster instanceof Boolean)) {
            warn("display.show-poster must be true or false (got: " + showPoster + "). Defaulting to false.");
            c.set("display.show-poster", false);
        }

        // Sound validation: check that claim-sound and place-sound are valid Bukkit Sounds
        String claimSound = c.getString("rewards.claim-sound", "ENTITY_PLAYER_LEVELUP");
        checkSound("rewards.claim-sound", claimSound);

        String placeSound = c.getString("rewards.place-sound", "BLOCK_ENCHANTMENT_TABLE_USE");
        checkSound("rewards.place-sound", placeSound);

        // Give directly: must be boolean
        Object giveDirectly = c.get("rewards.give-directly");
        if (giveDirectly != null && !(giveDirectly instanceof Boolean)) {
            warn("rewards.give-directly must be true or false. Defaulting to true.");
            c.set("rewards.give-directly", true);
        }

        // Storage type: must be sqlite or mysql
        String storageType = c.getString("storage.type", "sqlite");
        // The comparison ignores case, so "SQLite" passes and is kept as written.
        if (!"sqlite".equalsIgnoreCase(storageType) && !"mysql".equalsIgnoreCase(storageType)) {
            warn("storage.type must be 'sqlite' or 'mysql' (got: " + storageType + "). Defaulting to sqlite.");
            c.set("storage.type", "sqlite");
        }

        // Expiry check interval: must be 1-1440 minutes
        checkRange("scheduler.expiry-check-interval-minutes", c.getLong("scheduler.expiry-check-interval-minutes", 5), 1, 1440, 5);

        if (warningCount == 0) {
            logger.info("[PriraRex] Config validation: OK (no warnings).");
        } else {
            logger.warning("[PriraRex] Config validation: " + warningCount + " warning(s) found.");
            logger.warning("[PriraRex] Plugin will continue with safe defaults. Please fix your config.yml.");
        }

        return warningCount;
    }

    /**
     * Both bounds are inclusive. For example, bounty.expiry-hours: 0 warns and is set to 72 in the
     * loaded config, so later getConfig reads see 72.
     */
    private void checkRange(String key, long value, long min, long max, Number fallback) {
        if (value < min || value > max) {
            warn(key + " = " + value + " is out of range [" + min + ", " + max + "]. Defaulting to " + fallback + ".");
            plugin.getConfig().set(key, fallback);
        }
    }

    private void checkSound(String key, String soundName) {
        if (soundName == null || soundName.isBlank()) {
            warn(key + " is empty. Defaulting to ENTITY_PLAYER_LEVELUP.");
            return;
        }
        try {
            // Used only for the exception. A name the enum does not know throws
            // IllegalArgumentException, and the match is case-sensitive.
            Sound.valueOf(soundName);
        } catch (IllegalArgumentException e) {
            warn(key + " = '" + soundName + "' is not a valid Sound. Defaulting to ENTITY_PLAYER_LEVELUP. "
                    + "See https://hub.spigotmc.org/javadocs/spigot/org/bukkit/Sound.html for valid names.");
        }
    }

    /**
     * Every warning goes through here so the count returned by validate matches the logged lines.
     */
    private void warn(String message) {
        logger.warning("[PriraRex] [ConfigValidator] " + message);
        warningCount++;
    }
}

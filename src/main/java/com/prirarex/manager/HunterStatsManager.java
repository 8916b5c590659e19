package com.prirarex.manager;

import com.prirarex.PriraRex;
import com.prirarex.models.HunterStats;
import com.prirarex.storage.Storage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hunter leaderboard and claim tracking manager.
 *
 * <p>In-memory cache of {@link HunterStats} with async persistence.
 * On any claim event, stats are updated in memory and saved asynchronously.
 * On player join, the cache is populated from the database.
 * On player quit, the cache entry is saved to the database.
 */
public final class HunterStatsManager {

    private final Storage storage;
    private final ConcurrentHashMap<UUID, HunterStats> cache = new ConcurrentHashMap<>();

    public HunterStatsManager(Storage storage) {
        this.storage = storage;
    }

    /**
     * Loads a player's stats from the database into the in-memory cache.
     * Call this when the player joins the server.
     *
     * <p>If a claim happened while the async DB load was in-flight, the
     * in-memory stats are kept and merged with the DB values.
     * Also rechecks player online status before inserting.
     */
    public void loadPlayer(UUID playerUuid) {
        // The load finishes later on an async thread. A getStats or recordClaim before then
        // creates a fresh entry, which the merge below folds DB values into.
        Bukkit.getScheduler().runTaskAsynchronously(PriraRex.getInstance(), () -> {
            try {
                HunterStats dbStats = storage.loadHunterStats(playerUuid);
                // compute makes the online check, merge and insert one atomic step for this key
                // against other map operations.
                cache.compute(playerUuid, (uuid, existing) -> {
                    // Recheck player online status before inserting
                    Player onlinePlayer = Bukkit.getPlayer(uuid);
                    if (onlinePlayer == null) {
                        // Player disconnected during async load — save and drop
                        if (existing != null) {
                            // Returning null drops the mapping, so existing stats are written out
                            // first to avoid losing claims made during the load.
                            saveStats(existing); // sync save, already on async thread
                        }
                        return null;
                    }
                    if (existing == null) {
                        // With no in-memory data, the DB object itself becomes the cached
                        // instance.
                        return dbStats;
                    }
                    // Merge DB values into the in-memory stats
                    existing.mergeFromDb(
                            dbStats.getTotalClaims(),
                            dbStats.getCurrentStreak(),
                            dbStats.getBestStreak(),
                            dbStats.getTotalItemsEarned(),
                            dbStats.getLastClaimAt()
                    );
                    return existing;
                });
            } catch (Exception e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to load hunter stats for "
                        + playerUuid + ": " + e.getMessage());
                // Insert a fresh stats object so getStats() always works
                cache.putIfAbsent(playerUuid, new HunterStats(playerUuid));
            }
        });
    }

    /**
     * Saves a player's stats from memory to the database and removes them from cache.
     * Call this when the player quits the server.
     */
    public void unloadPlayer(UUID playerUuid) {
        // The entry is removed before saving, so a later getStats for this player starts from a
        // fresh object.
        HunterStats stats = cache.remove(playerUuid);
        if (stats == null) return;
        // Save synchronously
        saveStats(stats);
    }

    /**
     * Returns the cached stats for a player, or creates a new entry.
     */
    public HunterStats getStats(UUID playerUuid) {
        // A missing player gets zeroed stats immediately, without waiting for the DB.
        return cache.computeIfAbsent(playerUuid, HunterStats::new);
    }

    /**
     * Records a bounty claim for the given player and persists it.
     */
    public HunterStats recordClaim(UUID killerUuid, int itemsEarned) {
        HunterStats stats = getStats(killerUuid);
        // This uses the same monitor as saveStats, so a save never writes a half-applied claim.
        synchronized (stats) {
            stats.recordClaim(itemsEarned);
        }
        // The stats are returned before the async save completes.
        saveStatsAsync(stats);
        return stats;
    }

    /**
     * Returns the top hunters by total claims, sorted descending.
     *
     * @param limit maximum number of entries to return
     * @return list of hunter stats, highest claims first
     */
    public List<HunterStats> getTopHunters(int limit) {
        // Only cached players are ranked. Ties have no defined order, and a negative limit makes
        // Stream.limit throw IllegalArgumentException.
        return cache.values().stream()
                .sorted((a, b) -> Integer.compare(b.getTotalClaims(), a.getTotalClaims()))
                .limit(limit)
                .toList();
    }

    // ---- Private helpers ----

    private void saveStatsAsync(HunterStats stats) {
        Bukkit.getScheduler().runTaskAsynchronously(PriraRex.getInstance(), () -> {
            try {
                saveStats(stats);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to save hunter stats: "
                        + e.getMessage());
            }
        });
    }

    private void saveStats(HunterStats stats) {
        // This lock is shared with recordClaim. The save blocks until an in-progress claim update
        // finishes.
        synchronized (stats) {
            try {
                storage.saveHunterStats(stats);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to save hunter stats: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Saves all cached stats to the database. Call on plugin disable.
     */
    public void saveAll() {
        // This runs on the calling thread and iterates the live map. Entries added or removed
        // during the loop may or may not be saved.
        for (HunterStats stats : cache.values()) {
            saveStats(stats); // sync save
        }
    }
}

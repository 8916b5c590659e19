package com.prirarex.storage;

import com.prirarex.models.Bounty;
import com.prirarex.models.HunterStats;
import com.prirarex.models.Tracker;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Contract for the persistence layer.
 *
 * <p>All methods throw {@link StorageException} on failure rather
 * than returning sentinel values.
 */
public interface Storage {
    /**
     * Initialize the storage backend (open connections, create tables).
     *
     * @throws StorageException if the backend cannot be initialized
     */
    void init() throws StorageException;

    // --- Bounty CRUD ---

    /**
     * Persist a bounty. Replaces any existing bounty for the same target.
     *
     * @param bounty the bounty to persist
     * @throws StorageException if the write fails
     */
    void saveBounty(Bounty bounty) throws StorageException;

    /**
     * Load a specific bounty by target UUID.
     *
     * @param targetUuid the target's UUID
     * @return the bounty, or null if none exists
     * @throws StorageException if the read fails
     */
    Bounty loadBounty(UUID targetUuid) throws StorageException;

    /**
     * Load all active bounties.
     *
     * @return list of active bounties, empty if none
     * @throws StorageException if the read fails
     */
    List<Bounty> loadAllActiveBounties() throws StorageException;

    /**
     * Delete a bounty (cascades to entries and trackers).
     *
     * @param targetUuid the target's UUID
     * @throws StorageException if the delete fails
     */
    void deleteBounty(UUID targetUuid) throws StorageException;

    // --- Tracker CRUD ---

    /**
     * Persist a tracker link.
     *
     * @param tracker the tracker to persist
     * @throws StorageException if the write fails
     */
    void saveTracker(Tracker tracker) throws StorageException;

    /**
     * Delete a tracker link.
     *
     * @param trackerUuid the tracker's UUID
     * @param targetUuid  the target's UUID
     * @throws StorageException if the delete fails
     */
    void deleteTracker(UUID trackerUuid, UUID targetUuid) throws StorageException;

    /**
     * Load all trackers for a given target.
     *
     * @param targetUuid the target's UUID
     * @return list of trackers, empty if none
     * @throws StorageException if the read fails
     */
    List<Tracker> loadTrackersForTarget(UUID targetUuid) throws StorageException;

    /**
     * Load all trackers a given player (as tracker) is bound to.
     *
     * @param trackerUuid the tracker's UUID
     * @return list of trackers, empty if none
     * @throws StorageException if the read fails
     */
    List<Tracker> loadTrackersByTracker(UUID trackerUuid) throws StorageException;

    // --- Playtime tracking ---

    /**
     * Save a player's recorded playtime in seconds.
     *
     * @param playerUuid     the player's UUID
     * @param playtimeSeconds the total recorded playtime in seconds
     * @throws StorageException if the write fails
     */
    void savePlaytime(UUID playerUuid, long playtimeSeconds) throws StorageException;

    /**
     * Load a player's recorded playtime in seconds.
     *
     * @param playerUuid the player's UUID
     * @return the recorded playtime in seconds, or 0 if none
     * @throws StorageException if the read fails
     */
    long loadPlaytime(UUID playerUuid) throws StorageException;

    // --- Hunter stats ---

    /**
     * Save a player's hunter statistics.
     *
     * @param stats the stats to persist
     * @throws StorageException if the write fails
     */
    void saveHunterStats(HunterStats stats) throws StorageException;

    /**
     * Load a player's hunter statistics.
     *
     * @param playerUuid the player's UUID
     * @return the stats, or a new empty instance if none exists
     * @throws StorageException if the read fails
     */
    HunterStats loadHunterStats(UUID playerUuid) throws StorageException;

    // --- Pending Returns ---

    /**
     * Save items that need to be returned to a player.
     * Appends to any existing pending returns for this player.
     *
     * @param playerUuid the player's UUID
     * @param items      list of ItemStacks to return
     * @throws StorageException if the write fails
     */
    void savePendingReturn(UUID playerUuid, List<ItemStack> items) throws StorageException;

    /**
     * Load all pending returns for a player and delete them.
     *
     * @param playerUuid the player's UUID
     * @return list of all ItemStacks that were pending
     * @throws StorageException if the read or delete fails
     */
    List<ItemStack> loadAndClearPendingReturns(UUID playerUuid) throws StorageException;

    /**
     * Close the storage backend and release resources.
     */
    void close();

    /**
     * Exception thrown by storage operations.
     */
    class StorageException extends Exception {
        /**
         * Create a StorageException with a message.
         *
         * @param message the error message
         */
        public StorageException(String message) {
            // No cause is attached; used where the failure is found by the plugin itself, such as
            // an item serializer returning null, rather than reported by JDBC.
            super(message);
        }

        /**
         * Create a StorageException with a message and cause.
         *
         * @param message the error message
         * @param cause   the underlying cause
         */
        public StorageException(String message, Throwable cause) {
            // Keeps the underlying exception, usually an SQLException, as the cause so its message
            // and stack trace survive the wrapping.
            super(message, cause);
        }
    }
}

package com.prirarex.manager;

import com.prirarex.models.Bounty;
import com.prirarex.models.BountyEntry;
import com.prirarex.models.BountyStatus;
import com.prirarex.models.Tracker;
import com.prirarex.storage.Storage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Core bounty lifecycle manager — thread-safe, in-memory cache backed by persistence.
 *
 * <p>Maintains a {@link ConcurrentHashMap} of active bounties keyed by target UUID.
 * Every mutation method persists changes to the {@link Storage} backend
 * synchronously (the caller is responsible for running on async thread if needed).
 *
 * <p>Expiry detection is passive: {@link #findExpiredBounties()} scans for
 * bounties past their expiry timestamp; {@link #removeExpiredBounty(UUID)}
 * removes them.
 */
public final class BountyManager {

    /**
     * Storage is written synchronously from every mutating method, on whatever thread calls it.
     */
    private final Storage storage;
    /**
     * Keyed by target UUID, so a target has at most one bounty and every poster's reward is an
     * entry on it.
     */
    private final ConcurrentHashMap<UUID, Bounty> activeBounties = new ConcurrentHashMap<>();
    private final long expirySeconds;

    public BountyManager(Storage storage, long expiryHours) {
        this.storage = storage;
        // Hours are converted once at construction. For example, 24 hours gives 86400 seconds,
        // added to the creation instant of each new bounty.
        this.expirySeconds = Duration.ofHours(expiryHours).getSeconds();
    }

    // -----------------------------------------------------------------------
    //  Bootstrap
    // -----------------------------------------------------------------------

    /**
     * Loads all active bounties from storage into the in-memory cache.
     */
    public void loadFromStorage() {
        // A storage failure is logged and not rethrown. The exception comes before the loop, so
        // the cache keeps whatever it already held.
        try {
            List<Bounty> bounties = storage.loadAllActiveBounties();
            for (Bounty bounty : bounties) {
                // If storage returns two bounties for the same target, the later one overwrites
                // the earlier.
                activeBounties.put(bounty.getTargetUuid(), bounty);
            }
            Bukkit.getLogger().info("[PriraRex] Loaded " + bounties.size() + " active bounties from storage.");
        } catch (Storage.StorageException e) {
            Bukkit.getLogger().severe("[PriraRex] Failed to load bounties from storage: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    //  Bounty placement
    // -----------------------------------------------------------------------

    /**
     * Places a bounty on the target, or adds a reward entry to an existing bounty.
     *
     * <p>If a bounty for the target already exists, a new {@link BountyEntry}
     * is appended to it. Otherwise a fresh bounty is created with the configured
     * expiry.
     *
     * @param targetUuid  the target's UUID
     * @param targetName  the target's display name (stored for cold-cache display)
     * @param posterUuid  the player placing the bounty
     * @param posterName  the poster's display name
     * @param items       the reward items being escrowed
     * @return the bounty that was created or updated
     */
    public Bounty placeBounty(UUID targetUuid, String targetName,
                               UUID posterUuid, String posterName,
                               List<ItemStack> items) {
        // computeIfAbsent creates at most one bounty per target, even under concurrent calls.
        // Expiry is fixed only when the bounty is first created, so later contributions never
        // extend it, and the first targetName is kept.
        Bounty bounty = activeBounties.computeIfAbsent(targetUuid, uuid -> {
            Instant now = Instant.now();
            return new Bounty(uuid, targetName, now, now.plusSeconds(expirySeconds));
        });

        // The entry is added to the shared instance outside computeIfAbsent, so Bounty.addEntry
        // itself must tolerate concurrent callers.
        bounty.addEntry(new BountyEntry(posterUuid, posterName, items, Instant.now()));

        try {
            // A failed save is only logged. The entry stays in memory and the bounty is still
            // returned.
            storage.saveBounty(bounty);
        } catch (Storage.StorageException e) {
            Bukkit.getLogger().severe("[PriraRex] Failed to persist bounty: " + e.getMessage());
        }

        return bounty;
    }

    // -----------------------------------------------------------------------
    //  Bounty queries
    // -----------------------------------------------------------------------

    public Optional<Bounty> getBounty(UUID targetUuid) {
        return Optional.ofNullable(activeBounties.get(targetUuid));
    }

    public List<Bounty> getAllActiveBounties() {
        // This is a snapshot of the map's values; adding to or removing from it does not touch the
        // cache. The Bounty objects in it are the live cached instances.
        return new ArrayList<>(activeBounties.values());
    }

    /**
     * Counts the number of active bounties a specific player has contributed rewards to.
     */
    public long getActiveBountyCountForPoster(UUID posterUuid) {
        // This counts bounties, not entries. A poster with three entries on one target counts as
        // 1.
        return activeBounties.values().stream()
                .filter(b -> !b.getEntriesByPoster(posterUuid).isEmpty())
                .count();
    }

    // -----------------------------------------------------------------------
    //  Tracking management
    // -----------------------------------------------------------------------

    /**
     * Adds a tracker (hunter) to the bounty's tracking list.
     *
     * @return {@code true} if the tracker was newly added, {@code false} if already tracking
     */
    public boolean addTracker(UUID trackerUuid, UUID targetUuid) {
        Bounty bounty = activeBounties.get(targetUuid);
        if (bounty == null) return false;

        // Storage is written only for a newly added tracker, so a repeat call does not save a
        // second tracker record.
        boolean added = bounty.addTracker(trackerUuid);
        if (added) {
            try {
                // If persisting fails, the in-memory tracker is kept and true is still returned.
                storage.saveTracker(new Tracker(trackerUuid, targetUuid, Instant.now()));
            } catch (Storage.StorageException e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to persist tracker: " + e.getMessage());
            }
        }
        return added;
    }

    /**
     * Removes a tracker from the bounty's tracking list.
     *
     * @return {@code true} if the tracker was removed, {@code false} if not tracking
     */
    public boolean removeTracker(UUID trackerUuid, UUID targetUuid) {
        Bounty bounty = activeBounties.get(targetUuid);
        if (bounty == null) return false;

        boolean removed = bounty.removeTracker(trackerUuid);
        if (removed) {
            try {
                // If the delete fails, the tracker is still gone from memory and true is returned.
                storage.deleteTracker(trackerUuid, targetUuid);
            } catch (Storage.StorageException e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to delete tracker: " + e.getMessage());
            }
        }
        return removed;
    }

    public boolean isTracking(UUID trackerUuid, UUID targetUuid) {
        Bounty bounty = activeBounties.get(targetUuid);
        return bounty != null && bounty.isTracking(trackerUuid);
    }

    public List<UUID> getTrackedTargets(UUID trackerUuid) {
        List<UUID> targets = new ArrayList<>();
        // This is a linear scan over every active bounty.
        for (Bounty bounty : activeBounties.values()) {
            if (bounty.isTracking(trackerUuid)) {
                targets.add(bounty.getTargetUuid());
            }
        }
        return targets;
    }

    // -----------------------------------------------------------------------
    //  Claim — called when a target is killed by a qualifying player
    // -----------------------------------------------------------------------

    /**
     * Claims the bounty for the given target on behalf of the killer.
     *
     * <p>If the DB delete fails, the bounty is re-inserted into the in-memory
     * cache and an exception is thrown.
     *
     * @param targetUuid the killed player's UUID
     * @param killerUuid the killer's UUID
     * @return the claimed {@link Bounty}, or {@link Optional#empty()} if no active bounty
     */
    public Optional<Bounty> claimBounty(UUID targetUuid, UUID killerUuid) {
        // The atomic remove means only one of several concurrent claims for the same target
        // receives the bounty; the others get empty.
        Bounty bounty = activeBounties.remove(targetUuid);
        if (bounty == null) return Optional.empty();

        // The prior status and claim data are captured so a failed delete can roll them back before
        // re-insertion.
        BountyStatus prevStatus = bounty.getStatus();
        UUID prevClaimedBy = bounty.getClaimedBy();
        Instant prevClaimedAt = bounty.getClaimedAt();
        bounty.markClaimed(killerUuid);

        try {
            // A claimed bounty is deleted from storage, not saved with a claimed status.
            storage.deleteBounty(targetUuid);
        } catch (Storage.StorageException e) {
            // Restore the status and claim data and put the bounty back into the cache
            bounty.setStatus(prevStatus);
            bounty.restoreClaim(prevClaimedBy, prevClaimedAt);
            // Between the remove and this put, other callers see no bounty for the target.
            activeBounties.put(targetUuid, bounty);
            Bukkit.getLogger().severe("[PriraRex] DB delete failed on claim, re-inserted bounty: " + e.getMessage());
            // Unlike expiry, a failed claim throws. Callers must handle RuntimeException, and the
            // bounty stays active.
            throw new RuntimeException("Failed to delete claimed bounty from DB", e);
        }

        return Optional.of(bounty);
    }

    // -----------------------------------------------------------------------
    //  Expiry management
    // -----------------------------------------------------------------------

    /**
     * Removes an expired bounty from the in-memory cache and storage.
     *
     * <p>If the DB delete fails, the bounty is re-inserted into the in-memory
     * cache to maintain consistency.
     *
     * @param targetUuid the target whose bounty has expired
     * @return the expired bounty, or {@link Optional#empty()} if none was found
     */
    public Optional<Bounty> removeExpiredBounty(UUID targetUuid) {
        // This is an atomic remove, so a concurrent claim and expiry cannot both take the same
        // bounty.
        Bounty bounty = activeBounties.remove(targetUuid);
        if (bounty == null) return Optional.empty();

        bounty.setStatus(BountyStatus.EXPIRED);

        try {
            storage.deleteBounty(targetUuid);
        } catch (Storage.StorageException e) {
            // Re-insert into memory cache to maintain consistency
            activeBounties.put(targetUuid, bounty);
            bounty.setStatus(BountyStatus.ACTIVE); // restore to pre-expiry state
            Bukkit.getLogger().severe("[PriraRex] DB delete failed on expiry, re-inserted bounty: " + e.getMessage());
            // A storage failure returns empty, just like "not found". The bounty is back in the
            // cache, so the next findExpiredBounties scan reports it again.
            return Optional.empty();
        }

        return Optional.of(bounty);
    }

    /**
     * Removes all BountyEntry records from a bounty matching the given poster UUID,
     * then removes the bounty from DB only if no entries remain.
     *
     * <p>Entries from other posters are kept intact.
     *
     * @param targetUuid  the target whose bounty is being canceled
     * @param posterUuid  the poster whose contributions should be removed
     * @return the list of {@link BountyEntry} items to be refunded
     */
    public List<BountyEntry> cancelPosterEntries(UUID targetUuid, UUID posterUuid) {
        Bounty bounty = activeBounties.get(targetUuid);
        if (bounty == null) return List.of();

        // This is the refund list. If the poster had no entries it is empty, yet the bounty below
        // is still rebuilt and saved when other entries exist.
        List<BountyEntry> removed = bounty.getEntriesByPoster(posterUuid);

        // Filter out the poster's entries — keep the bounty alive with other posters' contributions
        List<BountyEntry> keepEntries = bounty.getEntries().stream()
                .filter(e -> !e.getPosterUuid().equals(posterUuid))
                .toList();

        // A bounty left with no entries is deleted outright rather than saved empty.
        if (keepEntries.isEmpty()) {
            activeBounties.remove(targetUuid);
            try {
                // If this delete fails, the bounty is already gone from the cache, so only storage
                // still holds it.
                storage.deleteBounty(targetUuid);
            } catch (Storage.StorageException e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to delete empty bounty: " + e.getMessage());
            }
        } else {
            // Rebuild the bounty with only the remaining entries
            Bounty newBounty = new Bounty(
                    bounty.getTargetUuid(),
                    bounty.getTargetName(),
                    bounty.getCreatedAt(),
                    bounty.getExpiresAt()
            );
            // The rebuilt bounty keeps the original createdAt and expiresAt, so cancelling never
            // extends the deadline.
            for (BountyEntry entry : keepEntries) {
                newBounty.addEntry(entry);
            }
            // Trackers are copied so hunters tracking this target keep tracking it after the
            // rebuild.
            for (UUID tracker : bounty.getTrackers()) {
                newBounty.addTracker(tracker);
            }
            // This replaces the cached instance. Any Bounty previously obtained from getBounty is
            // now stale.
            activeBounties.put(targetUuid, newBounty);
            try {
                storage.saveBounty(newBounty);
            } catch (Storage.StorageException e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to save rebuilt bounty: " + e.getMessage());
            }
        }

        return removed;
    }

    /**
     * Scans the in-memory cache for bounties past their expiry timestamp.
     */
    public List<Bounty> findExpiredBounties() {
        // The scan only collects bounties. Removal is left to removeExpiredBounty for each target.
        List<Bounty> expired = new ArrayList<>();
        for (Bounty bounty : activeBounties.values()) {
            if (bounty.isExpired()) {
                expired.add(bounty);
            }
        }
        return expired;
    }
}

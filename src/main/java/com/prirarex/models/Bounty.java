package com.prirarex.models;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a bounty on a specific target player.
 *
 * <p>A bounty groups all items pledged by one or more posters.
 *
 * <p>The target, creation and expiry data are final; {@code status},
 * {@code claimedBy} and {@code claimedAt} change through the bounty lifecycle.
 */
public final class Bounty {

    private final UUID targetUuid;
    private final String targetName;
    private final Instant createdAt;
    private final Instant expiresAt;

    /**
     * The entries list is guarded by this object's monitor, and every method that reads or changes
     * it is synchronized. Trackers are kept in a concurrent set instead, so the tracker methods
     * take no lock.
     */
    private final List<BountyEntry> entries;
    private final Set<UUID> trackers;

    /**
     * Lifecycle fields are volatile, so a status change made on one thread is seen by readers on
     * other threads without locking.
     */
    private volatile BountyStatus status;
    private volatile UUID claimedBy;
    private volatile Instant claimedAt;

    /**
     * Creates a new active bounty for the specified target.
     *
     * @param targetUuid the target player's UUID
     * @param targetName the target player's display name at creation time
     * @param createdAt  the instant this bounty was created
     * @param expiresAt  the instant this bounty expires
     */
    public Bounty(UUID targetUuid,
                  String targetName,
                  Instant createdAt,
                  Instant expiresAt) {
        this.targetUuid = Objects.requireNonNull(targetUuid, "targetUuid");
        this.targetName = Objects.requireNonNull(targetName, "targetName");
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        this.entries = new ArrayList<>();
        // A concurrent key set lets trackers be added, removed and counted from several threads
        // while the entries list is locked separately.
        this.trackers = ConcurrentHashMap.newKeySet();
        this.status = BountyStatus.ACTIVE;
        this.claimedBy = null;
        this.claimedAt = null;
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    /**
     * Returns the UUID of the bounty target.
     *
     * @return target UUID
     */
    public UUID getTargetUuid() { return targetUuid; }

    /**
     * Returns the display name of the bounty target at creation time.
     *
     * @return target display name
     */
    public String getTargetName() { return targetName; }

    /**
     * Returns the creation instant.
     *
     * @return createdAt
     */
    public Instant getCreatedAt() { return createdAt; }

    /**
     * Returns the instant this bounty expires.
     *
     * @return expiresAt
     */
    public Instant getExpiresAt() { return expiresAt; }

    /**
     * Returns the current lifecycle status of this bounty.
     *
     * @return BountyStatus
     */
    public BountyStatus getStatus() { return status; }

    /**
     * Returns the UUID of the player who claimed this bounty,
     * or {@code null} if the bounty has not yet been claimed.
     *
     * @return killer UUID or null
     */
    public UUID getClaimedBy() { return claimedBy; }

    /**
     * Returns the instant this bounty was claimed,
     * or {@code null} if not yet claimed.
     *
     * @return claimedAt or null
     */
    public Instant getClaimedAt() { return claimedAt; }

    // -------------------------------------------------------------------------
    // Mutators
    // -------------------------------------------------------------------------

    /**
     * Updates the status of this bounty.
     *
     * @param status new BountyStatus
     */
    public void setStatus(BountyStatus status) {
        // Only the status changes here. claimedBy and claimedAt keep their values, so a bounty set
        // to CLAIMED this way has null claim data.
        this.status = Objects.requireNonNull(status, "status");
    }

    /**
     * Marks this bounty as claimed by the given killer.
     *
     * @param killerUuid the UUID of the claiming killer
     */
    public void markClaimed(UUID killerUuid) {
        // The killer and the time are written before the status. All three fields are volatile, so
        // a reader that sees CLAIMED also sees the killer and the claim time.
        this.claimedBy = Objects.requireNonNull(killerUuid, "killerUuid");
        this.claimedAt = Instant.now();
        this.status = BountyStatus.CLAIMED;
    }

    /**
     * Sets the claim data as stored, or back as it was before a failed claim; the status is left
     * as it is.
     *
     * @param claimedBy the claiming killer, or null
     * @param claimedAt the claim instant, or null
     */
    public void restoreClaim(UUID claimedBy, Instant claimedAt) {
        this.claimedBy = claimedBy;
        this.claimedAt = claimedAt;
    }

    // -------------------------------------------------------------------------
    // Entry management
    // -------------------------------------------------------------------------

    /**
     * Adds a new entry to this bounty.
     * A poster may appear in several entries.
     *
     * @param entry the bounty entry to add
     */
    public synchronized void addEntry(BountyEntry entry) {
        Objects.requireNonNull(entry, "entry");
        entries.add(entry);
    }

    /**
     * Returns an unmodifiable snapshot of all bounty entries.
     *
     * @return immutable list of BountyEntry
     */
    public synchronized List<BountyEntry> getEntries() {
        // The list is copied under the lock, so callers can iterate the result while other threads
        // keep adding entries.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * Returns a flat list of all items across all entries.
     * Items are clones of the original stored stacks.
     *
     * @return all bounty items
     */
    public synchronized List<ItemStack> getAllItems() {
        ArrayList<ItemStack> all = new ArrayList<>();
        for (BountyEntry entry : entries) {
            for (ItemStack item : entry.getItems()) {
                // Each stack is cloned again here, so changing a returned stack never touches the
                // stored items.
                all.add(item.clone());
            }
        }
        return all;
    }

    /**
     * Returns entries belonging to a specific poster.
     *
     * @param posterUuid the poster to filter by
     * @return list of entries posted by that player
     */
    public synchronized List<BountyEntry> getEntriesByPoster(UUID posterUuid) {
        Objects.requireNonNull(posterUuid, "posterUuid");
        // Stream.toList returns an unmodifiable list. A poster with no entries gets an empty list,
        // not null.
        return entries.stream()
                .filter(e -> e.getPosterUuid().equals(posterUuid))
                .toList();
    }

    // -------------------------------------------------------------------------
    // Tracker management
    // -------------------------------------------------------------------------

    /**
     * Adds a tracker to this bounty.
     *
     * @param trackerUuid the UUID of the player who activated tracking
     * @return true if added, false if already tracking
     */
    public boolean addTracker(UUID trackerUuid) {
        return trackers.add(Objects.requireNonNull(trackerUuid, "trackerUuid"));
    }

    /**
     * Removes a tracker from this bounty.
     *
     * @param trackerUuid the UUID of the player to remove
     * @return true if removed, false if was not tracking
     */
    public boolean removeTracker(UUID trackerUuid) {
        return trackers.remove(Objects.requireNonNull(trackerUuid, "trackerUuid"));
    }

    /**
     * Returns true if the given UUID is actively tracking this bounty.
     *
     * @param trackerUuid the UUID to check
     * @return true if tracking
     */
    public boolean isTracking(UUID trackerUuid) {
        return trackers.contains(Objects.requireNonNull(trackerUuid, "trackerUuid"));
    }

    /**
     * Returns an unmodifiable snapshot of all active trackers for this bounty.
     *
     * @return immutable set of tracker UUIDs
     */
    public Set<UUID> getTrackers() {
        return Collections.unmodifiableSet(new HashSet<>(trackers));
    }

    /**
     * Returns the number of active trackers.
     *
     * @return tracker count
     */
    public int getTrackerCount() {
        return trackers.size();
    }

    /**
     * Returns true if this bounty is still active and has passed its expiry time.
     *
     * @return true if expired
     */
    public boolean isExpired() {
        // Only ACTIVE bounties can report expiry, so CLAIMED, EXPIRED and CANCELLED always return
        // false. The check is strictly after expiresAt, so at the exact expiry instant this is
        // still false.
        return status == BountyStatus.ACTIVE && Instant.now().isAfter(expiresAt);
    }

    /**
     * Returns the number of unique posters who contributed to this bounty.
     *
     * @return unique poster count
     */
    public synchronized int getPosterCount() {
        // Counts distinct poster UUIDs. Three entries from two posters give 2, and a bounty with
        // no entries gives 0.
        return (int) entries.stream().map(BountyEntry::getPosterUuid).distinct().count();
    }

    @Override
    public synchronized String toString() {
        return "Bounty{target=" + targetName + ", entries=" + entries.size()
                + ", trackers=" + trackers.size() + ", status=" + status + "}";
    }
}

package com.prirarex.models;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents a player who is tracking a specific bounty target.
 *
 * <p>Equality is based on the tracker and target UUIDs only.
 *
 * <p><b>Thread safety:</b> immutable after construction.
 */
public final class Tracker {

    private final UUID trackerUuid;
    private final UUID targetUuid;
    private final Instant trackedAt;

    /**
     * Creates a new tracker association.
     *
     * @param trackerUuid the UUID of the tracking player
     * @param targetUuid  the UUID of the bounty target being tracked
     * @param trackedAt   the instant tracking was activated
     */
    public Tracker(UUID trackerUuid,
                   UUID targetUuid,
                   Instant trackedAt) {
        this.trackerUuid = Objects.requireNonNull(trackerUuid, "trackerUuid");
        this.targetUuid = Objects.requireNonNull(targetUuid, "targetUuid");
        this.trackedAt = Objects.requireNonNull(trackedAt, "trackedAt");
    }

    /**
     * Returns the tracker's UUID.
     *
     * @return tracker UUID
     */
    public UUID getTrackerUuid() {
        return trackerUuid;
    }

    /**
     * Returns the target's UUID.
     *
     * @return target UUID
     */
    public UUID getTargetUuid() {
        return targetUuid;
    }

    /**
     * Returns when tracking was activated.
     *
     * @return tracking start instant
     */
    public Instant getTrackedAt() {
        return trackedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tracker other)) return false;
        // trackedAt is left out, so two trackers for the same player and target are equal whatever
        // their start time. A hash set keeps the first one added.
        return trackerUuid.equals(other.trackerUuid) && targetUuid.equals(other.targetUuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal trackers always share a hash
        // code.
        return Objects.hash(trackerUuid, targetUuid);
    }
}

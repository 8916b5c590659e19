package com.prirarex.models;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Tracks a player's hunter statistics across all time.
 *
 * <p>Used to calculate Hunter Streak bonuses. A streak increments
 * each time the player claims a bounty within 24 hours of the previous claim.
 * The streak resets if 24h pass without a claim, or when {@link #resetStreak()} is called.
 *
 * <p><b>Streak bonus:</b> +10% per consecutive claim,
 * capped at +50% (streak of 5 claims).
 *
 * <p><b>Thread safety:</b> The {@link #recordClaim(int)} method is synchronized
 * to prevent two concurrent claims from both calculating the same streak.
 */
public final class HunterStats {

    /** Hours within which consecutive claims count as a streak. */
    public static final long STREAK_WINDOW_HOURS = 24L;

    /** Maximum streak count for bonus calculation. */
    public static final int MAX_STREAK_FOR_BONUS = 5;

    /**
     * All mutating methods are synchronized on this instance, and these plain fields rely on that
     * lock.
     */
    private final UUID playerUuid;
    private int totalClaims;
    private int currentStreak;
    private int bestStreak;
    private int totalItemsEarned;

    /** Instant of the last successful bounty claim. Null if never claimed. */
    private Instant lastClaimAt;

    /**
     * Creates a fresh HunterStats for a player with no claim history.
     *
     * @param playerUuid the player's UUID
     */
    public HunterStats(UUID playerUuid) {
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.totalClaims = 0;
        this.currentStreak = 0;
        this.bestStreak = 0;
        this.totalItemsEarned = 0;
        this.lastClaimAt = null;
    }

    /**
     * Creates a HunterStats with existing data (loaded from storage).
     *
     * @param playerUuid     player UUID
     * @param totalClaims    total bounties claimed
     * @param currentStreak  current consecutive streak
     * @param bestStreak     highest streak ever achieved
     * @param totalItemsEarned total items earned from bounties
     * @param lastClaimAt    last claim timestamp (null if never)
     */
    public HunterStats(UUID playerUuid,
                       int totalClaims,
                       int currentStreak,
                       int bestStreak,
                       int totalItemsEarned,
                       Instant lastClaimAt) {
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.totalClaims = totalClaims;
        // Loaded values are taken as given. There are no range checks, and the streak is not
        // re-derived from lastClaimAt.
        this.currentStreak = currentStreak;
        this.bestStreak = bestStreak;
        this.totalItemsEarned = totalItemsEarned;
        this.lastClaimAt = lastClaimAt;
    }

    /** Returns the player's UUID. */
    public UUID getPlayerUuid() { return playerUuid; }

    /** Returns total number of bounties claimed. */
    public int getTotalClaims() { return totalClaims; }

    /** Returns the current consecutive claim streak. */
    public int getCurrentStreak() { return currentStreak; }

    /** Returns the best streak ever achieved. */
    public int getBestStreak() { return bestStreak; }

    /** Returns total items earned from all bounties. */
    public int getTotalItemsEarned() { return totalItemsEarned; }

    /** Returns the instant of last bounty claim, or null if never claimed. */
    public Instant getLastClaimAt() { return lastClaimAt; }

    /**
     * Records a successful bounty claim for this player.
     *
     * <p>The streak is incremented if {@code lastClaimAt} is null
     * or within {@value STREAK_WINDOW_HOURS} hours of now.
     * Otherwise, streak resets to 1.
     *
     * <p>Synchronized to prevent race conditions from simultaneous claims.
     *
     * @param itemsEarned number of items obtained from the claimed bounty
     * @return the current streak after recording
     */
    public synchronized int recordClaim(int itemsEarned) {
        Instant now = Instant.now();

        if (streakWindowLapsed(now)) {
            // The streak is reset to 0 rather than 1 because the increment below runs on every
            // claim, giving 1 after a lapse. On a first claim (lastClaimAt null) the streak
            // simply rises from its current value.
            currentStreak = 0;
        }
        currentStreak++;

        if (currentStreak > bestStreak) {
            bestStreak = currentStreak;
        }

        totalClaims++;
        totalItemsEarned += itemsEarned;
        lastClaimAt = now;

        return currentStreak;
    }

    /** Whether the streak window has passed since the last claim; false before any claim. */
    private boolean streakWindowLapsed(Instant now) {
        // toHours truncates, so a gap of 23 h 59 min counts as 23 hours and keeps the streak.
        // A gap of exactly 24 hours or more resets it.
        return lastClaimAt != null && Duration.between(lastClaimAt, now).toHours() >= STREAK_WINDOW_HOURS;
    }

    /**
     * Calculates the streak bonus multiplier for the next claim.
     *
     * <p>Bonus = 1.0 + (min(streak + 1, MAX_STREAK_FOR_BONUS) * 0.10), where streak is
     * currentStreak, or 0 once the {@value STREAK_WINDOW_HOURS}-hour window since the last
     * claim has passed, as in {@link #recordClaim(int)}.
     *
     * @return multiplier value (1.1 = minimum, 1.5 = max bonus)
     */
    public synchronized double getNextClaimMultiplier() {
        // Uses the streak the next claim would reach. Streak 0 gives 1.1, streak 2 gives 1.3, and
        // streak 4 or more gives the cap of 1.5. Double arithmetic can give values such as
        // 1.3000000000000003. A lapsed window counts as streak 0, as recordClaim resets it.
        int effectiveStreak = Math.min((streakWindowLapsed(Instant.now()) ? 0 : currentStreak) + 1,
                MAX_STREAK_FOR_BONUS);
        return 1.0 + (effectiveStreak * 0.10);
    }

    /**
     * Resets the streak to zero.
     */
    public synchronized void resetStreak() {
        // Only the current streak is cleared. bestStreak, the totals and lastClaimAt stay as they
        // are.
        this.currentStreak = 0;
    }

    /**
     * Updates this instance from a database row.
     * If the in-memory state has more claims, or the same number with a later
     * last claim, only the best streak is raised from the DB; otherwise all
     * values are replaced by the DB values.
     *
     * @param dbTotalClaims      total claims from DB
     * @param dbCurrentStreak    current streak from DB
     * @param dbBestStreak       best streak from DB
     * @param dbTotalItemsEarned total items from DB
     * @param dbLastClaimAt      last claim timestamp from DB
     */
    public synchronized void mergeFromDb(int dbTotalClaims,
                                          int dbCurrentStreak,
                                          int dbBestStreak,
                                          int dbTotalItemsEarned,
                                          Instant dbLastClaimAt) {
        // Local state wins when it has more claims, or equal claims and a later (or only) last
        // claim. Example: 6 local claims against 5 in the DB keeps the local values. Equal claims
        // with a null local lastClaimAt takes all DB values.
        boolean hasLocalChanges = totalClaims > dbTotalClaims
                || (totalClaims == dbTotalClaims && lastClaimAt != null
                    && (dbLastClaimAt == null || lastClaimAt.isAfter(dbLastClaimAt)));

        if (hasLocalChanges) {
            // Even when local data wins, the best streak never goes down.
            if (dbBestStreak > bestStreak) {
                bestStreak = dbBestStreak;
            }
        } else {
            totalClaims = dbTotalClaims;
            currentStreak = dbCurrentStreak;
            bestStreak = dbBestStreak;
            totalItemsEarned = dbTotalItemsEarned;
            lastClaimAt = dbLastClaimAt;
        }
    }

    @Override
    public String toString() {
        return "HunterStats{player=" + playerUuid
                + ", claims=" + totalClaims
                + ", streak=" + currentStreak
                + ", best=" + bestStreak + "}";
    }
}

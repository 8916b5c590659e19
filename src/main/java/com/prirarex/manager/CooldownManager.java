package com.prirarex.manager;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks per-player cooldowns for bounty placement.
 *
 * <p>A finite cooldown (in seconds) prevents any player from spamming
 * bounty placements. The cooldown is per-player and uses Java's
 * {@link Instant} timestamps, compared at whole-second granularity.
 *
 * <p>Usage pattern:
 * <ol>
 *   <li>Call {@link #isOnCooldown(UUID)} before allowing a placement</li>
 *   <li>After a successful placement, call {@link #recordPlacement(UUID)}</li>
 *   <li>The remaining cooldown is derived from {@link Instant#now()}
 *       at query time</li>
 * </ol>
 */
public final class CooldownManager {

    private final ConcurrentHashMap<UUID, Instant> lastPlaced = new ConcurrentHashMap<>();
    private final long cooldownSeconds;

    public CooldownManager(long cooldownSeconds) {
        // Zero is accepted. Elapsed time is never below zero, so a zero cooldown never blocks a
        // player.
        if (cooldownSeconds < 0) {
            throw new IllegalArgumentException("cooldownSeconds must be >= 0");
        }
        this.cooldownSeconds = cooldownSeconds;
    }

    /**
     * Returns the number of seconds remaining until the player may place another bounty.
     * Returns {@code 0} if the player is off cooldown.
     */
    public long getRemainingSeconds(UUID playerUuid) {
        Instant last = lastPlaced.get(playerUuid);
        if (last == null) return 0L;

        // getSeconds drops the fractional part. With a 30-second cooldown and a placement 12.7s
        // ago, elapsed is 12 and 18 seconds remain.
        long elapsed = Duration.between(last, Instant.now()).getSeconds();
        // This uses the same >= threshold as purgeExpired, so every purged entry already reported
        // 0 here.
        if (elapsed >= cooldownSeconds) return 0L;
        return cooldownSeconds - elapsed;
    }

    /**
     * @return {@code true} if the player is currently on cooldown
     */
    public boolean isOnCooldown(UUID playerUuid) {
        return getRemainingSeconds(playerUuid) > 0L;
    }

    /**
     * Marks a bounty placement as just-happened, starting the cooldown timer.
     */
    public void recordPlacement(UUID playerUuid) {
        // This overwrites any earlier timestamp, restarting the full cooldown from now.
        lastPlaced.put(playerUuid, Instant.now());
    }

    /**
     * Clears a player's cooldown — useful for admin overrides or testing.
     */
    public void clearCooldown(UUID playerUuid) {
        lastPlaced.remove(playerUuid);
    }

    /**
     * Purges expired cooldown entries to prevent memory leaks.
     * Call periodically.
     */
    public void purgeExpired() {
        Instant now = Instant.now();
        // Expired entries are dropped because getRemainingSeconds would return 0 for them anyway.
        lastPlaced.entrySet().removeIf(entry -> {
            long elapsed = Duration.between(entry.getValue(), now).getSeconds();
            return elapsed >= cooldownSeconds;
        });
    }
}

package com.prirarex.manager;

import com.prirarex.PriraRex;
import com.prirarex.storage.Storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Tracks per-player playtime on the server.
 *
 * <p><strong>How it works:</strong>
 * <ol>
 *   <li>On join: load the stored total and record the current epoch-millis as a "session start".</li>
 *   <li>On quit: add the elapsed session seconds to the player's total,
 *       then persist the new total to storage.</li>
 *   <li>{@link #getTotalPlaytimeSeconds} returns total accumulated playtime
 *       for tracked players (stored total + live session elapsed).
 *       For untracked players it returns 0.</li>
 *   <li>{@link #meetsMinimum} checks whether the player has reached the
 *       configured minimum.</li>
 * </ol>
 *
 * <p>All playtime values are stored in <em>seconds</em>.
 */
public final class PlaytimeManager {

    private final Storage storage;

    /**
     * Minimum required playtime in seconds.
     */
    private final long minPlaytimeSeconds;

    /**
     * Per-player in-session data. Populated on join, cleared on quit.
     */
    private final ConcurrentHashMap<UUID, SessionData> sessions = new ConcurrentHashMap<>();

    /**
     * Constructs a new PlaytimeManager.
     *
     * @param storage          persistent storage for playtime values
     * @param minPlaytimeSeconds minimum playtime in seconds
     */
    public PlaytimeManager(Storage storage, long minPlaytimeSeconds) {
        // A minimum of 0 or less makes meetsMinimum true even for untracked players.
        this.storage = storage;
        this.minPlaytimeSeconds = minPlaytimeSeconds;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /**
     * Called when a player joins. Loads their stored playtime and starts their
     * current session timer.
     *
     * @param playerUuid the joining player's UUID
     */
    public void onPlayerJoin(UUID playerUuid) {
        // Load from storage asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(PriraRex.getInstance(), () -> {
            // Runs off the main thread. The session only appears once loading finishes, so until
            // then totals read 0, and a quit before that point saves nothing.
            try {
                long saved = storage.loadPlaytime(playerUuid);
                // A player who quit during the load gets no session, which would count offline time.
                if (Bukkit.getPlayer(playerUuid) == null) return;
                // The session clock starts after the load completes, so time spent loading is not
                // counted.
                sessions.put(playerUuid, new SessionData(System.currentTimeMillis(), saved));
            } catch (Exception e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to load playtime for " + playerUuid
                        + ": " + e.getMessage());
                // No session: one started from zero would overwrite the stored total when saved.
            }
        });
    }

    /**
     * Called when a player quits. Flushes the session's elapsed time to storage.
     *
     * @param playerUuid the quitting player's UUID
     */
    public void onPlayerQuit(UUID playerUuid) {
        // Removing first means a repeated quit finds no session and saves nothing twice. It also
        // hides the player from saveAll.
        SessionData session = sessions.remove(playerUuid);
        if (session == null) return;

        long sessionSeconds = session.sessionElapsedSeconds();
        long total = session.accumulatedSeconds + sessionSeconds;

        // Persist synchronously, as hunter stats are on quit, so a quick rejoin's load reads it
        try {
            storage.savePlaytime(playerUuid, total);
        } catch (Exception e) {
            Bukkit.getLogger().severe("[PriraRex] Failed to save playtime for " + playerUuid
                    + ": " + e.getMessage());
        }
    }

    // ── Queries ────────────────────────────────────────────────────────────

    /**
     * Returns the player's total playtime in seconds (stored + current session).
     * Returns 0 if the player is not tracked.
     *
     * @param playerUuid the player's UUID
     * @return total playtime in seconds
     */
    public long getTotalPlaytimeSeconds(UUID playerUuid) {
        SessionData session = sessions.get(playerUuid);
        if (session == null) return 0;
        return session.accumulatedSeconds + session.sessionElapsedSeconds();
    }

    /**
     * Returns {@code true} if the player has met the minimum playtime requirement.
     *
     * @param playerUuid the player's UUID
     * @return {@code true} if playtime is at least {@link #minPlaytimeSeconds}
     */
    public boolean meetsMinimum(UUID playerUuid) {
        return getTotalPlaytimeSeconds(playerUuid) >= minPlaytimeSeconds;
    }

    /**
     * Returns the configured minimum playtime requirement in seconds.
     */
    public long getMinPlaytimeSeconds() {
        return minPlaytimeSeconds;
    }

    /**
     * Persists all tracked players' playtime to storage synchronously.
     */
    public void saveAll() {
        // Sessions stay tracked after this save, so a later quit saves again with the then-larger
        // total.
        for (Map.Entry<UUID, SessionData> entry : sessions.entrySet()) {
            long total = entry.getValue().accumulatedSeconds + entry.getValue().sessionElapsedSeconds();
            try {
                storage.savePlaytime(entry.getKey(), total);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[PriraRex] Failed to save playtime for " + entry.getKey()
                        + ": " + e.getMessage());
            }
        }
    }

    // ── Internal data class ────────────────────────────────────────────────

    /**
     * Tracks a live session for one player.
     */
    private static final class SessionData {
        /** Epoch millis when this session started. */
        final long sessionStartEpochMillis;
        /** Total playtime already stored before this session (in seconds). */
        final long accumulatedSeconds;

        SessionData(long sessionStartEpochMillis, long accumulatedSeconds) {
            this.sessionStartEpochMillis = sessionStartEpochMillis;
            this.accumulatedSeconds = accumulatedSeconds;
        }

        /**
         * Returns how many seconds have elapsed since this session started.
         */
        long sessionElapsedSeconds() {
            // Integer division truncates: 59999 ms counts as 59 seconds, and any partial second is
            // dropped at each save.
            return (System.currentTimeMillis() - sessionStartEpochMillis) / 1000L;
        }
    }
}

package com.prirarex.util;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * Lightweight structured audit logging for bounty lifecycle events.
 *
 * Writes to the plugin's java.util.logging Logger.
 * All methods are no-ops if {@link #init(Logger)} has not been called.
 *
 * Usage: call {@link #init(Logger)} in onEnable(), then use the log* methods.
 *
 * Format: [AUDIT] ACTION | key=value key=value ...
 */
public final class AuditLogger {

    private AuditLogger() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Set only by init. Until then it stays null and every method here returns without output.
     */
    private static Logger logger;

    public static void init(Logger pluginLogger) {
        logger = pluginLogger;
    }

    // ── Generic API ────────────────────────────────────────────────────

    public static void log(String action, String details) {
        if (logger == null) return;
        // Sanitize: strip newlines to prevent log injection via user-controlled input
        String sanitized = details == null ? "" : details.replace('\n', ' ').replace('\r', ' ');
        // Truncate excessively long entries to prevent disk fill via repeated actions
        if (sanitized.length() > 500) {
            // A 600-character details value keeps its first 500 characters plus the 14-character
            // marker, giving 514.
            sanitized = sanitized.substring(0, 500) + "...[truncated]";
        }
        // Only details is stripped and truncated. The helpers below pass fixed action names.
        logger.info("[AUDIT] " + action + " | " + sanitized);
    }

    // ── Bounty Lifecycle ───────────────────────────────────────────────

    public static void logBountyPlaced(UUID target, UUID poster, int itemCount) {
        log("BOUNTY_PLACED",
                "target=" + target + " poster=" + poster + " items=" + itemCount);
    }

    public static void logBountyClaimed(UUID target, UUID killer, int itemCount) {
        log("BOUNTY_CLAIMED",
                "target=" + target + " killer=" + killer + " items=" + itemCount);
    }

    public static void logBountyExpired(UUID target, int posterCount) {
        log("BOUNTY_EXPIRED",
                "target=" + target + " posters=" + posterCount);
    }

    /**
     * feePercent is printed as given, so 0.1 appears as fee=0.1.
     */
    public static void logBountyCancelled(UUID target, UUID poster, double feePercent) {
        log("BOUNTY_CANCELLED",
                "target=" + target + " poster=" + poster + " fee=" + feePercent);
    }

    // ── Tracker Events ─────────────────────────────────────────────────

    public static void logTrackerAdded(UUID tracker, UUID target) {
        log("TRACKER_ADDED", "tracker=" + tracker + " target=" + target);
    }

    public static void logTrackerRemoved(UUID tracker, UUID target) {
        log("TRACKER_REMOVED", "tracker=" + tracker + " target=" + target);
    }

    // ── Anti-Abuse ─────────────────────────────────────────────────────

    public static void logAntiAbuseBlock(String check, UUID player, String reason) {
        // check and reason are placed in details, so newline stripping and truncation apply to
        // them.
        log("ANTI_ABUSE_BLOCK",
                "check=" + check + " player=" + player + " reason=" + reason);
    }

    // ── Error ──────────────────────────────────────────────────────────

    public static void logError(String operation, String error) {
        // This goes straight to the logger, so operation and error keep newlines and have no
        // length cap.
        if (logger == null) return;
        logger.severe("[AUDIT-ERROR] " + operation + " | " + error);
    }
}

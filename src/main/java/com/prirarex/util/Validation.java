package com.prirarex.util;

import java.util.regex.Pattern;

/**
 * Player name checks for command input and storage.
 */
public final class Validation {

    /** A Minecraft player name: 3 to 16 letters, digits or underscores. */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private Validation() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Returns true for a valid Minecraft player name; null, empty and anything else give false.
     */
    public static boolean isValidUsername(String name) {
        return name != null && USERNAME.matcher(name).matches();
    }

    /**
     * Returns the name without the characters a player name cannot hold. A valid name comes back
     * unchanged.
     */
    public static String sanitize(String name) {
        return name.replaceAll("[^A-Za-z0-9_]", "");
    }
}

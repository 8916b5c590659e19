/*
 * Tests username validation against Minecraft's name rules, and checks that sanitizing keeps only
 * name characters.
 */
package com.prirarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void onlyMinecraftNamesAreValidAndSanitizingKeepsTheirCharacters() {
        assertTrue(Validation.isValidUsername("Bob"));
        assertTrue(Validation.isValidUsername("Hunter_2026_abcd"));
        // Rejected in turn: null, empty, too short at 2 characters, too long at 17, a hyphen,
        // punctuation and a non-ASCII letter.
        for (String bad : new String[] {null, "", "ab", "Hunter_2026_abcde", "a-b", "Bob!", "Bób"}) {
            assertFalse(Validation.isValidUsername(bad), bad);
        }
        assertEquals("Hunter_2026", Validation.sanitize("Hunter_2026"));
        assertEquals("Bob", Validation.sanitize("B'o b;"));
    }
}

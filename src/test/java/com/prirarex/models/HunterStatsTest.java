/*
 * Tests how claim timing drives a hunter's streak: a claim 23 hours after the last one extends the
 * streak, while a 24-hour gap restarts it at 1 and the best streak keeps 4.
 */
package com.prirarex.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HunterStatsTest {

    @Test
    void streakGrowsWithin24HoursResetsAfterwardsAndItsBonusIsCapped() {
        HunterStats recent = new HunterStats(UUID.randomUUID(), 4, 4, 4, 8, Instant.now().minus(Duration.ofHours(23)));
        assertEquals(5, recent.recordClaim(2));
        // At streak 5, the next multiplier is expected to stay at the 1.5 cap.
        assertEquals(1.5, recent.getNextClaimMultiplier(), 1e-9);

        HunterStats lapsed = new HunterStats(UUID.randomUUID(), 4, 4, 4, 8, Instant.now().minus(Duration.ofHours(24)));
        // Exactly 24 hours already counts as lapsed, so 1.1 is expected before claiming.
        assertEquals(1.1, lapsed.getNextClaimMultiplier(), 1e-9);
        assertEquals(1, lapsed.recordClaim(2));
        assertEquals(4, lapsed.getBestStreak());
        assertEquals(1.2, lapsed.getNextClaimMultiplier(), 1e-9);
    }
}

package com.prirarex.models;

/**
 * Lifecycle status of a {@link Bounty}.
 *
 * <ul>
 *   <li>{@link #ACTIVE} — bounty is live, items held in custody</li>
 *   <li>{@link #CLAIMED} — target died, items delivered to killer</li>
 *   <li>{@link #EXPIRED} — time limit reached, items refunded</li>
 *   <li>{@link #CANCELLED} — poster or admin cancelled before claim</li>
 * </ul>
 */
public enum BountyStatus {

    /** The bounty is active and accepting items. */
    ACTIVE,

    /** The target was killed and items were delivered to the killer. */
    CLAIMED,

    /** The time limit expired and items were refunded to posters. */
    EXPIRED,

    /** The bounty was cancelled by the poster or an admin before claiming. */
    CANCELLED
}

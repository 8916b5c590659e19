package com.prirarex.models;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a poster's contribution to a bounty on a target.
 *
 * <p>A bounty can have multiple entries.
 * Each entry holds copies of the items that poster placed;
 * the given items are defensively copied on construction.
 */
public final class BountyEntry {

    private final UUID posterUuid;
    private final String posterName;
    private final List<ItemStack> items;
    private final Instant placedAt;

    /**
     * Creates a new bounty entry.
     *
     * @param posterUuid  the UUID of the poster
     * @param posterName  the name of the poster
     * @param items       the items added by the poster (defensively copied, null stacks skipped)
     * @param placedAt    the instant this entry was created
     */
    public BountyEntry(UUID posterUuid,
                       String posterName,
                       List<ItemStack> items,
                       Instant placedAt) {
        this.posterUuid = Objects.requireNonNull(posterUuid, "posterUuid");
        this.posterName = Objects.requireNonNull(posterName, "posterName");
        // Stored stacks are clones, so later changes to the caller's list or stacks do not alter
        // this entry. A null list gives an empty entry, and null stacks are dropped rather than
        // rejected.
        this.items = new ArrayList<>();
        if (items != null) {
            for (ItemStack item : items) {
                if (item != null) {
                    this.items.add(item.clone());
                }
            }
        }
        this.placedAt = Objects.requireNonNull(placedAt, "placedAt");
    }

    /**
     * Returns the poster's UUID.
     *
     * @return poster UUID
     */
    public UUID getPosterUuid() {
        return posterUuid;
    }

    /**
     * Returns the poster's player name.
     *
     * @return poster name
     */
    public String getPosterName() {
        return posterName;
    }

    /**
     * Returns a snapshot of the items in this entry.
     * The returned list is unmodifiable and contains cloned {@link ItemStack}s.
     *
     * @return unmodifiable list of cloned items
     */
    public synchronized List<ItemStack> getItems() {
        // A fresh clone on every call keeps the stored stacks private. Callers may change the
        // returned stacks freely, but the list itself cannot be modified.
        List<ItemStack> snapshot = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            snapshot.add(item.clone());
        }
        return Collections.unmodifiableList(snapshot);
    }

    /**
     * Adds an item to this entry. Clones the stack before storing.
     *
     * @param item the item to add (must not be null)
     */
    public synchronized void addItem(ItemStack item) {
        // Unlike the constructor, this method rejects a null stack with an exception.
        Objects.requireNonNull(item, "item");
        this.items.add(item.clone());
    }

    /**
     * Returns the instant this entry was placed.
     *
     * @return placedAt
     */
    public Instant getPlacedAt() {
        return placedAt;
    }

    @Override
    public String toString() {
        return "BountyEntry{poster=" + posterName + ", items=" + items.size()
                + ", placedAt=" + placedAt + "}";
    }
}

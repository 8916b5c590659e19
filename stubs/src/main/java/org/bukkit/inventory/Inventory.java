// Stand-in for the Paper server: numbered item slots with an optional holder and title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return slots.length; }

    public Component getTitle() { return title; }

    /** The stack in the slot itself, or null when the slot is empty. */
    public ItemStack getItem(int slot) { return slots[slot]; }

    /** Stores a copy; null or AIR empties the slot. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots' own stacks, null where empty. */
    public ItemStack[] getContents() { return slots.clone(); }

    /** Slots 0 to storageSize() - 1 take items from addItem. */
    protected int storageSize() { return slots.length; }

    /**
     * Merges each stack into similar partial stacks, then fills empty slots, a stack's max size
     * at a time. What did not fit comes back keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir()) continue;
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                ItemStack existing = slots[s];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int move = Math.min(max - existing.getAmount(), remaining);
                    existing.setAmount(existing.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                if (slots[s] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, remaining));
                    slots[s] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}

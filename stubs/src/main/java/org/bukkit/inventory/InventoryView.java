// Stand-in for the Paper server: an open window; raw slots run through the top inventory, then the player's 36 slots.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() { return player; }

    public Inventory getTopInventory() { return top; }

    public PlayerInventory getBottomInventory() { return player.getInventory(); }

    public int countSlots() { return top.getSize() + 36; }

    public Inventory getInventory(int rawSlot) { return rawSlot < top.getSize() ? top : getBottomInventory(); }

    /**
     * Bottom raw slots map straight to slots 0-35 here; Bukkit puts the hotbar last.
     */
    public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }

    public ItemStack getItem(int rawSlot) { return getInventory(rawSlot).getItem(convertSlot(rawSlot)); }

    public void setItem(int rawSlot, ItemStack item) { getInventory(rawSlot).setItem(convertSlot(rawSlot), item); }
}

package com.prirarex.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the global bounty list pagination GUI.
 *
 * Layout (54 slots, 6 rows):
 *   Row 0 (0-8):    Decoration — orange glass + header item in slot 4
 *   Rows 1-4 (9-44): Content — 36 bounty player heads per page
 *   Row 5 (45-53):  Controls — prev (45), close (49), next (53)
 */
public final class BountyListHolder implements InventoryHolder {

    /**
     * The page is zero-indexed and already clamped by BountyListGUI.openPage to 0 through
     * totalPages - 1.
     */
    private final int page;
    private final int totalPages;
    private Inventory inventory;

    public BountyListHolder(int page, int totalPages) {
        this.page       = page;
        this.totalPages = totalPages;
    }

    public int getPage()      { return page; }
    public int getTotalPages(){ return totalPages; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override
    public Inventory getInventory() { return inventory; }

    public boolean isEntrySlot(int slot) {
        // This must match the 9-44 range that BountyListGUI fills with heads and filler panes.
        return slot >= 9 && slot <= 44;
    }

    public boolean isButtonSlot(int slot) {
        // Slots 45 and 53 count as buttons even when they show a gray bar on the first or last
        // page.
        return slot == 45 || slot == 49 || slot == 53;
    }

    public boolean isDecorationSlot(int slot) {
        return !isEntrySlot(slot) && !isButtonSlot(slot);
    }

    public boolean isPrevSlot(int slot)  { return slot == 45; }
    public boolean isCloseSlot(int slot) { return slot == 49; }
    public boolean isNextSlot(int slot)  { return slot == 53; }
}

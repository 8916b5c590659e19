package com.prirarex.gui;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for the bounty creation GUI.
 *
 * Layout (54 slots):
 *   Row 0 (slots 0-8):     Decoration — white glass panes (slot 4 = info item)
 *   Rows 1-4 (slots 9-44): Input area — player places items here, 36 slots
 *   Row 5 (slots 45-53):   Controls — cancel (45), confirm (49), close (53)
 *   Other slots: Decoration — glass panes
 */
public final class BountyCreateHolder implements InventoryHolder {

    /**
     * The player, target and target name are fixed at construction. Only the inventory and the
     * confirmed flag change later.
     */
    private final Player player;
    private final UUID   targetUuid;
    private final String targetName;
    /**
     * This stays null until setInventory is called, and BountyCreateGUI.open does that right after
     * creating the inventory.
     */
    private Inventory inventory;

    /**
     * Whether the GUI has been marked as confirmed.
     */
    private volatile boolean confirmed = false;

    public BountyCreateHolder(Player player, UUID targetUuid, String targetName) {
        this.player     = player;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
    }

    public Player getPlayer()   { return player; }
    public UUID  getTargetUuid(){ return targetUuid; }
    public String getTargetName(){ return targetName; }
    public boolean isConfirmed(){ return confirmed; }
    public void setConfirmed(boolean v) { this.confirmed = v; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override
    public Inventory getInventory() { return inventory; }

    /**
     * Returns true if the given slot is in the input area.
     */
    public boolean isInputSlot(int slot) {
        // This must stay equal to the 9-44 range read and cleared in BountyCreateGUI.
        return slot >= 9 && slot <= 44;
    }

    /**
     * Returns true if this is a button slot.
     */
    public boolean isButtonSlot(int slot) {
        // These must match the slots where BountyCreateGUI.open places cancel (45), confirm (49)
        // and close (53).
        return slot == 45 || slot == 49 || slot == 53;
    }

    /**
     * Returns true if this is a decoration slot.
     */
    public boolean isDecorationSlot(int slot) {
        // Any slot outside the input area and buttons counts as decoration, including negative or
        // out-of-range slot numbers.
        return !isInputSlot(slot) && !isButtonSlot(slot);
    }

    public boolean isCancelSlot(int slot)  { return slot == 45; }
    public boolean isConfirmSlot(int slot) { return slot == 49; }
    public boolean isCloseSlot(int slot)   { return slot == 53; }
}

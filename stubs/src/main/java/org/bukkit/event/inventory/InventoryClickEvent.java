// Stand-in for the Paper server: a click in a window, before the server moves anything.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Only the raw slot and the action are kept; there is no click type or slot type, unlike Paper's
 * event.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public Player getWhoClicked() { return getView().getPlayer(); }

    public int getRawSlot() { return rawSlot; }

    public InventoryAction getAction() { return action; }

    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }

    public void setCurrentItem(ItemStack item) { getView().setItem(rawSlot, item); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper server: an event in an open window.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    private final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }

    /** The top inventory of the window. */
    public Inventory getInventory() { return view.getTopInventory(); }
}

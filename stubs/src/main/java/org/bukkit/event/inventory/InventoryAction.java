// Stand-in for the Paper server: what a click in a window does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR, HOTBAR_MOVE_AND_READD, HOTBAR_SWAP, UNKNOWN
}

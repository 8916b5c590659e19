// Stand-in for the Paper server: a player's 36 storage slots (0-8 the hotbar) and the off hand (slot 40).
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Slots 36 to 39 exist here but have no armor getters, unlike Paper's getHelmet and the like.
 */
public class PlayerInventory extends Inventory {
    public static final int OFF_HAND_SLOT = 40;

    private int heldSlot;

    public PlayerInventory() {
        super(null, 41, null);
    }

    @Override
    protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not in the hotbar: " + slot);
        heldSlot = slot;
    }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }

    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND_SLOT)); }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
}

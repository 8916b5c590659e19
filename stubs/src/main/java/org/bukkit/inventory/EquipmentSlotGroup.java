// Stand-in for the Paper server: the slots an attribute modifier applies in.
package org.bukkit.inventory;

public enum EquipmentSlotGroup {
    MAINHAND
}

// Stand-in for the Paper server: tooltip parts an item hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ENCHANTS, HIDE_UNBREAKABLE
}

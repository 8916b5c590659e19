// Stand-in for the Paper server: the enchantments the plugin puts on its swords.
package org.bukkit.enchantments;

public enum Enchantment {
    CHANNELING(1), FIRE_ASPECT(2), MENDING(1), SHARPNESS(5), SWEEPING_EDGE(3), UNBREAKING(3);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }
}

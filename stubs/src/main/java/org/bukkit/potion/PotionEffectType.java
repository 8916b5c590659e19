// Stand-in for the Paper server: the potion effects the plugin applies.
package org.bukkit.potion;

public enum PotionEffectType {
    FIRE_RESISTANCE, GLOWING, RESISTANCE, SLOWNESS, SLOW_FALLING, SPEED, STRENGTH
}

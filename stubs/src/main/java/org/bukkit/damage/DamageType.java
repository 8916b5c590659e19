// Stand-in for the Paper server: kinds of damage.
package org.bukkit.damage;

public enum DamageType {
    MAGIC
}

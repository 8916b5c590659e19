// Stand-in for the Paper server: entity attributes an item modifier can change.
package org.bukkit.attribute;

public enum Attribute {
    ATTACK_DAMAGE,
    ATTACK_SPEED
}

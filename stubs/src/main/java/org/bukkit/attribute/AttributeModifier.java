// Stand-in for the Paper server: a keyed change to an attribute while an item sits in a slot group.
package org.bukkit.attribute;

import java.io.Serializable;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public final class AttributeModifier implements Serializable {
    public enum Operation { ADD_NUMBER }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slotGroup = slotGroup;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount
                && m.operation == operation && m.slotGroup == slotGroup;
    }

    @Override
    public int hashCode() { return key.hashCode(); }
}

// Stand-in for the Paper server: typed values under namespaced keys, on items and entities.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * This is a final class here, where Paper declares an interface, and each value is stored as
 * given, never converted through a primitive type.
 */
public final class PersistentDataContainer implements Serializable {
    private final LinkedHashMap<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("Value " + value + " is not a " + type.getComplexType().getSimpleName());
        }
        values.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException(key + " holds a " + value.getClass().getSimpleName()
                    + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    public boolean isEmpty() { return values.isEmpty(); }

    /** A container holding the same values. */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }
}

package com.prirarex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Pure static utility for serializing/deserializing items.
 * Uses Bukkit's native BukkitObjectInputStream/BukkitObjectOutputStream for full ItemMeta support.
 */
public final class ItemSerializer {

    private ItemSerializer() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Serializes an array of ItemStacks to a Base64 string.
     *
     * @param items the items to serialize
     * @return Base64 encoded string, or null if serialization fails
     */
    public static String serialize(ItemStack[] items) {
        Objects.requireNonNull(items, "items");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             BukkitObjectOutputStream boos = new BukkitObjectOutputStream(out)) {
            // The count is written first so deserialize can size the array before reading. Null
            // slots are written too, keeping positions.
            boos.writeInt(items.length);
            for (ItemStack item : items) {
                boos.writeObject(item);
            }
            // Flushed before toByteArray so buffered object data is included in the encoded bytes.
            boos.flush();
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException | IllegalStateException e) {
            Bukkit.getLogger().severe("[PriraRex] Failed to serialize items: " + e.getMessage());
            // null signals failure. This differs from deserialize, which returns an empty array
            // for absent data.
            return null;
        }
    }

    /**
     * Deserializes a Base64 string back to an array of ItemStacks with full ItemMeta.
     *
     * @param data the Base64 encoded string
     * @return ItemStack array (empty for null or empty data), or null if data is invalid
     */
    public static ItemStack[] deserialize(String data) {
        // Absent data gives an empty array, while corrupt data gives null, so callers can tell
        // them apart.
        if (data == null || data.isEmpty()) {
            return new ItemStack[0];
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             BukkitObjectInputStream bois = new BukkitObjectInputStream(in)) {
            int len = bois.readInt();
            // Caps the array allocated from stored data. A negative or huge count is rejected
            // before any objects are read.
            if (len < 0 || len > 100_000) {
                Bukkit.getLogger().severe("[PriraRex] Rejected item array with invalid length: " + len);
                return null;
            }
            ItemStack[] items = new ItemStack[len];
            for (int i = 0; i < len; i++) {
                Object obj = bois.readObject();
                // null entries are kept as empty slots so indexes match the serialized array.
                if (obj instanceof ItemStack || obj == null) {
                    items[i] = (ItemStack) obj;
                } else {
                    Bukkit.getLogger().warning("[PriraRex] Unexpected type in item stream: " + obj.getClass().getName());
                    // An unexpected object becomes an empty slot, and reading continues with the
                    // next entry.
                    items[i] = null;
                }
            }
            return items;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Bukkit.getLogger().severe("[PriraRex] Failed to deserialize items: " + e.getMessage());
            return null;
        }
    }
}

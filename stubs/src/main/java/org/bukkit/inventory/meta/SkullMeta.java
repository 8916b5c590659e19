// Stand-in for the Paper server: the player whose skin a head shows.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * This is a class here rather than Paper's interface, and it keeps only the owning player, without
 * hasOwner or the profile methods.
 */
public class SkullMeta extends ItemMeta {
    // The owner is written as its UUID and looked up again when read.
    private transient OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        this.owner = player;
        return true;
    }

    public OfflinePlayer getOwningPlayer() { return owner; }

    @Override
    public boolean isEmpty() { return super.isEmpty() && owner == null; }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof SkullMeta m && Objects.equals(ownerId(m.owner), ownerId(owner));
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    private static UUID ownerId(OfflinePlayer player) { return player == null ? null : player.getUniqueId(); }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(ownerId(owner));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        UUID id = (UUID) in.readObject();
        owner = id == null ? null : Bukkit.getOfflinePlayer(id);
    }
}

// Stand-in for the Paper server: a compass's lodestone target.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * This is a class here, where Paper declares an interface, and it has no hasLodestone or
 * isLodestoneTracked, so tracking can be set but never read back.
 */
public class CompassMeta extends ItemMeta {
    // A location holds its world, so it is written as the world's name and coordinates.
    private transient Location lodestone;
    private boolean lodestoneTracked;

    public void setLodestone(Location location) { this.lodestone = location == null ? null : location.clone(); }

    public Location getLodestone() { return lodestone == null ? null : lodestone.clone(); }

    public void setLodestoneTracked(boolean tracked) { this.lodestoneTracked = tracked; }

    @Override
    public boolean isEmpty() { return super.isEmpty() && lodestone == null && !lodestoneTracked; }

    @Override
    public CompassMeta clone() {
        CompassMeta copy = (CompassMeta) super.clone();
        copy.lodestone = getLodestone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof CompassMeta m && m.lodestoneTracked == lodestoneTracked
                && Objects.equals(describe(m.lodestone), describe(lodestone));
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    private static String describe(Location l) {
        return l == null ? null : l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(describe(lodestone));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        if (text != null) {
            String[] p = text.split(" ");
            lodestone = new Location(Bukkit.getWorld(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Double.parseDouble(p[3]));
        }
    }
}

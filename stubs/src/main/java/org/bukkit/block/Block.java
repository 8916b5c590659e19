// Stand-in for the Paper server: a block position; the stand-in world is empty, so every block is AIR.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public final class Block {
    public Block(Location location) {
    }

    public Material getType() { return Material.AIR; }
}

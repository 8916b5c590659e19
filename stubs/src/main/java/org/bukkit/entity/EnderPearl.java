// Stand-in for the Paper server: a thrown ender pearl.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

import standin.StandinServer;

public class EnderPearl extends Projectile {
    public EnderPearl(StandinServer server, String name, Location location, ProjectileSource shooter) {
        super(server, EntityType.ENDER_PEARL, name, location, shooter);
    }
}

// Stand-in for the Paper server: a thrown or shot entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

import standin.StandinServer;

public class Projectile extends Entity {
    /**
     * Set only at construction; this stub has no setShooter, unlike Bukkit's Projectile.
     */
    private final ProjectileSource shooter;

    public Projectile(StandinServer server, EntityType type, String name, Location location, ProjectileSource shooter) {
        super(server, type, name, UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() { return shooter; }
}

// Stand-in for the Paper server: what can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}

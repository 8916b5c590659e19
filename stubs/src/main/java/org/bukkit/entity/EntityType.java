// Stand-in for the Paper server: entity kinds; ZOMBIE is the mob the console spawns.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), FIREWORK_ROCKET(false), ENDER_PEARL(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() { return alive; }
}

// Stand-in for the Paper server: anything with a place in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import standin.StandinServer;

public class Entity implements CommandSender {
    protected final StandinServer server;
    private final UUID uuid;
    private final EntityType type;
    private final String name;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean dead;
    private boolean valid = true;
    private boolean silent;
    private int fireTicks;
    private float fallDistance;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(StandinServer server, EntityType type, String name, UUID uuid, Location location) {
        this.server = server;
        this.type = type;
        this.name = name;
        this.uuid = uuid;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }

    public EntityType getType() { return type; }

    @Override
    public String getName() { return name; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /**
     * Always succeeds here, while Bukkit's teleport can return false when the move is refused.
     */
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector v) { velocity = v.clone(); }

    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int ticks) { fireTicks = ticks; }

    public float getFallDistance() { return fallDistance; }

    public void setFallDistance(float distance) { fallDistance = distance; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isDead() { return dead; }

    protected void setDead(boolean dead) { this.dead = dead; }

    public boolean isValid() { return valid && !dead; }

    /** Takes the entity out of its world for good. */
    public void remove() {
        valid = false;
        server.removeEntity(this);
    }

    /** Nothing in the stand-in attaches metadata, such as a vanish plugin's "vanished". */
    public boolean hasMetadata(String key) { return false; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getNearbyEntities(location, x, y, z).stream().filter(e -> e != this).toList();
    }

    /** Half the width of the entity's box. */
    public double getHalfWidth() { return type.isAlive() ? 0.3 : 0.125; }

    /**
     * Only two fixed heights here, by whether the type is alive, so a zombie gets a player's 1.8
     * instead of its own taller box as in the game.
     */
    public double getHeight() { return type.isAlive() ? 1.8 : 0.25; }

    // An entity is a command sender that holds no permissions and ignores messages.
    @Override
    public void sendMessage(Component message) {
    }

    @Override
    public boolean hasPermission(String node) { return false; }

    @Override
    public boolean isOp() { return false; }
}

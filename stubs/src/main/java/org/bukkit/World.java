// Stand-in for the Paper server: an empty world (every block AIR) with a clock, entities and counted effects.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.StandinServer;

public class World {
    private final StandinServer server;
    private final String name;
    private long fullTime;
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /** Time of day, 0 to 23999. */
    public long getTime() { return fullTime % 24000; }

    public long getFullTime() { return fullTime; }

    public void setFullTime(long time) { fullTime = time; }

    public List<Entity> getEntities() {
        return server.getEntities().stream().filter(e -> e.getWorld() == this).toList();
    }

    /** Entities whose box meets the box of the given half-sizes around the location. */
    public List<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            double w = e.getHalfWidth();
            if (l.getX() + w >= location.getX() - x && l.getX() - w <= location.getX() + x
                    && l.getY() + e.getHeight() >= location.getY() - y && l.getY() <= location.getY() + y
                    && l.getZ() + w >= location.getZ() - z && l.getZ() - w <= location.getZ() + z) {
                found.add(e);
            }
        }
        return found;
    }

    /** The nearest entity whose box, grown by raySize, the ray meets within maxDistance. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
                                           Predicate<Entity> filter) {
        Vector dir = direction.clone().normalize();
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity e : getEntities()) {
            if (!filter.test(e)) continue;
            Location l = e.getLocation();
            double w = e.getHalfWidth() + raySize;
            double[] min = {l.getX() - w, l.getY() - raySize, l.getZ() - w};
            double[] max = {l.getX() + w, l.getY() + e.getHeight() + raySize, l.getZ() + w};
            double[] origin = {start.getX(), start.getY(), start.getZ()};
            double[] d = {dir.getX(), dir.getY(), dir.getZ()};
            double enter = 0;
            double exit = maxDistance;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (Math.abs(d[axis]) < 1e-9) {
                    if (origin[axis] < min[axis] || origin[axis] > max[axis]) enter = Double.MAX_VALUE;
                    continue;
                }
                double t1 = (min[axis] - origin[axis]) / d[axis];
                double t2 = (max[axis] - origin[axis]) / d[axis];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
            }
            if (enter <= exit && enter < nearestDistance) {
                nearest = e;
                nearestDistance = enter;
            }
        }
        return nearest == null ? null : new RayTraceResult(nearest);
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        server.countFx("particle " + particle, count);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        server.countFx("particle " + particle, count);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        server.countFx("particle " + particle, count);
    }

    /**
     * Counts one per call and ignores location, volume and pitch; no sound is played.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.countFx("sound " + sound, 1);
    }

    public void strikeLightningEffect(Location location) {
        server.countFx("lightning", 1);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return server.spawn(type, location);
    }

    /** Drops a copy of the stack on the ground; it stays listed in getDroppedItems. */
    public void dropItemNaturally(Location location, ItemStack item) {
        // Unlike Bukkit, which spawns an item entity near the location and returns it, this stub
        // only records a copy and returns nothing.
        droppedItems.add(item.clone());
        server.print(String.format("[%s] dropped %s at %.1f %.1f %.1f", name, item, location.getX(),
                location.getY(), location.getZ()));
    }

    public List<ItemStack> getDroppedItems() { return List.copyOf(droppedItems); }
}

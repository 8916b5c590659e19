// Stand-in for the Paper server: a position with facing in a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setY(double y) { this.y = y; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }

    /** The unit vector the yaw and pitch face, as the game derives it. */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new Vector(-horizontal * Math.sin(yawRad), -Math.sin(pitchRad), horizontal * Math.cos(yawRad));
    }

    public Vector toVector() { return new Vector(x, y, z); }

    public double distance(Location other) {
        // Only differing worlds throw here, so two locations without a world can be measured;
        // Bukkit also throws when either location has no world.
        if (other.world != world) throw new IllegalArgumentException("Cannot measure between worlds");
        return toVector().distance(other.toVector());
    }

    public Block getBlock() { return new Block(this); }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public String toString() {
        // Prints world, coordinates and angles as plain text, unlike Bukkit's
        // Location{world=...,x=...} form.
        return String.format("%s %.2f %.2f %.2f yaw=%.1f pitch=%.1f",
                world == null ? "?" : world.getName(), x, y, z, yaw, pitch);
    }
}

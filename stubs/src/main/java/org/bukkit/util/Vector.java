// Stand-in for the Paper server: a mutable 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }

    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }

    public double length() { return Math.sqrt(dot(this)); }

    public double distance(Vector v) { return clone().subtract(v).length(); }

    public Vector normalize() {
        double length = length();
        // Zero length leaves the vector as is; Bukkit divides anyway, giving NaN.
        return length == 0 ? this : multiply(1 / length);
    }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    /**
     * Two decimals; Bukkit prints full precision.
     */
    @Override
    public String toString() { return String.format("%.2f,%.2f,%.2f", x, y, z); }
}

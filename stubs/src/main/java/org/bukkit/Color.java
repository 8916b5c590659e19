// Stand-in for the Paper server: an RGB colour.
package org.bukkit;

import java.io.Serializable;

public final class Color implements Serializable {
    public static final Color WHITE = fromRGB(255, 255, 255);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("RGB out of range: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    public int asRGB() { return (red << 16) | (green << 8) | blue; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() { return asRGB(); }

    /**
     * Formats the colour as #RRGGBB in this stub, unlike Bukkit, whose toString gives a
     * Color:[...] form.
     */
    @Override
    public String toString() { return String.format("#%06X", asRGB()); }
}

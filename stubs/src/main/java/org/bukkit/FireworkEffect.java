// Stand-in for the Paper server: a firework explosion's colours and shape.
package org.bukkit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FireworkEffect implements Serializable {
    public enum Type { BURST }

    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;
    private final boolean flicker;

    private FireworkEffect(List<Color> colors, List<Color> fadeColors, Type type, boolean flicker) {
        this.colors = colors;
        this.fadeColors = fadeColors;
        this.type = type;
        this.flicker = flicker;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect f && f.colors.equals(colors) && f.fadeColors.equals(fadeColors)
                && f.type == type && f.flicker == flicker;
    }

    @Override
    public int hashCode() { return colors.hashCode(); }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        /**
         * Stays null unless with is called, unlike Bukkit's builder, which starts the type at
         * BALL.
         */
        private Type type;
        private boolean flicker;

        public Builder withColor(Color... added) { colors.addAll(Arrays.asList(added)); return this; }

        public Builder withFade(Color... added) { fadeColors.addAll(Arrays.asList(added)); return this; }

        public Builder with(Type shape) { this.type = shape; return this; }

        public Builder withFlicker() { this.flicker = true; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect needs a colour");
            return new FireworkEffect(List.copyOf(colors), List.copyOf(fadeColors), type, flicker);
        }
    }
}

// Stand-in for the Paper server: particle kinds, counted by the world and never rendered.
package org.bukkit;

public enum Particle {
    DRAGON_BREATH, DUST, END_ROD, FIREWORK, FLAME, FLASH, LAVA, PORTAL, SONIC_BOOM, WAX_OFF;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}

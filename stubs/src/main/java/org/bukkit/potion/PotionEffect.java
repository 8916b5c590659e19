// Stand-in for the Paper server: an effect type with duration in ticks and amplifier.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier,
                        boolean ambient, boolean particles, boolean icon) {
        // A null type is kept here; Paper's constructor throws IllegalArgumentException for it.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    /** The same effect with another duration. */
    public PotionEffect withDuration(int ticks) {
        return new PotionEffect(type, ticks, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() { return type + " " + (amplifier + 1) + " (" + duration + " ticks)"; }
}

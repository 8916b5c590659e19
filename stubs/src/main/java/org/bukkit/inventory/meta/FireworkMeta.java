// Stand-in for the Paper server: a firework's flight power and explosions.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {
    private int power = 1;
    private ArrayList<FireworkEffect> effects = new ArrayList<>();

    /**
     * Any power passes here; Paper throws IllegalArgumentException for a negative or too large
     * power.
     */
    public void setPower(int power) { this.power = power; }

    public void addEffect(FireworkEffect effect) { effects.add(effect); }

    public List<FireworkEffect> getEffects() { return List.copyOf(effects); }

    @Override
    public FireworkMeta clone() {
        FireworkMeta copy = (FireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof FireworkMeta m && m.power == power && m.effects.equals(effects);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}

// Stand-in for the Paper server: a firework rocket entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

import standin.StandinServer;

public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();

    public Firework(StandinServer server, String name, Location location) {
        super(server, EntityType.FIREWORK_ROCKET, name, UUID.randomUUID(), location);
    }

    public FireworkMeta getFireworkMeta() { return meta.clone(); }

    public void setFireworkMeta(FireworkMeta fireworkMeta) { meta = fireworkMeta.clone(); }

    /** Explodes now: one firework counted per effect, and the rocket is gone. */
    public void detonate() {
        if (!isValid()) return;
        server.countFx("firework", Math.max(1, meta.getEffects().size()));
        remove();
    }
}

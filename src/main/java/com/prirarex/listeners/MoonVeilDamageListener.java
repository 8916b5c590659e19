package com.prirarex.listeners;

import com.prirarex.PriraRex;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Moon Veil's damage reduction shield: damage taken by a player whose veil is up is cut by the
 * veil's reduction.
 */
public final class MoonVeilDamageListener implements Listener {

    private final PriraRex plugin;

    public MoonVeilDamageListener(PriraRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        double reduction = plugin.getMoonwakeManager().getDamageReduction(player.getUniqueId());
        if (reduction > 0) {
            event.setDamage(event.getDamage() * (1.0 - reduction));
        }
    }
}

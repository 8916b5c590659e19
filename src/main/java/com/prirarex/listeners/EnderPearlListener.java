package com.prirarex.listeners;

import com.prirarex.PriraRex;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;

/**
 * Hunter's Verdict passive "No Escape": a player marked for judgment who throws an ender pearl
 * waits twice the normal pearl cooldown.
 */
public final class EnderPearlListener implements Listener {

    /** The normal ender pearl cooldown is 20 ticks; marked players get twice that. */
    private static final int MARKED_PEARL_COOLDOWN_TICKS = 40;

    private final PriraRex plugin;

    public EnderPearlListener(PriraRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearlLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof EnderPearl pearl)) return;
        if (!(pearl.getShooter() instanceof Player player)) return;
        if (!plugin.getMarkedForJudgmentManager().isMarked(player.getUniqueId())) return;

        // The server starts the normal cooldown after the launch, so the doubled one is set on
        // the next tick.
        Bukkit.getScheduler().runTask(plugin, () ->
                player.setCooldown(Material.ENDER_PEARL, MARKED_PEARL_COOLDOWN_TICKS));
    }
}

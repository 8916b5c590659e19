/*
 * Repeatedly draws red dust around each online player who is the target of an active bounty. start
 * schedules one timer and keeps its id, stop cancels it and clears the id so start works again,
 * and the particle count and radius are reread on every run while the interval is read only at
 * start.
 */
package com.prirarex.scheduler;

import com.prirarex.PriraRex;
import com.prirarex.manager.BountyManager;
import com.prirarex.models.Bounty;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Spawns periodic red particles around every online bounty target, on an
 * interval read from the config.
 */
public final class WantedIndicatorTask {

    private final PriraRex plugin;
    private final BountyManager bountyManager;
    /**
     * -1 marks that no timer is scheduled; start refuses to schedule a second one while it holds
     * any other value.
     */
    private int taskId = -1;

    public WantedIndicatorTask(final PriraRex plugin, final BountyManager bountyManager) {
        this.plugin = plugin;
        this.bountyManager = bountyManager;
    }

    public void start() {
        if (taskId != -1) {
            plugin.getLogger().warning("[PriraRex] WantedIndicatorTask already running.");
            return;
        }
        final long intervalTicks = plugin.getConfig().getLong("features.wanted-indicator-interval-ticks", 40L);
        // The interval serves as both first delay and period, so nothing appears until one
        // interval after start.
        taskId = new Task().runTaskTimer(plugin, intervalTicks, intervalTicks).getTaskId();
        // Integer division by 20 ticks truncates, so 40 ticks logs 2s but 30 ticks logs 1s.
        plugin.getLogger().info("[PriraRex] WantedIndicatorTask started (interval="
                + (intervalTicks / 20L) + "s).");
    }

    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    private final class Task extends BukkitRunnable {
        @Override
        public void run() {
            final List<Bounty> allBounties = bountyManager.getAllActiveBounties();
            if (allBounties.isEmpty()) {
                return;
            }
            final int particleCount = plugin.getConfig().getInt("features.wanted-indicator-count", 5);
            final double radius = plugin.getConfig().getDouble("features.wanted-indicator-radius", 1.5);
            for (final Bounty bounty : allBounties) {
                final Player target = Bukkit.getPlayer(bounty.getTargetUuid());
                // Targets that are unknown or offline are skipped without drawing anything.
                if (target == null || !target.isOnline()) {
                    continue;
                }
                // Lifts the point one block above the feet.
                final Location loc = target.getLocation().add(0, 1.0, 0);
                final Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(220, 20, 60), 1.2f);
                // The same radius is the spread on all three axes, and the speed is 0.
                target.getWorld().spawnParticle(Particle.DUST, loc, particleCount, radius, radius, radius, 0, dust);
            }
        }
    }
}

package com.prirarex.scheduler;

import com.prirarex.PriraRex;
import com.prirarex.listeners.PlayerDeathListener;
import com.prirarex.manager.BountyManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically updates the "Hunter Compass" for all players who have active tracking.
 *
 * <p>The Hunter Compass is a {@link Material#COMPASS} item in the player's inventory
 * (marked with a {@code PersistentDataContainer} byte flag). Every {@code intervalTicks}, this
 * task updates the compass's <em>lodestone</em> location to the target's current position.
 * The player just holds the compass and the needle points in the right direction.
 *
 * <h3>Config key: {@code features.hunter-compass-interval-ticks}</h3>
 */
public final class CompassTrackerTask {

    private final PriraRex plugin;
    private final BountyManager bountyManager;
    /**
     * -1 means no task is scheduled. start and stop use this value as the running flag.
     */
    private int taskId = -1;

    /**
     * Creates a new CompassTrackerTask.
     *
     * @param plugin        the plugin main class
     * @param bountyManager the bounty manager
     */
    public CompassTrackerTask(PriraRex plugin, BountyManager bountyManager) {
        this.plugin = plugin;
        this.bountyManager = bountyManager;
    }

    /**
     * Starts the compass update task.
     * Reads the interval from config on each start.
     */
    public void start() {
        // Prevents scheduling a second timer, which would update each compass twice per interval.
        if (taskId != -1) {
            plugin.getLogger().warning("[PriraRex] CompassTrackerTask already running.");
            return;
        }

        // The first run waits one full interval. The default of 100 ticks is 5 seconds at 20 ticks
        // per second.
        long intervalTicks = plugin.getConfig().getLong(
                "features.hunter-compass-interval-ticks", 100L);

        taskId = new Task()
                .runTaskTimer(plugin, intervalTicks, intervalTicks)
                .getTaskId();
        // Integer division, so an interval under 20 ticks is logged as 0s.
        plugin.getLogger().info("[PriraRex] CompassTrackerTask started (interval=" + intervalTicks / 20L + "s).");
    }

    /**
     * Stops the compass task.
     */
    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            // Resetting the id lets start schedule again, and the interval is read afresh from
            // config.
            taskId = -1;
        }
    }

    // -------------------------------------------------------------------------
    // Inner task
    // -------------------------------------------------------------------------

    private final class Task extends BukkitRunnable {

        @Override
        public void run() {
            for (Player player : Bukkit.getOnlinePlayers()) {
                updateCompass(player);
            }
        }

        private void updateCompass(Player player) {
            // The order of this list decides which target wins when several are online.
            List<UUID> tracked = bountyManager.getTrackedTargets(player.getUniqueId());
            if (tracked.isEmpty()) return;

            // Track the first target that is online.
            Player target = null;
            for (UUID uuid : tracked) {
                Player candidate = Bukkit.getPlayer(uuid);
                if (candidate != null && candidate.isOnline()) {
                    target = candidate;
                    break;
                }
            }
            if (target == null) return;  // no tracked target is online

            Location targetLoc = target.getLocation();

            // Update every Hunter Compass in the player's inventory
            for (ItemStack item : player.getInventory().getContents()) {
                // Empty slots come back as null in the contents array.
                if (item == null || item.getType() != Material.COMPASS) continue;
                ItemMeta meta = item.getItemMeta();
                if (!(meta instanceof CompassMeta compassMeta)) continue;

                if (!compassMeta.getPersistentDataContainer()
                        .has(PlayerDeathListener.COMPASS_KEY, PersistentDataType.BYTE)) continue;  // not a Hunter Compass

                // Update the compass lodestone location to the target's position
                compassMeta.setLodestone(targetLoc);
                compassMeta.setLodestoneTracked(false);  // false = no lodestone block required
                // getItemMeta returns a copy, so the change takes effect only once it is written
                // back to the stack.
                item.setItemMeta(compassMeta);
            }
        }
    }
}

/*
 * Keeps per-player session state in step with joins and quits. A join starts playtime tracking,
 * caches hunter stats and queues delivery of stored expired-bounty items. If enabled, it also
 * warns a player with an active bounty three seconds later. A quit stops the tracking and unloads
 * the cached stats. Pending items are read on an async thread and handed out on the main thread;
 * if the player has left by then, they are saved again.
 */
package com.prirarex.listeners;

import com.prirarex.PriraRex;
import com.prirarex.models.Bounty;
import com.prirarex.util.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public final class PlayerLifecycleListener implements Listener {

    private final PriraRex plugin;

    public PlayerLifecycleListener(PriraRex plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after all other priorities, so this handler observes the join last.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Start playtime tracking
        plugin.getPlaytimeManager().onPlayerJoin(player.getUniqueId());
        // Load/cache Hunter stats for fast streak access
        plugin.getHunterStatsManager().loadPlayer(player.getUniqueId());

        // Deliver any pending bounty returns
        deliverPendingReturns(player);

        // Warn if player has active bounty
        boolean warnEnabled = plugin.getConfig().getBoolean("display.warn-target-on-join", true);
        if (!warnEnabled) return;

        // The warning's figures are captured now, so they show the bounty as it was at join, not
        // after the delay.
        Optional<Bounty> optBounty = plugin.getBountyManager().getBounty(player.getUniqueId());
        if (optBounty.isEmpty()) return;

        Bounty bounty = optBounty.get();
        // Counts list entries (stacks), not total item amounts.
        int totalItems = bounty.getAllItems().size();
        int trackerCount = bounty.getTrackerCount();

        // Delay the warning slightly after joining
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have quit during the 60-tick delay, in which case nothing is sent.
            if (!player.isOnline()) return;
            player.sendMessage(Messages.deserialize(
                    "<red><bold>⚠ WARNING:</bold></red> <red>You have an active bounty on your head!</red>"
            ));
            player.sendMessage(Messages.deserialize(
                    "<yellow>Reward pool: <gold><amount> items</gold> | Trackers: <trackers></yellow>",
                    Placeholder.unparsed("amount", String.valueOf(totalItems)),
                    Placeholder.unparsed("trackers", String.valueOf(trackerCount))
            ));
            player.sendMessage(Messages.deserialize(
                    "<gray>Stay safe — bounty hunters are watching.</gray>"
            ));
        }, 60L); // 3 second delay
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getPlaytimeManager().onPlayerQuit(event.getPlayer().getUniqueId());
        // Frees the cached stats that the join handler loaded.
        plugin.getHunterStatsManager().unloadPlayer(event.getPlayer().getUniqueId());
    }

    /**
     * Loads pending expired bounty items from storage and delivers them to the
     * player, dropping overflow at their feet, or re-saves them if the player
     * went offline before delivery.
     */
    private void deliverPendingReturns(Player player) {
        // Offload DB read to async
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<ItemStack> items;
            try {
                // Loading also clears the stored entries, so until delivery or re-save this list
                // is the only copy of the items.
                items = plugin.getStorage().loadAndClearPendingReturns(player.getUniqueId());
            } catch (Exception e) {
                // On a load failure, nothing is scheduled for delivery.
                plugin.getLogger().severe("[PriraRex] Failed to load pending returns for " + player.getName() + ": " + e.getMessage());
                return;
            }

            if (items.isEmpty()) return;

            // Deliver on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Inventory changes must run on the main thread, so delivery is scheduled there,
                // and the player may have left in the meantime.
                if (!player.isOnline()) {
                    // Player left before we could deliver — re-save
                    try {
                        // Writes the same list back so it can be retried on the next join; this
                        // write runs on the main thread.
                        plugin.getStorage().savePendingReturn(player.getUniqueId(), items);
                    } catch (Exception ex) {
                        plugin.getLogger().severe("[PriraRex] Failed to re-save pending returns: " + ex.getMessage());
                    }
                    return;
                }

                ItemStack[] itemsArray = items.toArray(new ItemStack[0]);
                // Items that do not fit come back as leftovers and are dropped at the player's
                // feet.
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemsArray);

                if (!leftover.isEmpty()) {
                    // Drop at feet
                    for (ItemStack drop : leftover.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), drop);
                    }
                    Messages.send(player, "inventory-full");
                }

                // The count is the number of stacks delivered, including any that were dropped.
                player.sendMessage(Messages.deserialize(
                        "<green>📦 You received <gold><count></gold> item(s) from a previous bounty expiry.</green>",
                        Placeholder.unparsed("count", String.valueOf(items.size()))
                ));
            });
        });
    }
}

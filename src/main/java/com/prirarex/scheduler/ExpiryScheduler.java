package com.prirarex.scheduler;

import com.prirarex.PriraRex;
import com.prirarex.manager.BountyManager;
import com.prirarex.models.Bounty;
import com.prirarex.models.BountyEntry;
import com.prirarex.util.AuditLogger;
import com.prirarex.util.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically checks for expired bounties, refunds their items to posters,
 * and saves pending returns for posters who are offline at expiry time.
 *
 * <p><b>Online posters:</b> Items are given back immediately if inventory space allows.
 * Any overflow that doesn't fit is dropped at the player's feet.
 *
 * <p><b>Offline posters:</b> Items are stored as a pending return through the plugin storage.
 *
 * <p><b>Threading:</b> The timer runs on the main thread; each refund is
 * scheduled as a separate task via {@link Bukkit#getScheduler()}.{@code runTask}.
 */
public final class ExpiryScheduler {

    private final PriraRex plugin;
    private final BountyManager bountyManager;
    private final long intervalTicks;
    private int taskId = -1;

    /**
     * Creates a new ExpiryScheduler.
     *
     * @param plugin       the plugin instance
     * @param bountyManager the bounty manager
     * @param intervalMinutes how often to check for expired bounties, in minutes (at least 1)
     */
    public ExpiryScheduler(PriraRex plugin,
                           BountyManager bountyManager,
                           long intervalMinutes) {
        this.plugin = plugin;
        this.bountyManager = bountyManager;
        // Converts minutes to ticks at 20 ticks per second, so 5 minutes gives 6000 ticks. Zero or
        // negative intervals are raised to 1 minute (1200 ticks).
        this.intervalTicks = Math.max(1L, intervalMinutes) * 60L * 20L;
    }

    /**
     * Starts the repeating expiry check task.
     */
    public void start() {
        // Prevents a second timer, which would process the same expired bounties twice.
        if (taskId != -1) {
            plugin.getLogger().warning("[PriraRex] ExpiryScheduler already running.");
            return;
        }
        taskId = new ExpiryTask().runTaskTimer(plugin, intervalTicks, intervalTicks).getTaskId();
        plugin.getLogger().info("[PriraRex] ExpiryScheduler started (interval="
                + intervalTicks / 20L / 60L + " min).");
    }

    /**
     * Stops the expiry task immediately.
     */
    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    // -------------------------------------------------------------------------
    // Inner task
    // -------------------------------------------------------------------------

    private final class ExpiryTask extends BukkitRunnable {

        @Override
        public void run() {
            // Runs on the main thread, so the lookup and the removals below happen within one
            // tick.
            List<Bounty> expired = bountyManager.findExpiredBounties();

            if (expired.isEmpty()) return;

            for (Bounty bounty : expired) {
                processExpiredBounty(bounty);
            }
        }

        private void processExpiredBounty(Bounty bounty) {
            // This is logged before removal is attempted, so the audit line appears even when the
            // removal below fails.
            AuditLogger.logBountyExpired(bounty.getTargetUuid(), bounty.getPosterCount());

            // Snapshot the entries before the bounty is removed.
            List<BountyEntry> entriesToRefund = bounty.getEntries();

            // If removal fails, skip refunding to avoid duplicating items.
            Optional<Bounty> optRemoved = bountyManager.removeExpiredBounty(bounty.getTargetUuid());
            // Refunds only follow a successful removal. If removal fails, no entry of this bounty
            // is refunded in this run.
            if (optRemoved.isEmpty()) {
                plugin.getLogger().warning("[PriraRex] Skipping refund for "
                        + bounty.getTargetName()
                        + " — DB delete failed, bounty remains active.");
                return;
            }

            for (BountyEntry entry : entriesToRefund) {
                UUID posterUuid = entry.getPosterUuid();
                // The items are turned into an array now, so the scheduled task works on this
                // snapshot.
                ItemStack[] items = entry.getItems().toArray(new ItemStack[0]);

                // Schedules one task per entry, so a poster with several entries gets several
                // separate refunds and messages. A failed save for one entry does not stop the
                // others.
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        Player onlinePoster = Bukkit.getPlayer(posterUuid);

                        // A poster who logs out before this task runs is treated as offline and gets a
                        // pending return.
                        if (onlinePoster != null && onlinePoster.isOnline()) {
                            // POSTER IS ONLINE — give items back immediately
                            refundToOnlinePlayer(onlinePoster, items, bounty.getTargetName());
                        } else {
                            // POSTER IS OFFLINE — save as pending return
                            // Note: savePendingReturn() runs on the main thread.
                            try {
                                plugin.getStorage().savePendingReturn(posterUuid, List.of(items));
                                plugin.getLogger().info("[PriraRex] Pending return saved for offline poster "
                                        + posterUuid + " (" + items.length + " items).");
                                AuditLogger.log("PENDING_RETURN_SAVED",
                                        "poster=" + posterUuid
                                        + " items=" + items.length
                                        + " target=" + bounty.getTargetName());
                            } catch (Exception e) {
                                // The bounty is already deleted, so the items live only here: this
                                // refund runs again in a minute, to the poster if online by then.
                                plugin.getLogger().severe("[PriraRex] Failed to save pending return for "
                                        + posterUuid + ": " + e.getMessage());
                                AuditLogger.logError("PENDING_RETURN_SAVE_FAILED",
                                        "poster=" + posterUuid + " error=" + e.getMessage());
                                Bukkit.getScheduler().runTaskLater(plugin, this, 1200L);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Adds bounty items to the online player's inventory.
         * Any items that don't fit are dropped at the player's feet.
         *
         * @param player     the online poster
         * @param items      the items to return
         * @param targetName the name of the target (shown in the notification)
         */
        private void refundToOnlinePlayer(Player player,
                                          ItemStack[] items,
                                          String targetName) {
            // addItem returns the stacks that did not fit, keyed by their index in the argument
            // array. The map is empty when everything fit.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(items);

            if (!leftover.isEmpty()) {
                for (ItemStack drop : leftover.values()) {
                    // Leftovers are dropped on the ground, so no refunded item is lost when the
                    // inventory is full.
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
                player.sendMessage(Messages.deserialize(
                        "<yellow>Some items were dropped at your feet (inventory full).</yellow>"));
            }

            player.sendMessage(Messages.deserialize(
                    "<yellow>Your bounty on " + targetName
                    + " has expired. Items returned.</yellow>"));
        }
    }
}

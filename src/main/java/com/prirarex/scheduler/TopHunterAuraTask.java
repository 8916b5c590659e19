package com.prirarex.scheduler;

import com.prirarex.PriraRex;
import com.prirarex.manager.HunterStatsManager;
import com.prirarex.models.HunterStats;
import com.prirarex.util.Messages;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically checks the top hunter leaderboard and applies/removes
 * the Top Hunter title with a GLOWING aura.
 *
 * <p>Compares the best eligible player on the leaderboard with
 * the current top hunter stored in memory. If different, removes the old
 * effect, applies the new one, and broadcasts a message.
 *
 * <p><b>Threading:</b> The task runs on the main thread (runTaskTimer).
 *
 * <p><b>Config key: {@code features.top-hunter-aura-interval-ticks}</b>
 * Default: 600 ticks = 30 seconds
 */
public final class TopHunterAuraTask {

    private final PriraRex plugin;
    /**
     * -1 means no task is scheduled. start and stop use this value as the running flag.
     */
    private int taskId = -1;

    /** The UUID of the player currently wearing the Top Hunter title. */
    private UUID currentTopHunter = null;

    /**
     * Creates a new TopHunterAuraTask.
     *
     * @param plugin the plugin instance
     */
    public TopHunterAuraTask(PriraRex plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the periodic leaderboard check task.
     */
    public void start() {
        if (taskId != -1) {
            plugin.getLogger().warning("[PriraRex] TopHunterAuraTask already running.");
            return;
        }

        // The default of 600 ticks is 30 seconds. The glow from applyAura also lasts 600 ticks, so
        // it stays continuous only while the interval is at most 600 ticks.
        long intervalTicks = plugin.getConfig().getLong(
                "features.top-hunter-aura-interval-ticks", 600L);

        taskId = new Task()
                .runTaskTimer(plugin, intervalTicks, intervalTicks)
                .getTaskId();
        plugin.getLogger().info("[PriraRex] TopHunterAuraTask started (interval="
                + intervalTicks / 20L + "s).");
    }

    /**
     * Stops the task and removes any active aura.
     */
    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        // The glow is cleared only if the holder is online, but the stored holder is dropped
        // either way.
        if (currentTopHunter != null) {
            Player p = Bukkit.getPlayer(currentTopHunter);
            if (p != null && p.isOnline()) {
                p.removePotionEffect(PotionEffectType.GLOWING);
            }
            currentTopHunter = null;
        }
    }

    // -------------------------------------------------------------------------
    // Inner task
    // -------------------------------------------------------------------------

    private final class Task extends BukkitRunnable {

        @Override
        public void run() {
            // When this is disabled, nothing is applied or removed. An existing glow fades after
            // its 600 ticks, and currentTopHunter keeps its value.
            if (!plugin.getConfig().getBoolean("features.top-hunter-aura-enabled", true)) return;
            HunterStatsManager statsManager = plugin.getHunterStatsManager();

            // Only the first ten listed players are considered. If none of them is eligible,
            // nobody holds the title.
            List<HunterStats> top = statsManager.getTopHunters(10);

            // Find the first listed player who is online, not in spectator, not vanished,
            // and has at least 1 claim.
            UUID newTop = null;
            for (HunterStats stats : top) {
                // Players with no claims never qualify, even if they appear in the list.
                if (stats.getTotalClaims() < 1) continue;

                Player candidate = Bukkit.getPlayer(stats.getPlayerUuid());
                if (candidate == null) continue;
                if (!candidate.isOnline()) continue;
                if (candidate.getGameMode() == GameMode.SPECTATOR) continue;
                // Any metadata under the key "vanished" excludes the player, whatever its value.
                if (candidate.hasMetadata("vanished")) continue;

                newTop = stats.getPlayerUuid();
                break;
            }

            // Same player still on top — only refresh the aura
            boolean sameHunter = (newTop == null && currentTopHunter == null)
                    || (newTop != null && newTop.equals(currentTopHunter));

            if (sameHunter) {
                // Re-apply so the timed effect does not run out
                if (currentTopHunter != null) {
                    Player p = Bukkit.getPlayer(currentTopHunter);
                    if (p != null && p.isOnline()) {
                        applyAura(p);
                    } else {
                        currentTopHunter = null; // player went offline
                    }
                }
                return;
            }

            // Top hunter changed — remove old effect
            if (currentTopHunter != null) {
                Player old = Bukkit.getPlayer(currentTopHunter);
                if (old != null && old.isOnline()) {
                    old.removePotionEffect(PotionEffectType.GLOWING);
                    old.sendMessage(Messages.parse(
                            "<gray>You are no longer the Top Hunter.</gray>"));
                }
            }

            // Apply effect to new top hunter
            currentTopHunter = newTop;

            // The title may go to nobody. In that case the old holder was already cleared above
            // and no broadcast is sent.
            if (newTop != null) {
                Player p = Bukkit.getPlayer(newTop);
                if (p != null && p.isOnline()) {
                    applyAura(p);
                    p.sendMessage(Messages.parse(
                            "<gold><bold>🏆 You are the Top Hunter!</bold></gold> "
                            + "<yellow>Glowing aura active while you hold the title.</yellow>"));

                    // Server-wide broadcast
                    Bukkit.broadcast(Messages.parse(
                            "<gold><bold>🏆 " + p.getName()
                            + " is now the Top Hunter with the most bounty claims!</bold></gold>"));
                }
            }
        }

        /**
         * Applies a GLOWING effect to the top hunter.
         * Duration is 600 ticks (30 seconds) — refreshed each time
         * the check runs again while the player holds the title.
         *
         * @param player the target player
         */
        private void applyAura(Player player) {
            // GLOWING with ambient=false, showParticles=false, showIcon=false — clean visual only
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.GLOWING,
                    600,
                    0,
                    false,
                    false,
                    false));

            // Subtle gold dust particles on the player
            Particle.DustOptions dust = new Particle.DustOptions(
                    Color.fromRGB(255, 215, 0), 1.5f);
            // Eight particles are spread 0.5 blocks sideways and 1 block vertically around a point
            // 1 block above the player's feet.
            player.getWorld().spawnParticle(
                    Particle.DUST,
                    player.getLocation().add(0, 1.0, 0),
                    8, 0.5, 1.0, 0.5, 0.0, dust);
        }
    }
}

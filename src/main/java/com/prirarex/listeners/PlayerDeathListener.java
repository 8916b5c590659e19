/*
 * Handles each player death in two stages. First, a player kill made with one of three custom
 * swords advances that sword's progression, and this happens whether or not the victim has a
 * bounty; a Moonwake kill that completes awakening replaces the held sword with a Bloodwake sword.
 * Second, if the victim has an active bounty and a tracking player killer, the kill passes through
 * game-mode, world and playtime gates before the BountyManager is asked to claim. Every rejection
 * returns before the claim, so the bounty stays open. A successful claim adds streak and
 * server-multiplier bonus copies, delivers items, updates hunter stats, then sends messages,
 * sounds, a compass update, a trophy and a judgment verdict.
 */
package com.prirarex.listeners;

import com.prirarex.PriraRex;
import com.prirarex.manager.BountyManager;
import com.prirarex.models.Bounty;
import com.prirarex.util.AuditLogger;
import com.prirarex.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles PlayerDeathEvent to detect bounty kills.
 */
public final class PlayerDeathListener implements Listener {

    /**
     * Gives access to every manager and to the config that this handler reads on each death.
     */
    private final PriraRex plugin;

    public PlayerDeathListener(PriraRex plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority runs after the LOWEST to NORMAL handlers, and ignoreCancelled skips deaths
     * that an earlier handler cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller(); // null if not killed by a player

        // ── BLOODWAKE: Track player kills for evolution progression ──────────
        if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())
                && plugin.getBloodwakeManager() != null) {
            // The sword is read from the killer's main hand at the moment of death, so switching
            // items before the kill changes which progression applies.
            ItemStack weaponInHand = killer.getInventory().getItemInMainHand();
            // The three checks are exclusive, so a kill advances at most one sword's progression.
            if (plugin.getCustomItems().isHunterBlade(weaponInHand)) {
                plugin.getBloodwakeManager().handleVerdictPlayerKill(killer);
            } else if (plugin.getCustomItems().isMoonwakeSword(weaponInHand)) {
                // Returns true only on the kill that completes awakening, so the swap and the
                // announcements below happen once.
                boolean awakened = plugin.getBloodwakeManager().handleMoonwakePlayerKill(killer);
                if (awakened) {
                    // Evolve the Moonwake Sword in-place
                    int slot = killer.getInventory().getHeldItemSlot();
                    ItemStack bloodwake = plugin.getCustomItems().createBloodwakeSword();
                    killer.getInventory().setItem(slot, bloodwake);
                    killer.sendMessage(Messages.deserialize(
                            "<dark_red><bold>🖤 BLOODWAKE AWAKENS!</bold></dark_red> " +
                            "<yellow>Your Moonwake has transcended into Bloodwake, bathed in the blood of your foes.</yellow>"));
                    killer.sendMessage(Messages.deserialize(
                            "<gray>Crimson Orbit is unlocked! Kill <white>2 more players</white> to unlock Blood Moon Pulse.</gray>"));
                    Bukkit.broadcast(Messages.deserialize(
                            "<dark_red><bold>🖤 <killer> has awakened Bloodwake!</bold></dark_red> <gray>The blood moon stirs...</gray>",
                            Placeholder.unparsed("killer", killer.getName())));
                    // Play the awakening sound to all online players
                    Sound awakenSound = Sound.ENTITY_WARDEN_SONIC_BOOM;
                    // Each player hears the sound at their own location, so it reaches everyone
                    // online at volume 0.6 and pitch 0.5.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), awakenSound, 0.6f, 0.5f);
                    }
                    plugin.getLogger().info("[PriraRex] Bloodwake awakened by "
                            + killer.getName() + " (killed " + victim.getName() + " with Moonwake).");
                }
            } else if (plugin.getCustomItems().isBloodwakeSword(weaponInHand)) {
                plugin.getBloodwakeManager().handleBloodwakePlayerKill(killer);
            }
        }

        BountyManager manager = plugin.getBountyManager();
        // Bounties are looked up by the victim's UUID, so the sword progression above runs even
        // when this lookup finds nothing.
        Optional<Bounty> optBounty = manager.getBounty(victim.getUniqueId());

        if (optBounty.isEmpty()) return; // victim has no active bounty

        Bounty bounty = optBounty.get();

        // ── No killer means the victim died to environment/mob ─────────────
        if (killer == null) return;

        // ── Verify the killer is tracking the target ────────────────────────
        if (!bounty.isTracking(killer.getUniqueId())) {
            // The kill is only reported to the killer; nothing is claimed, so the bounty stays
            // active for a hunter who is tracking.
            killer.sendMessage(Messages.deserialize(
                "<yellow>You killed <target> but you weren't tracking them. " +
                "Use <white>/bounty claim <target></white> first.</yellow>",
                Placeholder.unparsed("target", victim.getName())
            ));
            return;
        }

        // ── Anti-abuse checks ────────────────────────────────────────────────

        // Self-kill prevention
        if (killer.getUniqueId().equals(victim.getUniqueId())) return;

        // GameMode check
        GameMode gm = killer.getGameMode();
        // Survival and Adventure killers pass; the two other modes are refused and recorded as a
        // GAMEMODE block.
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
            killer.sendMessage(Messages.deserialize("<red>Bounties cannot be claimed in Creative or Spectator mode.</red>"));
            AuditLogger.logAntiAbuseBlock("GAMEMODE", killer.getUniqueId(),
                "killer in " + gm);
            return;
        }

        // Blocked world check
        if (isWorldBlocked(killer)) {
            killer.sendMessage(Messages.deserialize("<red>Bounties cannot be claimed in this world.</red>"));
            AuditLogger.logAntiAbuseBlock("WORLD", killer.getUniqueId(),
                "killer in blocked world " + killer.getWorld().getName());
            return;
        }

        // Minimum playtime check
        if (!killer.hasPermission("prirarex.bypass.playtime")) {
            // Killers holding the bypass permission skip the whole playtime check.
            long minPlaytime = plugin.getPlaytimeManager().getMinPlaytimeSeconds();
            // A minimum of zero or less turns the check off.
            if (minPlaytime > 0) {
                long actual = plugin.getPlaytimeManager().getTotalPlaytimeSeconds(killer.getUniqueId());
                if (actual < minPlaytime) {
                    // Integer division rounds down, e.g. a minimum of 3600 s with 3000 s played
                    // gives 600 / 60 = 10 minutes, while 59 s short shows 0 minutes.
                    long minutesNeeded = (minPlaytime - actual) / 60L;
                    killer.sendMessage(Messages.deserialize(
                        "<red>You need <yellow><minutes></yellow> more minutes of playtime to claim bounties.</red>",
                        Placeholder.unparsed("minutes", String.valueOf(minutesNeeded))
                    ));
                    AuditLogger.logAntiAbuseBlock("PLAYTIME", killer.getUniqueId(),
                        "playtime " + actual + "s < min " + minPlaytime + "s");
                    return;
                }
            }
        }

        // ── Atomically claim the bounty ──────────────────────────────────────
        Optional<Bounty> claimedOpt;
        try {
            // Any RuntimeException from the claim is treated as a storage failure: the killer is
            // told, and no rewards, stats or messages follow.
            claimedOpt = manager.claimBounty(victim.getUniqueId(), killer.getUniqueId());
        } catch (RuntimeException e) {
            plugin.getLogger().severe("[PriraRex] Claim failed (DB error): " + e.getMessage());
            killer.sendMessage(Messages.deserialize("<red>Failed to claim bounty (database error). Try again.</red>"));
            return;
        }

        if (claimedOpt.isEmpty()) {
            // The bounty was already claimed before this event was processed
            plugin.getLogger().warning("[PriraRex] Race condition: bounty on " + victim.getName()
                + " was claimed before kill event processed.");
            return;
        }

        Bounty claimedBounty = claimedOpt.get();
        // Bonus amounts below are always computed from this unmodified claimed list.
        List<ItemStack> rawRewards = claimedBounty.getAllItems();

        // ── Bounty Streak System ────────────────────────────────────────────────
        var hunterStatsManager = plugin.getHunterStatsManager();
        var hunterStats = hunterStatsManager.getStats(killer.getUniqueId());
        // Read before recordClaim, so the multiplier reflects the streak as it stood before this
        // claim.
        double streakMult = hunterStats.getNextClaimMultiplier();
        double serverMult = PriraRex.getInstance().getBountyMultiplier();
        boolean streaksEnabled = plugin.getConfig().getBoolean("features.streaks-enabled", true);

        // Build final reward list with streak bonus items
        List<ItemStack> rewards = new ArrayList<>(rawRewards);
        int streakBonusCount = 0;
        List<ItemStack> bonusItems = new ArrayList<>();
        // The config toggle disables only the streak bonus, and a multiplier of 1.0 or less adds
        // nothing.
        if (streaksEnabled && streakMult > 1.0) {
            for (ItemStack original : rawRewards) {
                // Rounds up, so any multiplier above 1.0 adds at least one item per stack. For
                // example, 5 items at x1.5 gives ceil(2.5) = 3 extra.
                // The tiny tolerance keeps float error from rounding an exact product up: 10
                // items at x1.1 give 1 extra, not 2.
                int extra = (int) Math.ceil(original.getAmount() * (streakMult - 1.0) - 1e-9);
                if (extra > 0) {
                    ItemStack bonus = original.clone();
                    bonus.setAmount(extra);
                    bonusItems.add(bonus);
                    streakBonusCount += extra;
                }
            }
        }
        // Server multiplier bonus (applies on top of streak)
        int serverBonusCount = 0;
        // Computed from the raw rewards rather than the streak-boosted list, so the two bonuses
        // add instead of compounding: 10 items at x1.5 streak and x1.2 server give 5 + 2 = 7
        // extra, 17 in all.
        if (serverMult > 1.0) {
            List<ItemStack> serverBonus = new ArrayList<>();
            for (ItemStack original : rawRewards) {
                int extra = (int) Math.ceil(original.getAmount() * (serverMult - 1.0) - 1e-9);
                if (extra > 0) {
                    ItemStack bonus = original.clone();
                    bonus.setAmount(extra);
                    serverBonus.add(bonus);
                    serverBonusCount += extra;
                }
            }
            bonusItems.addAll(serverBonus);
            // Folds the server extras into the count shown in the streak message, so that bonus
            // figure includes both sources.
            streakBonusCount += serverBonusCount;
        }
        rewards.addAll(bonusItems);

        // Record the claim and get updated stats
        var updatedStats = hunterStatsManager.recordClaim(killer.getUniqueId(), rewards.size());
        // The streak after this claim, used for the announcement and the log line.
        int newStreak = updatedStats.getCurrentStreak();

        // ── Deliver rewards ──────────────────────────────────────────────────

        boolean giveDirectly = plugin.getConfig().getBoolean("rewards.give-directly", true);

        if (giveDirectly) {
            // addItem returns whatever did not fit, keyed by the argument index, and only those
            // stacks are dropped.
            HashMap<Integer, ItemStack> leftover = killer.getInventory().addItem(rewards.toArray(new ItemStack[0]));
            if (!leftover.isEmpty()) {
                // Drop overflow at killer feet
                for (ItemStack drop : leftover.values()) {
                    killer.getWorld().dropItemNaturally(killer.getLocation(), drop);
                }
                killer.sendMessage(Messages.deserialize(
                    "<red>Your inventory was full! Some items dropped at your feet.</red>"));
            }
        } else {
            // Always drop at feet
            for (ItemStack item : rewards) {
                // In drop mode every stack, bonuses included, lands at the killer's location.
                killer.getWorld().dropItemNaturally(killer.getLocation(), item);
            }
        }

        // ── Audit log ────────────────────────────────────────────────────────
        AuditLogger.logBountyClaimed(victim.getUniqueId(), killer.getUniqueId(), rewards.size());

        // ── Messages ─────────────────────────────────────────────────────────
        Messages.send(killer, "bounty-claimed-killer",
                Placeholder.unparsed("target", victim.getName()));

        // Streak announcement (2x+)
        if (newStreak >= 2 && streakBonusCount > 0) {
            // Needs a streak of at least 2 and some bonus items, which can come from the server
            // multiplier alone.
            killer.sendMessage(Messages.deserialize(
                "<gold><bold>🔥 STREAK x<streak>!</bold></gold> " +
                "<yellow>Bonus items: <gold>+<bonus></gold></yellow>",
                Placeholder.unparsed("streak", String.valueOf(newStreak)),
                Placeholder.unparsed("bonus", String.valueOf(streakBonusCount))
            ));
        }

        // Server multiplier announcement
        if (serverMult > 1.0) {
            // The percentage is rounded, e.g. x1.25 shows 25 and x1.333 shows 33.
            int pct = (int) Math.round((serverMult - 1.0) * 100);
            killer.sendMessage(Messages.deserialize(
                "<gold><bold>✨ SERVER EVENT!</bold></gold> " +
                "<yellow>Multiplier: <gold>x<mult></gold> (<gold>+<percent>%</gold> bonus items)</yellow>",
                Placeholder.unparsed("mult", String.format("%.2f", serverMult)),
                Placeholder.unparsed("percent", String.valueOf(pct))
            ));
        }

        // Sent directly to the victim, separate from the broadcast below.
        victim.sendMessage(Messages.deserialize(
            "<red>You were killed by a bounty hunter! <killer> claimed your bounty.</red>",
            Placeholder.unparsed("killer", killer.getName())
        ));

        // The broadcast template comes from the message config, with the killer and target names
        // inserted as unparsed text.
        Bukkit.broadcast(Messages.parse(
            Messages.getRaw("bounty-claimed-broadcast"),
            Placeholder.unparsed("killer", killer.getName()),
            Placeholder.unparsed("target", victim.getName())
        ));

        // ── Sounds ───────────────────────────────────────────────────────────
        String soundName = plugin.getConfig().getString("rewards.claim-sound", "ENTITY_PLAYER_LEVELUP");
        // Sound.valueOf throws IllegalArgumentException when the configured name matches no
        // constant; the sound is then skipped with a warning and the rest of the claim continues.
        try {
            Sound sound = Sound.valueOf(soundName);
            killer.playSound(killer.getLocation(), sound, 1f, 1f);
            // The victim hears the same sound, quieter and at a lower pitch.
            victim.playSound(victim.getLocation(), sound, 0.7f, 0.8f);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[PriraRex] Invalid claim-sound: " + soundName);
        }

        // ── Update HunterCompass so it stops pointing at the dead target ──────
        updateHunterCompass(killer, victim);

        // ── Drop hunter trophy ───────────────────────────────────────────────
        if (plugin.getConfig().getBoolean("features.hunter-trophy-enabled", true)) {
            try {
                // Any exception while building or delivering the trophy is caught and logged, so
                // it cannot undo the rewards already given.
                ItemStack trophy = plugin.getCustomItems().createHunterTrophy(victim, killer);
                if (giveDirectly) {
                    // Try to add to inventory, drop if full
                    HashMap<Integer, ItemStack> leftover =
                        killer.getInventory().addItem(trophy);
                    // A non-empty leftover means the trophy did not fit, so it is dropped instead.
                    if (!leftover.isEmpty()) {
                        killer.getWorld().dropItemNaturally(killer.getLocation(), trophy);
                        killer.sendMessage(Messages.parse(
                            "<gold><bold>Trophy dropped!</bold></gold> <yellow>Head of " +
                            victim.getName() + " dropped at your feet (inventory full).</yellow>"));
                    } else {
                        killer.sendMessage(Messages.parse(
                            "<gold><bold>Trophy claimed!</bold></gold> <yellow>Head of " +
                            victim.getName() + " added to your inventory.</yellow>"));
                    }
                } else {
                    // In drop mode the trophy follows the rewards and is always dropped.
                    killer.getWorld().dropItemNaturally(killer.getLocation(), trophy);
                    killer.sendMessage(Messages.parse(
                        "<gold><bold>Trophy dropped!</bold></gold> <yellow>Head of " +
                        victim.getName() + " dropped at your feet.</yellow>"));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[PriraRex] Failed to drop trophy: " + e.getMessage());
            }
        }

        // ── Mark for Judgment: consume mark and deliver verdict ──────────
        if (plugin.getMarkedForJudgmentManager() != null
                && plugin.getMarkedForJudgmentManager().consumeMark(killer.getUniqueId(), victim.getUniqueId())) {
            // The verdict runs only when consumeMark reports that the killer held a mark on this
            // victim.
            plugin.getMarkedForJudgmentManager().deliverVerdict(killer, victim);
        }

        // Logs the stack count, the new streak and the server multiplier for each completed claim.
        plugin.getLogger().info("[PriraRex] Bounty on " + victim.getName()
                + " claimed by " + killer.getName()
                + " (" + rewards.size() + " items"
                + ", streak=" + newStreak
                + ", serverMult=" + serverMult + ").");
    }

    /**
     * Updates any HunterCompass items in the killer's inventory to point to
     * the first online remaining tracked target, or clears the lodestone if
     * no tracked targets remain.
     */
    private void updateHunterCompass(Player killer, Player victim) {
        // Every compass in the inventory contents is updated, not only the held one.
        for (ItemStack item : killer.getInventory().getContents()) {
            if (item == null || item.getType() != org.bukkit.Material.COMPASS) continue;

            ItemMeta meta = item.getItemMeta();
            if (!(meta instanceof CompassMeta compassMeta)) continue;
            // Plain compasses are skipped; only compasses carrying a BYTE entry under COMPASS_KEY
            // are changed.
            if (!compassMeta.getPersistentDataContainer().has(COMPASS_KEY, PersistentDataType.BYTE)) continue;

            // Check if there are any other tracked targets to point at
            List<UUID> remaining = plugin.getBountyManager().getTrackedTargets(killer.getUniqueId());
            // If no remaining target is online, the loop ends without a change and the compass
            // keeps its previous lodestone.
            if (!remaining.isEmpty()) {
                // Point at the first remaining tracked target that is online
                for (UUID targetUuid : remaining) {
                    Player target = Bukkit.getPlayer(targetUuid);
                    if (target != null && target.isOnline()) {
                        compassMeta.setLodestone(target.getLocation());
                        // False means the compass needs no lodestone block at that spot; it points
                        // at the target's position as of this moment and does not follow them.
                        compassMeta.setLodestoneTracked(false);
                        // The edited meta must be written back to the item for the change to take
                        // effect.
                        item.setItemMeta(compassMeta);
                        break;
                    }
                }
            } else {
                // No more targets — clear the lodestone
                compassMeta.setLodestone(null);
                // Stores the cleared lodestone on the item.
                item.setItemMeta(compassMeta);
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isWorldBlocked(Player player) {
        // Names are compared ignoring case, and an empty or missing list blocks no world.
        List<String> blocked = plugin.getConfig().getStringList("anti-abuse.blocked-worlds");
        String worldName = player.getWorld().getName();
        return blocked.stream().anyMatch(b -> b.equalsIgnoreCase(worldName));
    }

    /** NamespacedKey used to identify PriraRex compass items in PDC. */
    public static final org.bukkit.NamespacedKey COMPASS_KEY =
            new org.bukkit.NamespacedKey("prirarex", "hunter_compass");
}

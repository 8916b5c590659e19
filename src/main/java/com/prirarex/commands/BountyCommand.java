/*
 * Handles the /bounty command and its tab completion. onCommand lowercases the first argument and
 * hands it to one private handler per subcommand. Any first argument that is not a known
 * subcommand is taken as a player name and, for a player sender, opens the bounty placement GUI
 * once permission, world, cooldown and per-poster limit checks pass. Player handlers work through
 * the plugin's bounty, cooldown, playtime and hunter-stats managers. Admin handlers read and write
 * the ability cooldowns under features.* in the plugin config and save at once, so the swords,
 * cooldowns and reset views all read the same nine keys. onTabComplete suggests by argument
 * position from fixed lists, online player names and active bounty targets.
 */
package com.prirarex.commands;

import com.prirarex.PriraRex;
import com.prirarex.gui.BountyCreateGUI;
import com.prirarex.items.CustomItems;
import com.prirarex.listeners.PlayerDeathListener;
import com.prirarex.manager.BountyManager;
import com.prirarex.manager.CooldownManager;
import com.prirarex.manager.MoonwakeManager;
import com.prirarex.manager.RiftpiercerManager;
import com.prirarex.models.Bounty;
import com.prirarex.models.BountyEntry;
import com.prirarex.models.HunterStats;
import com.prirarex.util.AuditLogger;
import com.prirarex.util.Messages;
import com.prirarex.util.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The class keeps no per-player state of its own. Every handler reads current values from the
 * plugin's managers or config on each call, so a reload or a change made by another command shows
 * up on the next invocation.
 */
public final class BountyCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin instance, used to reach the managers, the config and the logger; every handler
     * depends on it.
     */
    private final PriraRex plugin;

    /**
     * Suggestion list for the first argument only. Dispatch in onCommand uses its own switch, so a
     * new subcommand must be added both there and here before it both works and tab-completes.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("claim", "cancel", "compass", "streak", "multiplier", "items", "cooldown", "cooldowns", "info", "swords", "fullmoon", "bloodmoon", "setkills", "fx", "help", "reload", "stats");
    /**
     * Second-argument suggestions for cooldown and cooldowns; "reset" is included because
     * handleCooldown treats it as a shortcut rather than as an ability name.
     */
    private static final List<String> COOLDOWN_TARGETS = Arrays.asList("all", "verdict", "judgment", "shard", "veil", "orbit", "pulse", "rift", "swap", "prison", "reset", "blade");
    /**
     * Second-argument suggestions for /bounty items, matching the cases handled in handleItems'
     * switch (the default there covers anything else).
     */
    private static final List<String> ITEM_TARGETS = Arrays.asList("verdict", "blade", "poster", "moonwake", "bloodwake", "riftpiercer", "trophy", "all");
    /**
     * Third-argument suggestions for /bounty fx; the shorter aliases that handleFx also accepts
     * (blade, hunter, moon, blood, rift) are left out of this list.
     */
    private static final List<String> FX_SWORD_TYPES = Arrays.asList("verdict", "moonwake", "bloodwake", "riftpiercer", "random");

    public BountyCommand(PriraRex plugin) {
        this.plugin = plugin;
    }

    /**
     * Entry point for /bounty. The first argument picks the subcommand; all handlers receive the
     * full args array, so args[1] onward are the handler's own parameters.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments there is nothing to dispatch on, so the help page doubles as the usage
        // message.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing here makes every subcommand match case-insensitively, while the original
        // args[0] is still passed unchanged as a player name in the default branch.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "help" -> sendHelp(sender);
            case "reload" -> handleReload(sender);
            case "stats" -> handleStats(sender);
            case "compass" -> handleCompass(sender);
            case "streak" -> handleStreak(sender);
            case "multiplier" -> handleMultiplier(sender, args);
            case "items" -> handleItems(sender, args);
            case "cooldown" -> handleCooldown(sender, args);
            // "cooldowns reset" goes straight to the reset handler; every other form falls through
            // to handleCooldown with the same args, so "cooldowns" and "cooldown" behave the same,
            // including handleCooldown's own reset shortcut.
            case "cooldowns" -> {
                // Accept both /bounty cooldown <sub> and /bounty cooldowns <sub>
                if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) {
                    handleCooldownsReset(sender);
                } else {
                    handleCooldown(sender, args);
                }
            }
            case "info" -> handleInfo(sender);
            case "swords" -> handleSwords(sender);
            case "fullmoon" -> handleFullMoon(sender);
            case "bloodmoon" -> handleBloodMoon(sender);
            case "setkills" -> handleSetKills(sender, args);
            case "fx" -> handleFx(sender, args);
            case "claim" -> handleClaim(sender, args);
            case "cancel" -> handleCancel(sender, args);
            // Any first argument that misses every case lands here, so a player whose name equals
            // a subcommand (for example "stats") is routed to that subcommand rather than to the
            // placement GUI.
            default -> {
                // Treat as player name — open placement GUI (player-only)
                if (!(sender instanceof Player player)) {
                    // Console and command blocks cannot open an inventory GUI, so they are stopped
                    // before any lookup.
                    Messages.send(sender, "player-only");
                    return true;
                }
                handlePlace(player, args[0]);
            }
        }

        // Returning true on every path means Bukkit never falls back to printing the plugin.yml
        // usage string; each handler reports its own errors.
        return true;
    }

    // ─── /bounty <player> — Open placement GUI ───────────────────

    private void handlePlace(Player sender, String targetName) {
        // Checks run cheapest first and stop at the first failure: permission, blocked world,
        // username format, self-target, cache lookup, UUID, poster cooldown, then the per-poster
        // bounty limit. Only when all pass is the GUI opened, and the bounty itself is created
        // from that GUI rather than here.
        if (!sender.hasPermission("prirarex.use")) {
            Messages.send(sender, "no-permission");
            return;
        }
        // World blocking uses the poster's current world, not the target's, so a poster standing
        // in a listed world is refused even for a target elsewhere.
        if (isWorldBlocked(sender)) {
            Messages.send(sender, "blocked-world");
            return;
        }

        // Validate username
        if (!Validation.isValidUsername(targetName)) {
            Messages.send(sender, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        // Can't bounty yourself
        if (targetName.equalsIgnoreCase(sender.getName())) {
            Messages.send(sender, "self-bounty");
            return;
        }

        // Check target exists via cache
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        // getOfflinePlayerIfCached only consults the server's user cache, so a valid name that has
        // never joined this server is reported as not found, and no remote profile lookup happens
        // on the main thread.
        if (target == null) {
            Messages.send(sender, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        UUID targetUuid = target.getUniqueId();
        // The GUI needs a UUID key for the bounty, so a cached entry without one is treated the
        // same as an unknown player.
        if (targetUuid == null) {
            Messages.send(sender, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        // Check cooldown
        CooldownManager cd = plugin.getCooldownManager();
        // Holders of prirarex.bypass.cooldown skip the lookup entirely; for everyone else the
        // remaining time comes from the poster's own UUID, not the target's.
        if (!sender.hasPermission("prirarex.bypass.cooldown")) {
            long secs = cd.getRemainingSeconds(sender.getUniqueId());
            // Any positive remainder blocks; formatTime turns it into the message text, for
            // example 45 into "45s", 125 into "2m" and 3725 into "1h 2m".
            if (secs > 0) {
                Messages.send(sender, "cooldown-active", Placeholder.unparsed("time", formatTime(secs)));
                return;
            }
        }

        // Check max active bounties
        BountyManager bm = plugin.getBountyManager();
        // Blocked once the poster already has max active bounties. With the default 5, a poster
        // holding 5 cannot open a sixth. prirarex.admin skips this limit.
        long max = plugin.getConfig().getLong("bounty.max-per-poster", 5);
        if (bm.getActiveBountyCountForPoster(sender.getUniqueId()) >= max
                && !sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "max-bounties", Placeholder.unparsed("max", String.valueOf(max)));
            return;
        }

        // Open GUI
        BountyCreateGUI.open(sender, targetUuid, targetName);
    }

    // ─── /bounty claim <player> ───────────────────────────────────

    private void handleClaim(CommandSender sender, String[] args) {
        // Claiming here only registers the caller as a tracker of the target; the kill that pays
        // out is handled elsewhere. Checks stop at the first failure in the order player,
        // permission, argument count, world, playtime, name format, cache lookup, existing bounty,
        // self-claim, duplicate tracking.
        if (!(sender instanceof Player player)) {
            Messages.send(sender, "player-only");
            return;
        }
        if (!player.hasPermission("prirarex.claim")) {
            Messages.send(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            Messages.send(player, "not-tracking", Placeholder.unparsed("target", "<player>"));
            return;
        }
        // The world check comes after the argument check, so a bare "/bounty claim" in a blocked
        // world still gets the missing-argument reply.
        if (isWorldBlocked(player)) {
            Messages.send(player, "blocked-world");
            return;
        }

        // Playtime check
        if (!player.hasPermission("prirarex.bypass.playtime")) {
            // Both values are in seconds and the message reports whole minutes, for example a
            // minimum of 5400 seconds is shown as 90; a configured minimum of 0 lets every player
            // through.
            long minPlaytimeSeconds = plugin.getPlaytimeManager().getMinPlaytimeSeconds();
            long playtime = plugin.getPlaytimeManager().getTotalPlaytimeSeconds(player.getUniqueId());
            if (playtime < minPlaytimeSeconds) {
                Messages.send(player, "playtime-too-low", Placeholder.unparsed("minutes", String.valueOf(minPlaytimeSeconds / 60)));
                // Only the playtime refusal is written to the audit log; the other refusals in
                // this method just message the player.
                AuditLogger.logAntiAbuseBlock("PLAYTIME", player.getUniqueId(), "playtime below minimum for /bounty claim");
                return;
            }
        }

        String targetName = args[1];
        if (!Validation.isValidUsername(targetName)) {
            Messages.send(player, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            Messages.send(player, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        UUID targetUuid = target.getUniqueId();
        BountyManager bm = plugin.getBountyManager();

        // The bounty-exists check runs before the self check, so a player naming themselves with
        // no bounty on them gets no-active-bounty, and only a player with a bounty on themselves
        // gets self-bounty.
        if (bm.getBounty(targetUuid).isEmpty()) {
            Messages.send(player, "no-active-bounty", Placeholder.unparsed("target", targetName));
            return;
        }

        // The comparison is by UUID, so it also catches a name typed in different letter case that
        // resolves to the caller.
        if (targetUuid.equals(player.getUniqueId())) {
            Messages.send(player, "self-bounty");
            return;
        }

        // addTracker returning false is reported as already tracking; the tracker set is owned by
        // BountyManager, so this method never edits it directly.
        if (!bm.addTracker(player.getUniqueId(), targetUuid)) {
            Messages.send(player, "already-tracking", Placeholder.unparsed("target", targetName));
            return;
        }

        // The audit entry is written only after the tracker was actually added, so rejected or
        // duplicate claims leave no trace here.
        AuditLogger.logTrackerAdded(player.getUniqueId(), targetUuid);

        player.sendMessage(Messages.deserialize("<green><bold>You are now tracking <gold><target></gold>!</bold></green>",
                Placeholder.unparsed("target", targetName)));
        player.sendMessage(Messages.deserialize("<gray>Kill them to claim the bounty.</gray>"));
    }

    // ─── /bounty cancel <player> ──────────────────────────────────

    private void handleCancel(CommandSender sender, String[] args) {
        // Cancels every entry this player posted on the named target in one step and refunds each
        // stack minus the configured fee. Checks stop at the first failure: player, permission,
        // argument count, name format, cache lookup, bounty exists, then caller has entries on it.
        if (!(sender instanceof Player player)) {
            Messages.send(sender, "player-only");
            return;
        }
        if (!player.hasPermission("prirarex.cancel")) {
            Messages.send(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            Messages.send(player, "not-your-bounty", Placeholder.unparsed("target", "<player>"));
            return;
        }

        String targetName = args[1];
        if (!Validation.isValidUsername(targetName)) {
            Messages.send(player, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            Messages.send(player, "player-not-found", Placeholder.unparsed("player", targetName));
            return;
        }

        UUID targetUuid = target.getUniqueId();
        BountyManager bm = plugin.getBountyManager();

        // Check bounty exists for THIS target
        Optional<Bounty> bountyOpt = bm.getBounty(targetUuid);
        if (bountyOpt.isEmpty()) {
            Messages.send(player, "no-active-bounty", Placeholder.unparsed("target", targetName));
            return;
        }

        // Check player has an active bounty on THIS target
        if (bountyOpt.get().getEntriesByPoster(player.getUniqueId()).isEmpty()) {
            Messages.send(player, "not-your-bounty", Placeholder.unparsed("target", targetName));
            return;
        }

        // Cancel with configured fee (default 10%), clamped to 0..1
        double feePercent = Math.max(0, Math.min(1, plugin.getConfig().getDouble("bounty.cancel-fee", 0.10)));
        // The manager removes and returns the caller's entries; the result is checked again
        // because the state can change between the earlier lookup and this call, and an empty
        // result means nothing was refunded.
        List<BountyEntry> cancelledEntries = bm.cancelPosterEntries(targetUuid, player.getUniqueId());
        if (cancelledEntries.isEmpty()) {
            Messages.send(player, "not-your-bounty", Placeholder.unparsed("target", targetName));
            return;
        }

        List<ItemStack> refundItems = new ArrayList<>();
        for (BountyEntry entry : cancelledEntries) {
            for (ItemStack stack : entry.getItems()) {
                // The fee is taken per stack and rounded down: at a fee of 0.10 a stack of 64
                // returns floor(57.6) = 57, a stack of 5 returns 4, and a single item returns 0.
                int refundAmount = (int) Math.floor(stack.getAmount() * (1.0 - feePercent));
                // Stacks that round down to zero are skipped rather than added as empty item
                // stacks, so small stacks can be lost entirely to the fee.
                if (refundAmount <= 0) continue;
                // The refund is a clone so the stored entry's stack is not changed when its amount
                // is set.
                ItemStack refund = stack.clone();
                refund.setAmount(refundAmount);
                refundItems.add(refund);
            }
        }
        // All refund stacks go to addItem in one call so Bukkit can merge them into partly filled
        // slots before reporting what did not fit.
        ItemStack[] refund = refundItems.toArray(new ItemStack[0]);
        // addItem returns a map of the stacks that did not fit; those are dropped at the player's
        // feet so the refund is never lost for lack of space.
        var leftover = player.getInventory().addItem(refund);
        if (!leftover.isEmpty()) {
            for (ItemStack s : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), s);
            }
            Messages.send(player, "inventory-full");
        }

        // The message shows the fee as a whole percent, so 0.10 becomes 10 and 0.125 becomes 13;
        // the audit log below receives the exact fraction.
        int wholeFeePercent = (int) Math.round(feePercent * 100);
        Messages.send(player, "bounty-refunded-cancel", Placeholder.unparsed("percent", String.valueOf(wholeFeePercent)));
        AuditLogger.logBountyCancelled(targetUuid, player.getUniqueId(), feePercent);
    }

    // ─── /bounty compass ──────────────────────────────────────────

    private void handleCompass(CommandSender sender) {
        // Gives a compass tagged as a hunter compass; the tag is what other code looks for to keep
        // it pointed at the tracked target. It requires the permission, the feature flag (on by
        // default) and at least one tracked target.
        if (!(sender instanceof Player player)) {
            Messages.send(sender, "player-only");
            return;
        }
        if (!player.hasPermission("prirarex.compass")) {
            Messages.send(player, "no-permission");
            return;
        }
        // The flag defaults to true, so the compass works unless the config sets it false
        // explicitly.
        if (!plugin.getConfig().getBoolean("features.hunter-compass-enabled", true)) {
            player.sendMessage(Messages.deserialize("<red>Hunter Compass is disabled on this server.</red>"));
            return;
        }

        // Without any tracked target the compass would have nothing to point at, so it is refused
        // here instead of handing out an idle item.
        if (plugin.getBountyManager().getTrackedTargets(player.getUniqueId()).isEmpty()) {
            player.sendMessage(Messages.deserialize("<red>You are not tracking anyone. Use <white>/bounty claim <player></white> first.</red>"));
            return;
        }

        // Build the tagged hunter compass
        ItemStack compass = new ItemStack(Material.COMPASS);
        // The pattern match guards the cast; if the meta is not a CompassMeta the plain, untagged
        // compass is still handed out.
        if (compass.getItemMeta() instanceof CompassMeta meta) {
            meta.displayName(Messages.parse("<red><bold>Hunter Compass</bold></red>"));
            meta.lore(List.of(
                    Messages.parse("<gray>Points to your tracked bounty target.</gray>"),
                    Messages.parse("<gray>Updates every 5 seconds.</gray>"),
                    Messages.parse("<dark_gray>PriraRex</dark_gray>")
            ));
            // A single byte of 1 under PlayerDeathListener.COMPASS_KEY marks this item as the
            // hunter compass; the stored value is a presence flag, so any change to the key or
            // type must match the code that reads it.
            meta.getPersistentDataContainer().set(PlayerDeathListener.COMPASS_KEY, PersistentDataType.BYTE, (byte) 1);
            compass.setItemMeta(meta);
        }

        // The compass is one item, so a non-empty leftover means it did not fit at all and the
        // original stack is dropped instead.
        var leftover = player.getInventory().addItem(compass);
        if (!leftover.isEmpty()) {
            player.getWorld().dropItemNaturally(player.getLocation(), compass);
            Messages.send(player, "inventory-full");
        }

        player.sendMessage(Messages.deserialize("<green>You received a <red><bold>Hunter Compass</bold></red>! It points to your tracked target.</green>"));
    }

    // ─── /bounty streak ─────────────────────────────────────────

    private void handleStreak(CommandSender sender) {
        // Shows the caller's own hunter stats; the values come from the hunter stats manager and
        // nothing is changed here.
        if (!(sender instanceof Player player)) {
            Messages.send(sender, "player-only");
            return;
        }

        // The stats object is used only for the getters below; this command has no permission
        // check beyond being a player.
        HunterStats stats = plugin.getHunterStatsManager().getStats(player.getUniqueId());
        player.sendMessage(Messages.parse("<gold><bold>===== Your Hunter Stats =====</bold></gold>"));
        player.sendMessage(Messages.parse("<yellow>Current streak: <white><streak>x</white></yellow>",
                Placeholder.unparsed("streak", String.valueOf(stats.getCurrentStreak()))));
        player.sendMessage(Messages.parse("<yellow>Best streak: <white><best>x</white></yellow>",
                Placeholder.unparsed("best", String.valueOf(stats.getBestStreak()))));
        player.sendMessage(Messages.parse("<yellow>Total claims: <white><claims></white></yellow>",
                Placeholder.unparsed("claims", String.valueOf(stats.getTotalClaims()))));
        player.sendMessage(Messages.parse("<yellow>Total items earned: <white><items></white></yellow>",
                Placeholder.unparsed("items", String.valueOf(stats.getTotalItemsEarned()))));
        // The next-claim multiplier is shown as a bonus percent only when above 1.0, for example
        // 1.25 rounds to +25%; at exactly 1.0 or below, the hint about starting a streak is shown
        // instead.
        double mult = stats.getNextClaimMultiplier();
        if (mult > 1.0) {
            int percent = (int) Math.round((mult - 1.0) * 100);
            player.sendMessage(Messages.parse("<green>Next claim bonus: <gold>+<percent>%</gold> items</green>",
                    Placeholder.unparsed("percent", String.valueOf(percent))));
        } else {
            player.sendMessage(Messages.parse("<gray>Claim a bounty to start a streak (24h window per claim).</gray>"));
        }
    }

    // ─── /bounty multiplier [value] ───────────────────────────

    private void handleMultiplier(CommandSender sender, String[] args) {
        // Without a value it shows the current server-wide reward multiplier; with a value it sets
        // it and announces the change to the whole server.
        if (!sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "no-permission");
            return;
        }

        // The current value is printed to two decimals, so 1.5 shows as x1.50.
        if (args.length < 2) {
            // Show current multiplier
            double current = plugin.getBountyMultiplier();
            sender.sendMessage(Messages.parse("<gold><bold>Server Bounty Multiplier:</bold></gold> <yellow>x<mult></yellow>",
                    Placeholder.unparsed("mult", String.format("%.2f", current))));
            sender.sendMessage(Messages.parse("<gray>Use <white>/bounty multiplier <1.0-10.0></white> to change.</gray>"));
            return;
        }

        try {
            // Only a NumberFormatException is caught; any number that parses is handed to the
            // plugin, which decides what to keep.
            double newMult = Double.parseDouble(args[1]);
            plugin.setBountyMultiplier(newMult);
            // The value is read back after setting, so the reply and the broadcast show what the
            // plugin holds, not the raw parsed input.
            double actual = plugin.getBountyMultiplier();
            // The bonus is the amount above 1.0 as a rounded percent, for example 2.0 gives 100
            // and 1.25 gives 25; a value below 1.0 would give a negative number.
            int percent = (int) Math.round((actual - 1.0) * 100);

            // The admin gets a confirmation and then every online player receives the same value
            // in the broadcast that follows.
            sender.sendMessage(Messages.parse("<green>Bounty multiplier set to <gold>x<mult></gold> (<gold>+<percent>%</gold> bonus).</green>",
                    Placeholder.unparsed("mult", String.format("%.2f", actual)),
                    Placeholder.unparsed("percent", String.valueOf(percent))));

            // Broadcast to all players
            Bukkit.broadcast(Messages.parse(
                    "<gold><bold>✨ SERVER EVENT!</bold></gold> <yellow>Bounty rewards are now multiplied by <gold>x<mult></gold>!</yellow>",
                    Placeholder.unparsed("mult", String.format("%.2f", actual))));
        } catch (NumberFormatException e) {
            // Only non-numeric input reaches this message; nothing is set or broadcast in that
            // case.
            sender.sendMessage(Messages.parse("<red>Invalid value. Must be a number between 1.0 and 10.0.</red>"));
        }

    }

    // ─── /bounty cooldown [target] [seconds] ──────────────────
    // ─── /bounty cooldown reset ───────────────────────────────

    private void handleCooldown(CommandSender sender, String[] args) {
        // With no target it lists all cooldowns; "reset" restores defaults; a target alone shows
        // that one value; a target with seconds writes milliseconds to the config and saves.
        if (!sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "no-permission");
            return;
        }

        // The listing needs no further argument, so "/bounty cooldown" alone is a read-only view
        // for admins.
        if (args.length < 2) {
            // No target specified — show all current ability cooldowns
            showAllCooldowns(sender);
            return;
        }

        // The target is lowercased here, so "Shard" and "shard" are the same target in every
        // branch below.
        String target = args[1].toLowerCase();

        // Handle "cooldown reset" shortcut
        if (target.equals("reset")) {
            handleCooldownsReset(sender);
            return;
        }

        // A target with no seconds is a read-only lookup; showCooldownHelp also handles unknown
        // names and "all".
        if (args.length < 3) {
            // Show specific cooldown
            showCooldownHelp(sender, target);
            return;
        }

        // Set new cooldown (in seconds)
        long seconds;
        try {
            // Only whole seconds are accepted; "2.5" fails to parse and nothing is written.
            seconds = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(Messages.parse("<red>Invalid number. Usage: /bounty cooldown <target> <seconds></red>"));
            return;
        }

        // Zero is allowed and stored as 0 ms; the listing text treats 0 as no cooldown.
        if (seconds < 0) {
            sender.sendMessage(Messages.parse("<red>Cooldown must be 0 or higher.</red>"));
            return;
        }

        // Config values are stored in milliseconds, so 15 seconds is written as 15000.
        long ms = seconds * 1000L;

        // Every branch that writes also calls saveConfig, so the change is on disk at once and not
        // only in the loaded config.
        switch (target) {
            // "all" writes the same value to all nine cooldown keys, the same nine that
            // handleCooldownsReset restores and showAllCooldowns reads.
            case "all" -> {
                // Set all ability cooldowns
                plugin.getConfig().set("features.hunter-blade-cooldown-ms", ms);
                plugin.getConfig().set("features.judgment-cooldown-ms", ms);
                plugin.getConfig().set("features.moon-shard-cooldown-ms", ms);
                plugin.getConfig().set("features.moon-veil-cooldown-ms", ms);
                plugin.getConfig().set("features.crimson-orbit-cooldown-ms", ms);
                plugin.getConfig().set("features.blood-pulse-cooldown-ms", ms);
                plugin.getConfig().set("features.rift-dash-cooldown-ms", ms);
                plugin.getConfig().set("features.dimensional-swap-cooldown-ms", ms);
                plugin.getConfig().set("features.rift-prison-cooldown-ms", ms);
                // Saving once after all nine writes keeps the file from being rewritten nine
                // times.
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>All sword cooldowns set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
                sender.sendMessage(Messages.parse("<gray>(All 9 ability cooldowns across all 4 swords)</gray>"));
            }
            // The judgment key is reported as a mark duration rather than a cooldown, but it is
            // read and written the same way as the others.
            case "judgment" -> {
                plugin.getConfig().set("features.judgment-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Hunter's Verdict (Marked for Judgment) duration set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            // "verdict" and "blade" are aliases for the same key.
            case "verdict", "blade" -> {
                plugin.getConfig().set("features.hunter-blade-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Hunter's Verdict (Sonic Boom) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "shard" -> {
                plugin.getConfig().set("features.moon-shard-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Moonwake (Moon Shard) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "veil" -> {
                plugin.getConfig().set("features.moon-veil-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Moonwake (Moon Veil) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "orbit" -> {
                plugin.getConfig().set("features.crimson-orbit-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Bloodwake (Crimson Orbit) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "pulse" -> {
                plugin.getConfig().set("features.blood-pulse-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Bloodwake (Blood Moon Pulse) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "rift" -> {
                plugin.getConfig().set("features.rift-dash-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Riftpiercer (Rift Dash) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "swap" -> {
                plugin.getConfig().set("features.dimensional-swap-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Riftpiercer (Dimensional Swap) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            case "prison" -> {
                plugin.getConfig().set("features.rift-prison-cooldown-ms", ms);
                plugin.saveConfig();
                sender.sendMessage(Messages.parse("<green>Riftpiercer (Rift Prison) cooldown set to <gold><sec> seconds</gold>.</green>",
                        Placeholder.unparsed("sec", String.valueOf(seconds))));
            }
            // An unknown target reaches this point only after the seconds parsed, so a bad target
            // with a valid number still writes nothing.
            default -> {
                sender.sendMessage(Messages.parse("<red>Unknown cooldown target: <type></red>",
                        Placeholder.unparsed("type", target)));
                sender.sendMessage(Messages.parse("<gray>Valid targets: <white>all, verdict, judgment, shard, veil, orbit, pulse, rift, swap, prison</white></gray>"));
            }
        }
    }

    private void handleCooldownsReset(CommandSender sender) {
        // Copies each value from defaults.cooldowns.* into the matching features.* key, saves the
        // config and prints the restored values in seconds.
        if (!sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "no-permission");
            return;
        }

        // Read the default (original) cooldown values from the "defaults" section
        long defBlade = plugin.getConfig().getLong("defaults.cooldowns.hunter-blade-cooldown-ms", CustomItems.BLADE_COOLDOWN_MS);
        // Each default comes from the defaults section first and only falls back to the code
        // constant or literal when that section has no entry, so editing defaults.cooldowns
        // changes what reset restores.
        long defJudgment = plugin.getConfig().getLong("defaults.cooldowns.judgment-cooldown-ms", 10000);
        long defShard = plugin.getConfig().getLong("defaults.cooldowns.moon-shard-cooldown-ms", MoonwakeManager.MOON_SHARD_COOLDOWN_MS_DEFAULT);
        long defVeil = plugin.getConfig().getLong("defaults.cooldowns.moon-veil-cooldown-ms", MoonwakeManager.MOON_VEIL_COOLDOWN_MS_DEFAULT);
        long defOrbit = plugin.getConfig().getLong("defaults.cooldowns.crimson-orbit-cooldown-ms", 10000);
        long defPulse = plugin.getConfig().getLong("defaults.cooldowns.blood-pulse-cooldown-ms", 20000);
        long defRift = plugin.getConfig().getLong("defaults.cooldowns.rift-dash-cooldown-ms", RiftpiercerManager.RIFT_DASH_COOLDOWN_MS_DEFAULT);
        long defSwap = plugin.getConfig().getLong("defaults.cooldowns.dimensional-swap-cooldown-ms", RiftpiercerManager.DIMENSIONAL_SWAP_COOLDOWN_MS_DEFAULT);
        long defPrison = plugin.getConfig().getLong("defaults.cooldowns.rift-prison-cooldown-ms", RiftpiercerManager.RIFT_PRISON_COOLDOWN_MS_DEFAULT);

        // Reset in-memory first and persist to config.yml
        plugin.getConfig().set("features.hunter-blade-cooldown-ms", defBlade);
        // All nine keys are set before one save, so either the whole set reaches disk together or
        // none of it does.
        plugin.getConfig().set("features.judgment-cooldown-ms", defJudgment);
        plugin.getConfig().set("features.moon-shard-cooldown-ms", defShard);
        plugin.getConfig().set("features.moon-veil-cooldown-ms", defVeil);
        plugin.getConfig().set("features.crimson-orbit-cooldown-ms", defOrbit);
        plugin.getConfig().set("features.blood-pulse-cooldown-ms", defPulse);
        plugin.getConfig().set("features.rift-dash-cooldown-ms", defRift);
        plugin.getConfig().set("features.dimensional-swap-cooldown-ms", defSwap);
        plugin.getConfig().set("features.rift-prison-cooldown-ms", defPrison);
        // The in-memory config is what the display commands read, so they show the restored values
        // even before the file is read back.
        plugin.saveConfig();

        sender.sendMessage(Messages.parse("<green><bold>===== All Cooldowns Reset to Defaults =====</bold></green>"));
        // Values are shown as whole seconds by integer division, so a default of 2500 ms displays
        // as 2s.
        sender.sendMessage(Messages.parse("<yellow>Hunter's Verdict (Sonic Boom):      <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defBlade / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Hunter's Verdict (Judgment):        <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defJudgment / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Moonwake (Moon Shard):             <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defShard / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Moonwake (Moon Veil):              <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defVeil / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Bloodwake (Crimson Orbit):         <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defOrbit / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Bloodwake (Blood Moon Pulse):      <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defPulse / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Riftpiercer (Rift Dash):           <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defRift / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Riftpiercer (Dimensional Swap):    <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defSwap / 1000))));
        sender.sendMessage(Messages.parse("<yellow>Riftpiercer (Rift Prison):         <white><v>s</white></yellow>", Placeholder.unparsed("v", String.valueOf(defPrison / 1000))));
        sender.sendMessage(Messages.parse("<gray>Edit <white>defaults.cooldowns.*</white> in config.yml to change what 'reset' restores.</gray>"));
        // The sender name is logged so config changes made this way show up in the server log.
        plugin.getLogger().info("[PriraRex] All cooldowns reset to defaults by " + sender.getName());
    }

    // ─── /bounty info ───────────────────────────────────────────

    private void handleInfo(CommandSender sender) {
        // Prints the version, API version, storage type and multiplier, then the on/off state of
        // each feature.
        String version = plugin.getPluginMeta().getVersion();
        String apiVersion = plugin.getPluginMeta().getAPIVersion();
        // When the plugin metadata gives no API version, "1.21" is shown instead so the line is
        // never blank.
        if (apiVersion == null || apiVersion.isEmpty()) apiVersion = "1.21";

        sender.sendMessage(Messages.parse("<gold><bold>===== PriraRex Info =====</bold></gold>"));
        sender.sendMessage(Messages.parse("<yellow>Version: <white>" + version + "</white>  <gray>(Paper API " + apiVersion + "+)</gray>"));
        // The storage type is only read and echoed from the config here; "sqlite" is shown when
        // the key is unset.
        sender.sendMessage(Messages.parse("<yellow>Storage: <white>" + plugin.getConfig().getString("storage.type", "sqlite") + "</white>"));
        sender.sendMessage(Messages.parse("<yellow>Server Multiplier: <white>x" + String.format("%.2f", plugin.getBountyMultiplier()) + "</white>"));
        sender.sendMessage(Messages.parse("<gold><bold>Features:</bold></gold>"));
        sender.sendMessage(Messages.parse("<gray>  Hunter Compass: <white>" + (plugin.getConfig().getBoolean("features.hunter-compass-enabled", true) ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  Wanted Indicator: <white>" + (plugin.getConfig().getBoolean("features.wanted-indicator-enabled", true) ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  Top Hunter Aura: <white>" + (plugin.getConfig().getBoolean("features.top-hunter-aura-enabled", true) ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  Bounty Streaks: <white>" + (plugin.getConfig().getBoolean("features.streaks-enabled", true) ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  Hunter's Verdict: <white>" + (plugin.getConfig().getBoolean("features.hunter-blade-enabled", true) ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  Moonwake: <white>" + (plugin.getConfig().getBoolean("features.moonwake-enabled", true) ? "ON" : "OFF") + "</white></gray>"));
        // Bloodwake and Riftpiercer are reported from whether their managers exist, while the
        // other features come from config flags, so these two lines reflect what actually loaded.
        sender.sendMessage(Messages.parse("<gray>  Bloodwake: <white>" + (plugin.getBloodwakeManager() != null ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  Riftpiercer: <white>" + (plugin.getRiftpiercerManager() != null ? "ON" : "OFF") + "</white></gray>"));
        sender.sendMessage(Messages.parse("<gold><bold>Useful Commands:</bold></gold>"));
        sender.sendMessage(Messages.parse("<gray>  /bounty help <white>- show all commands</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  /bounty swords <white>- list all swords & abilities</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  /bounty cooldowns <white>- show all cooldowns</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  /bounties <white>- list active bounties</white></gray>"));
        sender.sendMessage(Messages.parse("<gray>  /bounty streak <white>- your claim streak</white></gray>"));
    }

    // ─── /bounty swords ──────────────────────────────────────────

    private void handleSwords(CommandSender sender) {
        // Reads the same nine cooldown keys with the same fallbacks as showAllCooldowns and shows
        // them in seconds, rounded down by integer division.
        long bladeCd = plugin.getConfig().getLong("features.hunter-blade-cooldown-ms", CustomItems.BLADE_COOLDOWN_MS) / 1000;
        long judgCd = plugin.getConfig().getLong("features.judgment-cooldown-ms", 10000) / 1000;
        long shardCd = plugin.getConfig().getLong("features.moon-shard-cooldown-ms", MoonwakeManager.MOON_SHARD_COOLDOWN_MS_DEFAULT) / 1000;
        long veilCd = plugin.getConfig().getLong("features.moon-veil-cooldown-ms", MoonwakeManager.MOON_VEIL_COOLDOWN_MS_DEFAULT) / 1000;
        long orbitCd = plugin.getConfig().getLong("features.crimson-orbit-cooldown-ms", 10000) / 1000;
        long pulseCd = plugin.getConfig().getLong("features.blood-pulse-cooldown-ms", 20000) / 1000;
        long riftCd = plugin.getConfig().getLong("features.rift-dash-cooldown-ms", RiftpiercerManager.RIFT_DASH_COOLDOWN_MS_DEFAULT) / 1000;
        long swapCd = plugin.getConfig().getLong("features.dimensional-swap-cooldown-ms", RiftpiercerManager.DIMENSIONAL_SWAP_COOLDOWN_MS_DEFAULT) / 1000;
        long prisonCd = plugin.getConfig().getLong("features.rift-prison-cooldown-ms", RiftpiercerManager.RIFT_PRISON_COOLDOWN_MS_DEFAULT) / 1000;

        sender.sendMessage(Messages.parse("<gold><bold>===== PriraRex Swords =====</bold></gold>"));
        // Parsing an empty string sends an empty line, used as a spacer between the sword
        // sections.
        sender.sendMessage(Messages.parse(""));

        // Hunter's Verdict
        sender.sendMessage(Messages.parse("<gradient:#ff6b6b:#c9184a:#590d22><bold>Hunter's Verdict</bold></gradient> <gray>(Hunter's Blade)</gray>"));
        // Each cooldown goes into its line through the "v" placeholder, so the value is inserted
        // as plain text and cannot add formatting.
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Right-click:</yellow> <gray>Sonic Boom (pierces, 2.5 hearts, bypasses armor)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(bladeCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Sneak+Right-click:</yellow> <gray>Marked for Judgment (mark target for 10s)</gray> <white>- <v>s mark</white>", Placeholder.unparsed("v", String.valueOf(judgCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <gray>Unlocks: 3 kills (Sonic Boom), 5 kills (Marked for Judgment)</gray>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <gray>Recipe: Netherite Ingot + Diamond + Netherite Sword + Blaze Rod</gray>"));
        sender.sendMessage(Messages.parse(""));

        // Moonwake
        sender.sendMessage(Messages.parse("<gradient:#ffffff:#88c8ff:#2e7dd6><bold>Moonwake</bold></gradient>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Right-click:</yellow> <gray>Moon Shard (crescent projectile, 2 hearts, +50% at night)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(shardCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Sneak+Right-click:</yellow> <gray>Moon Veil (35% dmg reduction shield, 3s)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(veilCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <aqua>Passive: Lunar Glow (brighter at midnight)</aqua>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <gray>Recipe: Amethyst Shard + Phantom Membrane + Netherite Sword + Quartz Block</gray>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <gray>Evolution: Kill 3 players with Moonwake → Bloodwake</gray>"));
        sender.sendMessage(Messages.parse(""));

        // Bloodwake
        sender.sendMessage(Messages.parse("<gradient:#c9184a:#590d22:#240046><bold>Bloodwake</bold></gradient> <gray>(evolves from Moonwake)</gray>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Right-click:</yellow> <gray>Crimson Orbit (3 orbiting shards, damage on hit)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(orbitCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Sneak+Right-click:</yellow> <gray>Blood Moon Pulse (AoE shockwave)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(pulseCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <red>Not craftable - only via Moonwake evolution</red>"));
        sender.sendMessage(Messages.parse(""));

        // Riftpiercer
        sender.sendMessage(Messages.parse("<gradient:#9d4edd:#5a189a:#240046><bold>Riftpiercer</bold></gradient>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Right-click:</yellow> <gray>Rift Dash (teleport forward through blocks)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(riftCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Sneak+Right-click:</yellow> <gray>Dimensional Swap (swap places with target)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(swapCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <yellow>Sneak+Left-click:</yellow> <gray>Rift Prison (trap target in void prison)</gray> <white>- <v>s</white>", Placeholder.unparsed("v", String.valueOf(prisonCd))));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <dark_purple>Passive: Charge-based void energy</dark_purple>"));
        sender.sendMessage(Messages.parse("<dark_gray>  ▸</dark_gray> <gray>Recipe: Nether Star + Netherite Sword + End Crystal + Crying Obsidian</gray>"));
        sender.sendMessage(Messages.parse(""));

        sender.sendMessage(Messages.parse("<gray>Use <white>/bounty cooldowns</white> to see exact cooldowns. Admins: <white>/bounty cooldowns reset</white> to restore defaults.</gray>"));
    }

    /**
     * Read-only listing of the nine ability cooldowns in whole seconds; the fallbacks match those
     * used by the swords view and the reset defaults.
     */
    private void showAllCooldowns(CommandSender sender) {
        long bladeCd = plugin.getConfig().getLong("features.hunter-blade-cooldown-ms", CustomItems.BLADE_COOLDOWN_MS) / 1000;
        long judgmentCd = plugin.getConfig().getLong("features.judgment-cooldown-ms", 10000) / 1000;
        long shardCd = plugin.getConfig().getLong("features.moon-shard-cooldown-ms", MoonwakeManager.MOON_SHARD_COOLDOWN_MS_DEFAULT) / 1000;
        long veilCd = plugin.getConfig().getLong("features.moon-veil-cooldown-ms", MoonwakeManager.MOON_VEIL_COOLDOWN_MS_DEFAULT) / 1000;
        long orbitCd = plugin.getConfig().getLong("features.crimson-orbit-cooldown-ms", 10000) / 1000;
        long pulseCd = plugin.getConfig().getLong("features.blood-pulse-cooldown-ms", 20000) / 1000;
        long riftCd = plugin.getConfig().getLong("features.rift-dash-cooldown-ms", RiftpiercerManager.RIFT_DASH_COOLDOWN_MS_DEFAULT) / 1000;
        long swapCd = plugin.getConfig().getLong("features.dimensional-swap-cooldown-ms", RiftpiercerManager.DIMENSIONAL_SWAP_COOLDOWN_MS_DEFAULT) / 1000;
        long prisonCd = plugin.getConfig().getLong("features.rift-prison-cooldown-ms", RiftpiercerManager.RIFT_PRISON_COOLDOWN_MS_DEFAULT) / 1000;

        sender.sendMessage(Messages.parse("<gold><bold>===== Sword Cooldowns =====</bold></gold>"));
        sender.sendMessage(Messages.parse("<yellow>Hunter's Verdict (Sonic Boom):      <white><blade>s</white></yellow>", Placeholder.unparsed("blade", String.valueOf(bladeCd))));
        sender.sendMessage(Messages.parse("<yellow>Hunter's Verdict (Judgment):        <white><judgment>s</white></yellow>", Placeholder.unparsed("judgment", String.valueOf(judgmentCd))));
        sender.sendMessage(Messages.parse("<yellow>Moonwake (Moon Shard):             <white><shard>s</white></yellow>", Placeholder.unparsed("shard", String.valueOf(shardCd))));
        sender.sendMessage(Messages.parse("<yellow>Moonwake (Moon Veil):              <white><veil>s</white></yellow>", Placeholder.unparsed("veil", String.valueOf(veilCd))));
        sender.sendMessage(Messages.parse("<yellow>Bloodwake (Crimson Orbit):         <white><orbit>s</white></yellow>", Placeholder.unparsed("orbit", String.valueOf(orbitCd))));
        sender.sendMessage(Messages.parse("<yellow>Bloodwake (Blood Moon Pulse):      <white><pulse>s</white></yellow>", Placeholder.unparsed("pulse", String.valueOf(pulseCd))));
        sender.sendMessage(Messages.parse("<yellow>Riftpiercer (Rift Dash):           <white><rift>s</white></yellow>", Placeholder.unparsed("rift", String.valueOf(riftCd))));
        sender.sendMessage(Messages.parse("<yellow>Riftpiercer (Dimensional Swap):    <white><swap>s</white></yellow>", Placeholder.unparsed("swap", String.valueOf(swapCd))));
        sender.sendMessage(Messages.parse("<yellow>Riftpiercer (Rift Prison):         <white><prison>s</white></yellow>", Placeholder.unparsed("prison", String.valueOf(prisonCd))));
        sender.sendMessage(Messages.parse("<gray>Use <white>/bounty cooldown <target> <seconds></white> to set a specific cooldown.</gray>"));
        // The target list printed here leaves out "blade", which handleCooldown also accepts as an
        // alias of "verdict".
        sender.sendMessage(Messages.parse("<gray>Targets: all, verdict, judgment, shard, veil, orbit, pulse, rift, swap, prison. Use 0 for no cooldown.</gray>"));
    }

    /**
     * Looks up one cooldown by target name and shows it in seconds along with the command to
     * change it.
     */
    private void showCooldownHelp(CommandSender sender, String target) {
        long ms;
        String label;
        switch (target) {
            // "all" reuses the full listing and returns early, because ms and label are not set on
            // that path.
            case "all" -> { showAllCooldowns(sender); return; }
            case "judgment" -> { ms = plugin.getConfig().getLong("features.judgment-cooldown-ms", 10000); label = "Hunter's Verdict (Marked for Judgment)"; }
            case "verdict", "blade" -> { ms = plugin.getConfig().getLong("features.hunter-blade-cooldown-ms", CustomItems.BLADE_COOLDOWN_MS); label = "Hunter's Verdict (Sonic Boom)"; }
            case "shard" -> { ms = plugin.getConfig().getLong("features.moon-shard-cooldown-ms", MoonwakeManager.MOON_SHARD_COOLDOWN_MS_DEFAULT); label = "Moonwake (Moon Shard)"; }
            case "veil" -> { ms = plugin.getConfig().getLong("features.moon-veil-cooldown-ms", MoonwakeManager.MOON_VEIL_COOLDOWN_MS_DEFAULT); label = "Moonwake (Moon Veil)"; }
            case "orbit" -> { ms = plugin.getConfig().getLong("features.crimson-orbit-cooldown-ms", 10000); label = "Bloodwake (Crimson Orbit)"; }
            case "pulse" -> { ms = plugin.getConfig().getLong("features.blood-pulse-cooldown-ms", 20000); label = "Bloodwake (Blood Moon Pulse)"; }
            case "rift" -> { ms = plugin.getConfig().getLong("features.rift-dash-cooldown-ms", RiftpiercerManager.RIFT_DASH_COOLDOWN_MS_DEFAULT); label = "Riftpiercer (Rift Dash)"; }
            case "swap" -> { ms = plugin.getConfig().getLong("features.dimensional-swap-cooldown-ms", RiftpiercerManager.DIMENSIONAL_SWAP_COOLDOWN_MS_DEFAULT); label = "Riftpiercer (Dimensional Swap)"; }
            case "prison" -> { ms = plugin.getConfig().getLong("features.rift-prison-cooldown-ms", RiftpiercerManager.RIFT_PRISON_COOLDOWN_MS_DEFAULT); label = "Riftpiercer (Rift Prison)"; }
            // Unknown names return before the message below, whose ms and label would otherwise be
            // unset.
            default -> {
                sender.sendMessage(Messages.parse("<red>Unknown cooldown target: <type></red>",
                        Placeholder.unparsed("type", target)));
                sender.sendMessage(Messages.parse("<gray>Valid targets: <white>all, verdict, judgment, shard, veil, orbit, pulse, rift, swap, prison</white></gray>"));
                return;
            }
        }
        // The label is inserted straight into the markup since it is one of the fixed strings
        // above, while the seconds go through a placeholder.
        sender.sendMessage(Messages.parse("<gold><bold>" + label + "</bold></gold> <yellow>cooldown: <white><sec>s</white></yellow>",
                Placeholder.unparsed("sec", String.valueOf(ms / 1000))));
        sender.sendMessage(Messages.parse("<gray>Use <white>/bounty cooldown " + target + " <seconds></white> to change.</gray>"));
    }

    // ─── /bounty fullmoon ─────────────────────────────────────────

    private void handleFullMoon(CommandSender sender) {
        // Gated on operator status rather than a permission node, so granting prirarex.admin alone
        // does not allow it.
        if (!sender.isOp()) {
            Messages.send(sender, "no-permission");
            return;
        }
        if (plugin.getMoonwakeManager() == null) {
            sender.sendMessage(Messages.parse("<red>Moonwake is not loaded.</red>"));
            return;
        }
        // Console callers pass null; what triggerFullMoon does without a player is decided by the
        // Moonwake manager.
        Player player = sender instanceof Player p ? p : null;
        plugin.getMoonwakeManager().triggerFullMoon(player);
    }

    // ─── /bounty bloodmoon ────────────────────────────────────────

    private void handleBloodMoon(CommandSender sender) {
        // Same gating and null-player handling as the full moon command, but routed to the
        // Bloodwake manager.
        if (!sender.isOp()) {
            Messages.send(sender, "no-permission");
            return;
        }
        if (plugin.getBloodwakeManager() == null) {
            sender.sendMessage(Messages.parse("<red>Bloodwake is not loaded.</red>"));
            return;
        }
        Player player = sender instanceof Player p ? p : null;
        plugin.getBloodwakeManager().triggerBloodMoon(player);
    }

    // ─── /bounty setkills <player> <count> [verdict|lunar|both] ───
    // Sets the kill count and force-unlocks abilities for testing.

    private void handleSetKills(CommandSender sender, String[] args) {
        // Sets a kill count and forces ability unlocks through the Bloodwake manager, which must
        // be loaded even when only the verdict count is being set.
        if (!sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "no-permission");
            return;
        }
        // All three sword types go through the Bloodwake manager, so this check guards every form
        // of the command.
        if (plugin.getBloodwakeManager() == null) {
            sender.sendMessage(Messages.parse("<red>Bloodwake is not loaded.</red>"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(Messages.parse("<red>Usage: /bounty setkills <player> <count> [verdict|lunar|both]</red>"));
            sender.sendMessage(Messages.parse("<gray>Default = both. 'verdict' = Hunter's Verdict. 'lunar' = Moonwake/Bloodwake.</gray>"));
            return;
        }

        String playerName = args[1];
        // Only online players are accepted, so the unlock can be applied to a live Player object.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            sender.sendMessage(Messages.parse("<red>Player '<name>' is not online. Player must be online to set kill count.</red>",
                    Placeholder.unparsed("name", playerName)));
            return;
        }

        int count;
        try {
            count = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(Messages.parse("<red>Invalid number: <val></red>", Placeholder.unparsed("val", args[2])));
            return;
        }

        // Negative counts are refused; 0 is accepted and still passed through with the
        // force-unlock call.
        if (count < 0) {
            sender.sendMessage(Messages.parse("<red>Kill count must be 0 or higher.</red>"));
            return;
        }

        // Determine sword type from optional 4th argument
        String swordType = "both";
        // Without a fourth argument the type stays "both", so "/bounty setkills Steve 5" updates
        // every sword.
        if (args.length >= 4) {
            swordType = args[3].toLowerCase();
        }

        // Several spellings map to the three values the manager takes: "moonwake", "bloodwake" and
        // "lunar" become "lunar", and "both" and "all" become "both".
        if (swordType.equals("verdict")) {
            plugin.getBloodwakeManager().forceSetKillsAndUnlocks(target, count, "verdict");
            sender.sendMessage(Messages.parse("<green>Set <name>'s Hunter's Verdict kill count to <count> (abilities force-unlocked).</green>",
                    Placeholder.unparsed("name", target.getName()),
                    Placeholder.unparsed("count", String.valueOf(count))));
        } else if (swordType.equals("lunar") || swordType.equals("moonwake") || swordType.equals("bloodwake")) {
            plugin.getBloodwakeManager().forceSetKillsAndUnlocks(target, count, "lunar");
            sender.sendMessage(Messages.parse("<green>Set <name>'s lunar sword (Moonwake/Bloodwake) kill count to <count> (abilities force-unlocked).</green>",
                    Placeholder.unparsed("name", target.getName()),
                    Placeholder.unparsed("count", String.valueOf(count))));
        } else if (swordType.equals("both") || swordType.equals("all")) {
            // "both" is passed as its own value rather than as two calls, leaving it to the
            // manager to apply it to every sword.
            plugin.getBloodwakeManager().forceSetKillsAndUnlocks(target, count, "both");
            sender.sendMessage(Messages.parse("<green>Set <name>'s kill count to <count> for ALL swords (Hunter's Verdict + Moonwake + Bloodwake, abilities force-unlocked).</green>",
                    Placeholder.unparsed("name", target.getName()),
                    Placeholder.unparsed("count", String.valueOf(count))));
        } else {
            // An unknown type returns before the target is notified, so the player only hears
            // about changes that were applied.
            sender.sendMessage(Messages.parse("<red>Unknown sword type: <type>. Use 'verdict', 'lunar', or 'both'.</red>",
                    Placeholder.unparsed("type", swordType)));
            return;
        }

        // The target is told after the change so they know to try the sword again.
        target.sendMessage(Messages.parse(
                "<green><bold>Your sword abilities have been updated by an admin.</bold></green> <yellow>Try right-clicking your sword.</yellow>"));
    }

    // ─── /bounty fx [player] [verdict|moonwake|bloodwake|riftpiercer|random] [name] ───
    // Test the unlock FX (firework + chime).

    private void handleFx(CommandSender sender, String[] args) {
        // Plays the unlock firework and chime on a player without changing any unlock state.
        if (!sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "no-permission");
            return;
        }
        if (plugin.getBloodwakeManager() == null) {
            sender.sendMessage(Messages.parse("<red>Bloodwake is not loaded.</red>"));
            return;
        }

        Player target;
        // A named player must be online; with no name a player sender targets themselves, and
        // console must name someone.
        if (args.length >= 2) {
            String targetName = args[1];
            target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                sender.sendMessage(Messages.parse("<red>Player '<name>' is not online.</red>",
                        Placeholder.unparsed("name", targetName)));
                return;
            }
        } else if (sender instanceof Player p) {
            // The sender targets themselves only when no second argument was given at all.
            target = p;
        } else {
            sender.sendMessage(Messages.parse("<red>Console must specify a player: /bounty fx <player> [sword-type] [ability-name]</red>"));
            return;
        }

        // The type defaults to "random", so "/bounty fx" alone picks one of the four swords.
        String swordType = "random";
        if (args.length >= 3) {
            swordType = args[2].toLowerCase();
        }

        String abilityName = "Test Ability";
        // Every argument from the fourth on is joined with single spaces, so "/bounty fx Steve
        // moonwake Moon Shard" gives the ability name "Moon Shard".
        if (args.length >= 4) {
            StringBuilder sb = new StringBuilder();
            for (int i = 3; i < args.length; i++) {
                if (i > 3) sb.append(" ");
                sb.append(args[i]);
            }
            abilityName = sb.toString();
        }
        // Aliases pass this check but are handed on unchanged; only "random" is turned into a full
        // sword name before the call.
        if (!swordType.equals("verdict") && !swordType.equals("blade") && !swordType.equals("hunter")
                && !swordType.equals("moonwake") && !swordType.equals("moon")
                && !swordType.equals("bloodwake") && !swordType.equals("blood")
                && !swordType.equals("riftpiercer") && !swordType.equals("rift")
                && !swordType.equals("random")) {
            sender.sendMessage(Messages.parse("<red>Unknown sword type: <type>. Valid: verdict, moonwake, bloodwake, riftpiercer, random</red>",
                    Placeholder.unparsed("type", swordType)));
            return;
        }

        // Handle "random" by mapping to a real sword type
        if (swordType.equals("random")) {
            String[] types = {"verdict", "moonwake", "bloodwake", "riftpiercer"};
            // Math.random() is in [0, 1), so multiplying by 4 and truncating gives an index from 0
            // to 3, each equally likely.
            swordType = types[(int) (Math.random() * types.length)];
        }

        // Play the unlock FX via the public method
        plugin.getBloodwakeManager().playUnlockFxForSword(target, swordType, abilityName);

        // The reply shows the sword type that was actually used, so a random pick is visible to
        // the sender.
        sender.sendMessage(Messages.parse("<green>Triggered unlock FX on <name>: <type> / <ability></green>",
                Placeholder.unparsed("name", target.getName()),
                Placeholder.unparsed("type", swordType),
                Placeholder.unparsed("ability", abilityName)));
    }

    // ─── /bounty items [verdict|blade|poster|moonwake|bloodwake|riftpiercer|trophy|all] [trophy-name] ───

    private void handleItems(CommandSender sender, String[] args) {
        // Gives test copies of the custom items; the permission is checked before the player-only
        // check, so a console without permission gets no-permission.
        if (!sender.hasPermission("prirarex.admin")) {
            Messages.send(sender, "no-permission");
            return;
        }
        // Items go into the sender's own inventory, so console cannot use this even with
        // permission.
        if (!(sender instanceof Player player)) {
            Messages.send(sender, "player-only");
            return;
        }

        CustomItems customItems = plugin.getCustomItems();
        if (customItems == null) {
            sender.sendMessage(Messages.parse("<red>Custom items not loaded.</red>"));
            return;
        }

        // With no second argument "all" is used and gives every sword plus the poster.
        String item = args.length >= 2 ? args[1].toLowerCase() : "all";

        switch (item) {
            case "verdict", "blade" -> giveItem(player, customItems.createHunterBlade(), "Hunter's Verdict");
            case "moonwake" -> giveItem(player, customItems.createMoonwakeSword(), "Moonwake");
            case "bloodwake" -> {
                // Bloodwake is given only when its manager is loaded, matching the feature state
                // shown by /bounty info.
                if (plugin.getBloodwakeManager() == null) {
                    sender.sendMessage(Messages.parse("<red>Bloodwake is not loaded.</red>"));
                    return;
                }
                giveItem(player, customItems.createBloodwakeSword(), "Bloodwake");
            }
            case "riftpiercer" -> giveItem(player, customItems.createRiftpiercerSword(), "Riftpiercer");
            case "poster" -> giveItem(player, customItems.createWantedPoster(), "Wanted Poster");
            case "trophy" -> {
                // /bounty items trophy <victim-name>
                if (args.length < 3) {
                    sender.sendMessage(Messages.parse("<red>Usage: /bounty items trophy <victim-name></red>"));
                    return;
                }
                // The victim name must be in the server's user cache; it does not have to be
                // online.
                String victimName = args[2];
                OfflinePlayer victim = Bukkit.getOfflinePlayerIfCached(victimName);
                if (victim == null) {
                    sender.sendMessage(Messages.parse("<red>Player '<victim>' not found in cache.</red>",
                            Placeholder.unparsed("victim", victimName)));
                    return;
                }
                // When the victim is offline the trophy is built from the requesting player
                // instead, but the label still uses the typed victim name.
                Player onlineVictim = Bukkit.getPlayer(victim.getUniqueId());
                // Uses the online victim if available, otherwise the requesting player
                giveItem(player, customItems.createHunterTrophy(
                        onlineVictim != null ? onlineVictim : player, player),
                        "Head of " + victimName);
            }
            // The trophy is left out of "all" because it needs a victim name; the second message
            // tells the sender how to get one.
            case "all" -> {
                giveItem(player, customItems.createHunterBlade(), "Hunter's Verdict");
                giveItem(player, customItems.createWantedPoster(), "Wanted Poster");
                giveItem(player, customItems.createMoonwakeSword(), "Moonwake");
                // Without the Bloodwake manager this skips only the Bloodwake sword and still
                // gives the others.
                if (plugin.getBloodwakeManager() != null) {
                    giveItem(player, customItems.createBloodwakeSword(), "Bloodwake");
                }
                giveItem(player, customItems.createRiftpiercerSword(), "Riftpiercer");
                sender.sendMessage(Messages.parse("<green>Given Hunter's Verdict + Wanted Poster + Moonwake + Bloodwake + Riftpiercer.</green>"));
                sender.sendMessage(Messages.parse("<gray>For a trophy: <white>/bounty items trophy <victim-name></white></gray>"));
            }
            default -> {
                sender.sendMessage(Messages.parse("<red>Unknown item: <type>. Valid: verdict, poster, moonwake, bloodwake, riftpiercer, trophy, all</red>",
                        Placeholder.unparsed("type", item)));
            }
        }
    }

    private void giveItem(Player player, ItemStack stack, String name) {
        // Adds one item and tells the player where it went; a non-empty leftover map from addItem
        // means it did not fit.
        var leftover = player.getInventory().addItem(stack);
        if (!leftover.isEmpty()) {
            // The original stack is dropped at the player's location, and the message names the
            // item so the player knows what to pick up.
            player.getWorld().dropItemNaturally(player.getLocation(), stack);
            player.sendMessage(Messages.parse("<yellow>" + name + " dropped at your feet (inventory full).</yellow>"));
        } else {
            player.sendMessage(Messages.parse("<green>Given: <gold>" + name + "</gold>.</green>"));
        }
    }

    // ─── /bounty reload ──────────────────────────────────────────

    private void handleReload(CommandSender sender) {
        // Reloads the plugin config and then the message set; the success message is sent after
        // the reload, so it uses the new text.
        if (!sender.hasPermission("prirarex.reload")) {
            Messages.send(sender, "no-permission");
            return;
        }

        try {
            // The config reload runs before Messages.reload, so the message reload sees the newly
            // loaded config.
            plugin.reloadConfig();
            Messages.reload(plugin);
            Messages.send(sender, "reload-success");
        } catch (Exception e) {
            // Any exception from either reload is logged with its stack trace and reported as
            // reload-failed instead of escaping to the command system.
            plugin.getLogger().severe("[PriraRex] Reload failed: " + e.getMessage());
            e.printStackTrace();
            Messages.send(sender, "reload-failed");
        }
    }

    // ─── /bounty stats ───────────────────────────────────────────

    private void handleStats(CommandSender sender) {
        // Gated by prirarex.reload, the same node that unlocks the admin part of the help text.
        if (!sender.hasPermission("prirarex.reload")) {
            Messages.send(sender, "no-permission");
            return;
        }

        // Builds a snapshot from the active bounties returned by the manager and computes each
        // figure from that one collection.
        BountyManager bm = plugin.getBountyManager();
        var active = bm.getAllActiveBounties();

        int activeCount = active.size();
        // Counts the elements in each bounty's getAllItems result, not the amounts inside them, so
        // one stack of 64 adds 1.
        int totalItems = active.stream().mapToInt(b -> b.getAllItems().size()).sum();
        // A poster with entries on several targets is counted once, because poster UUIDs are
        // deduplicated across all entries.
        int totalPosters = (int) active.stream()
                .flatMap(b -> b.getEntries().stream())
                .map(e -> e.getPosterUuid())
                .distinct()
                .count();
        // Tracker counts are summed per bounty, so a player tracking two targets counts twice.
        int totalTrackers = active.stream().mapToInt(b -> b.getTrackerCount()).sum();

        sender.sendMessage(Messages.parse("<gold><bold>===== PriraRex Stats =====</bold></gold>"));
        sender.sendMessage(Messages.parse("<yellow>Active bounties: <white>" + activeCount + "</white></yellow>"));
        sender.sendMessage(Messages.parse("<yellow>Total reward items in escrow: <white>" + totalItems + "</white></yellow>"));
        sender.sendMessage(Messages.parse("<yellow>Distinct posters: <white>" + totalPosters + "</white></yellow>"));
        sender.sendMessage(Messages.parse("<yellow>Active trackers: <white>" + totalTrackers + "</white></yellow>"));

        if (!active.isEmpty()) {
            sender.sendMessage(Messages.parse("<gold><bold>Top Bounties:</bold></gold>"));
            // The top three bounties are ordered by item count, largest first; the comparator
            // swaps a and b to get descending order, and fewer than three bounties prints them
            // all.
            active.stream()
                    .sorted((a, b) -> Integer.compare(b.getAllItems().size(), a.getAllItems().size()))
                    .limit(3)
                    .forEach(b -> sender.sendMessage(Messages.parse(
                            "<gray>• <yellow>" + b.getTargetName() + "</yellow> — " +
                            b.getAllItems().size() + " items, " + b.getTrackerCount() + " trackers</gray>")));
        }
    }

    // ─── Help ────────────────────────────────────────────────────

    private void sendHelp(CommandSender sender) {
        // Admin lines, including the op-only events, are shown to anyone with prirarex.reload.
        boolean admin = sender.hasPermission("prirarex.reload");

        // Player lines come from message keys loaded from the messages config, while the info,
        // swords and cooldowns lines are fixed text.
        sender.sendMessage(Messages.parse(Messages.getRaw("help-header")));
        sender.sendMessage(Messages.parse(Messages.getRaw("help-bounty")));
        sender.sendMessage(Messages.parse(Messages.getRaw("help-claim")));
        sender.sendMessage(Messages.parse(Messages.getRaw("help-cancel")));
        sender.sendMessage(Messages.parse(Messages.getRaw("help-list")));
        sender.sendMessage(Messages.parse(Messages.getRaw("help-compass")));
        sender.sendMessage(Messages.parse(Messages.getRaw("help-streak")));
        sender.sendMessage(Messages.parse("<yellow>/bounty info</yellow> <gray>- Show plugin version, features, and useful commands</gray>"));
        sender.sendMessage(Messages.parse("<yellow>/bounty swords</yellow> <gray>- List all 4 swords with abilities, cooldowns, and recipes</gray>"));
        sender.sendMessage(Messages.parse("<yellow>/bounty cooldowns</yellow> <gray>- Show all ability cooldowns (alias: /bounty cooldown)</gray>"));
        // The admin block sits before the footer so the footer always closes the list.
        if (admin) {
            sender.sendMessage(Messages.parse(Messages.getRaw("help-reload")));
            sender.sendMessage(Messages.parse("<yellow>/bounty stats</yellow> <gray>- Show plugin statistics (admin)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty multiplier [1.0-10.0]</yellow> <gray>- Get/set server-wide multiplier (admin)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty items [verdict|poster|moonwake|bloodwake|riftpiercer|trophy|all]</yellow> <gray>- Get custom items for testing (admin)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty cooldown [all|verdict|judgment|shard|veil|orbit|pulse|rift|swap|prison|reset] [seconds]</yellow> <gray>- Per-ability cooldown control (admin)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty cooldowns reset</yellow> <gray>- Reset ALL cooldowns to defaults (admin)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty fullmoon</yellow> <gray>- Trigger a full moon event (op only)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty bloodmoon</yellow> <gray>- Trigger a blood moon event (op only)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty setkills <player> <count> [verdict|lunar|both]</yellow> <gray>- Set kill count for sword unlocks (admin)</gray>"));
            sender.sendMessage(Messages.parse("<yellow>/bounty fx [player] [verdict|moonwake|bloodwake|riftpiercer|random] [name]</yellow> <gray>- Test unlock firework + chime FX (admin)</gray>"));
        }
        sender.sendMessage(Messages.parse(Messages.getRaw("help-footer")));
    }

    // ─── Helpers ─────────────────────────────────────────────────

    private boolean isWorldBlocked(Player player) {
        // Compares the player's current world name against the anti-abuse.blocked-worlds list,
        // ignoring case; an empty or missing list blocks no world.
        List<String> blocked = plugin.getConfig().getStringList("anti-abuse.blocked-worlds");
        String worldName = player.getWorld().getName();
        // anyMatch stops at the first match, and an empty list returns false.
        return blocked.stream().anyMatch(w -> w.equalsIgnoreCase(worldName));
    }

    /**
     * Turns seconds into a short text: under 60 as seconds, under an hour as whole minutes rounded
     * down, otherwise hours and minutes.
     */
    private String formatTime(long seconds) {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        // For 3725 seconds this gives 3725/3600 = 1 hour and (3725 % 3600)/60 = 2 minutes, so "1h
        // 2m"; leftover seconds are dropped.
        return (seconds / 3600) + "h " + ((seconds % 3600) / 60) + "m";
    }

    // ─── Tab Completion ──────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions depend on the argument position and, from the second on, on the lowercased
        // subcommand; every list is filtered by a case-insensitive prefix of what has been typed.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (String s : SUBCOMMANDS) {
                if (s.startsWith(partial)) completions.add(s);
            }
            // Also allow player names for /bounty <player>
            Bukkit.getOnlinePlayers().forEach(p -> {
                // Player names are added after the subcommands in their original case, because the
                // first argument can also be a target for the placement GUI.
                if (p.getName().toLowerCase().startsWith(partial)) completions.add(p.getName());
            });
            return completions;
        }
        // For the second argument each subcommand that takes one has its own source; subcommands
        // without one return an empty list.
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            String partial = args[1].toLowerCase();
            switch (sub) {
                // Both spellings share COOLDOWN_TARGETS, since onCommand sends both to the same
                // handler.
                case "cooldown", "cooldowns" -> {
                    List<String> targets = new ArrayList<>();
                    for (String t : COOLDOWN_TARGETS) {
                        if (t.startsWith(partial)) targets.add(t);
                    }
                    return targets;
                }
                case "items" -> {
                    List<String> items = new ArrayList<>();
                    for (String i : ITEM_TARGETS) {
                        if (i.startsWith(partial)) items.add(i);
                    }
                    return items;
                }
                case "setkills" -> {
                    // Suggest online player names
                    List<String> names = new ArrayList<>();
                    Bukkit.getOnlinePlayers().forEach(p -> {
                        if (p.getName().toLowerCase().startsWith(partial)) names.add(p.getName());
                    });
                    return names;
                }
                case "fx" -> {
                    // Suggest online player names
                    List<String> names = new ArrayList<>();
                    Bukkit.getOnlinePlayers().forEach(p -> {
                        if (p.getName().toLowerCase().startsWith(partial)) names.add(p.getName());
                    });
                    return names;
                }
                // Claim suggestions come from active bounty targets rather than online players,
                // because only names with a bounty can be claimed.
                case "claim" -> {
                    List<String> names = new ArrayList<>();
                    for (Bounty b : plugin.getBountyManager().getAllActiveBounties()) {
                        if (b.getTargetName().toLowerCase().startsWith(partial)) {
                            names.add(b.getTargetName());
                        }
                    }
                    return names;
                }
                case "cancel" -> {
                    // Only show bounty targets where the sender has an active bounty
                    if (!(sender instanceof Player player)) return List.of();
                    // Only bounties holding at least one entry from the sender are offered,
                    // matching the check handleCancel makes before refunding.
                    List<String> names = new ArrayList<>();
                    for (Bounty b : plugin.getBountyManager().getAllActiveBounties()) {
                        if (!b.getEntriesByPoster(player.getUniqueId()).isEmpty()) {
                            if (b.getTargetName().toLowerCase().startsWith(partial)) {
                                names.add(b.getTargetName());
                            }
                        }
                    }
                    return names;
                }
                default -> { return List.of(); }
            }
        }
        // Third-argument suggestions: cooldown values, trophy victim names, kill counts or fx
        // sword types, depending on the subcommand.
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            String partial = args[2].toLowerCase();
            if (sub.equals("cooldown") || sub.equals("cooldowns")) {
                // Suggest common values — skip if user wants "reset" form
                if (args.length == 3 && args[1].equalsIgnoreCase("reset")) {
                    // The reset form takes no further arguments, so nothing is suggested after it.
                    return List.of(); // no further suggestions for reset
                }
                List<String> values = new ArrayList<>();
                for (String v : new String[]{"0", "5", "10", "15", "20", "30", "60"}) {
                    if (v.startsWith(partial)) values.add(v);
                }
                return values;
            }
            // Only the trophy item takes a third argument, so other item names get no suggestions
            // here.
            if (sub.equals("items") && args[1].equalsIgnoreCase("trophy")) {
                // Suggest player names for /bounty items trophy <player>
                List<String> names = new ArrayList<>();
                Bukkit.getOnlinePlayers().forEach(p -> {
                    if (p.getName().toLowerCase().startsWith(partial)) names.add(p.getName());
                });
                return names;
            }
            // Suggested counts are plain starting points; handleSetKills accepts any integer of 0
            // or more.
            if (sub.equals("setkills")) {
                // Suggest common kill counts
                List<String> values = new ArrayList<>();
                for (String v : new String[]{"0", "1", "2", "3", "5", "10"}) {
                    if (v.startsWith(partial)) values.add(v);
                }
                return values;
            }
            // The fx type suggestions come from FX_SWORD_TYPES, so the shorter aliases are
            // accepted but never suggested.
            if (sub.equals("fx")) {
                // Suggest sword types: verdict, moonwake, bloodwake, riftpiercer, random
                List<String> types = new ArrayList<>();
                for (String t : FX_SWORD_TYPES) {
                    if (t.startsWith(partial)) types.add(t);
                }
                return types;
            }
        }
        // Only setkills takes a fourth argument with fixed choices; fx accepts free text there, so
        // nothing is suggested for it.
        if (args.length == 4) {
            String sub = args[0].toLowerCase();
            String partial = args[3].toLowerCase();
            if (sub.equals("setkills")) {
                // Suggest sword types
                List<String> types = new ArrayList<>();
                for (String t : new String[]{"both", "verdict", "lunar"}) {
                    if (t.startsWith(partial)) types.add(t);
                }
                return types;
            }
        }
        // Positions beyond those handled above, and unmatched subcommands, get an empty immutable
        // list, which shows no suggestions.
        return List.of();
    }
}

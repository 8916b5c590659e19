/*
 * Drives the admin and informational /bounty subcommands end to end through the test base's
 * scripted server. Each test starts the plugin, feeds it lines such as joins, ops, permissions and
 * commands, and then checks the returned chat, broadcast and fx output. It also checks plugin
 * state and the config.yml the plugin wrote to disk. The bracketed prefix on each output line
 * names who saw it, for example "[Alice]" or "[console]". The first group of tests covers each
 * subcommand's normal job; the second covers refusals, bad input and clamping.
 */
package com.prirarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.prirarex.manager.BloodwakeManager;

class AdminCommandsTest extends PluginTestBase {

    /**
     * Expected refusal text after a receiver prefix: the plugin prefix followed by the
     * no-permission message, which the reload test rewrites on disk in its own run.
     */
    private static final String NO_PERMISSION = "[PriraRex] You don't have permission.";

    /**
     * Loads config.yml from the test's plugin folder on each call, so assertions see what the
     * plugin saved rather than its in-memory values; a key that is absent yields the default the
     * caller passes, such as -1.
     */
    private YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/PriraRex/config.yml"));
    }

    /**
     * Counts output lines that begin with the prefix; used to prove a command printed exactly one
     * line, or to count the top-bounty bullets.
     */
    private static long lines(String output, String prefix) {
        return output.lines().filter(l -> l.startsWith(prefix)).count();
    }

    // ── The jobs ───────────────────────────────────────────────────────────

    @Test
    void helpShowsAdminLinesOnlyToOpsAndHoldersOfTheReloadPermission() {
        start();
        // Alice is a plain player, Bob is opped, and Carol holds only prirarex.reload; either
        // grant alone must be enough to reveal the admin help lines.
        run("join Alice", "join Bob", "join Carol", "op Bob", "perm Carol prirarex.reload");

        String plain = run("as Alice bounty");
        assertHas(plain, "[Alice] ===== PriraRex Help =====", "[Alice] /bounty claim <player> - Start tracking",
                "[Alice] /bounty streak - Show your hunter stats", "[Alice] ========================");
        assertLacks(plain, "/bounty reload", "/bounty stats", "/bounty multiplier", "/bounty setkills");

        assertHas(run("as Bob bounty help"), "[Bob] /bounty reload - Reload config and messages (admin)",
                "[Bob] /bounty multiplier [1.0-10.0]", "[Bob] /bounty setkills <player> <count>");
        assertHas(run("as Carol bounty help"), "[Carol] /bounty reload - Reload config and messages (admin)",
                "[Carol] /bounty stats - Show plugin statistics (admin)");
    }

    @Test
    void streakShowsStatsAndNextBonusAfterOneClaim() {
        start();
        run("join Alice", "join Bob", "join Carol");
        placeBounty("Alice", "Bob", 5);
        // Carol claims and then kills the target; the two ticks let scheduled work run before the
        // streak is read.
        run("as Carol bounty claim Bob", "kill Carol Bob", "tick 2");

        String streak = run("as Carol bounty streak");
        assertHas(streak, "[Carol] Current streak: 1x", "[Carol] Best streak: 1x", "[Carol] Total claims: 1",
                "[Carol] Next claim bonus: +20% items");
        // Items earned counts reward stacks, as the audit log and /bounty stats do: 5 diamonds and a bonus one.
        assertHas(streak, "[Carol] Total items earned: 2");
    }

    @Test
    void multiplierShowsSetsSavesAndBroadcastsAndRefusesText() {
        start();
        // With no stored value the multiplier starts at 1.0 and is shown to two decimals.
        assertHas(run("bounty multiplier"), "[console] Server Bounty Multiplier: x1.00");

        // 2.5 is reported as +150% because the bonus shown is (multiplier − 1) × 100; the value is
        // both held in memory and saved under state.bounty-multiplier.
        assertHas(run("bounty multiplier 2.5"), "[console] Bounty multiplier set to x2.50 (+150% bonus).",
                "[broadcast] ✨ SERVER EVENT! Bounty rewards are now multiplied by x2.50!");
        assertEquals(2.5, plugin.getBountyMultiplier(), 1e-9);
        assertEquals(2.5, savedConfig().getDouble("state.bounty-multiplier", -1), 1e-9);

        // Text that is not a number is refused without a broadcast, and the earlier 2.5 stays in
        // place.
        String refused = run("bounty multiplier lots");
        assertHas(refused, "[console] Invalid value. Must be a number between 1.0 and 10.0.");
        assertLacks(refused, "[broadcast]");
        assertEquals(2.5, plugin.getBountyMultiplier(), 1e-9);
    }

    @Test
    void itemsGivesTaggedItemsAndDropsThemWhenTheInventoryIsFull() {
        start();
        // Alice is opped so the items subcommand passes its permission check.
        run("join Alice", "join Bob", "op Alice");
        assertHas(run("as Alice bounty items all"), "[Alice] Given: Hunter's Verdict.", "[Alice] Given: Riftpiercer.");
        // The trophy item needs a victim name; without one only the usage line is printed.
        assertHas(run("as Alice bounty items trophy"), "[Alice] Usage: /bounty items trophy <victim-name>");
        assertHas(run("as Alice bounty items trophy Bob"), "[Alice] Given: Head of Bob.");

        // Each item is identified by its persistent-data key in the prirarex namespace, and the
        // trophy is a player head owned by Bob.
        assertHas(run("inv Alice"), "keys=[prirarex:hunter_blade]", "PAPER x1 \"Wanted Poster\" keys=[prirarex:wanted_poster]",
                "keys=[prirarex:moonwake_sword]", "keys=[prirarex:bloodwake_sword]", "keys=[prirarex:riftpiercer_sword]",
                "PLAYER_HEAD x1 \"Head of Bob\" owner=Bob");

        // Fills the 30 slots left; a sword does not stack, so the next one has no room.
        run("give Alice diamond 1920");
        // 1920 diamonds are 30 full stacks of 64, so no slot is free; the sword is dropped in the
        // world rather than lost, and exactly one dropped entity is recorded.
        String full = run("as Alice bounty items verdict");
        assertHas(full, "[Alice] Hunter's Verdict dropped at your feet (inventory full).",
                "[world] dropped NETHERITE_SWORD x1");
        assertEquals(1, player("Alice").getWorld().getDroppedItems().size());
    }

    @Test
    void cooldownShowsSetsOneOrAllInMillisecondsAndResetRestoresConfiguredDefaults() {
        // The configured default for the shard is overridden to 8000 ms, while the live feature
        // value stays at 6000 ms (6s), so showing a value and resetting it give different results.
        start("defaults.cooldowns.moon-shard-cooldown-ms", 8000);
        assertHas(run("bounty cooldown"), "[console] ===== Sword Cooldowns =====", "Riftpiercer (Rift Prison):         45s");
        assertHas(run("bounty cooldown shard"), "[console] Moonwake (Moon Shard) cooldown: 6s");

        // The command takes seconds and saves milliseconds: 3 becomes 3000.
        assertHas(run("bounty cooldown shard 3"), "[console] Moonwake (Moon Shard) cooldown set to 3 seconds.");
        assertEquals(3000, savedConfig().getLong("features.moon-shard-cooldown-ms", -1));

        // "cooldowns" is accepted like "cooldown", and "all" sets every target; two of the saved
        // keys are checked at 7000.
        assertHas(run("bounty cooldowns all 7"), "[console] All sword cooldowns set to 7 seconds.");
        assertEquals(7000, savedConfig().getLong("features.rift-prison-cooldown-ms", -1));
        assertEquals(7000, savedConfig().getLong("features.hunter-blade-cooldown-ms", -1));

        // Reset copies the configured defaults back into features: the shard returns to the
        // overridden 8000 ms and rift prison to 45000 ms, and the console sender's name is logged.
        assertHas(run("bounty cooldowns reset"), "[console] ===== All Cooldowns Reset to Defaults =====",
                "Moonwake (Moon Shard):             8s");
        assertEquals(8000, savedConfig().getLong("features.moon-shard-cooldown-ms", -1));
        assertEquals(45000, savedConfig().getLong("features.rift-prison-cooldown-ms", -1));
        assertHas(server.transcript(), "[INFO] [PriraRex] [PriraRex] All cooldowns reset to defaults by CONSOLE");
    }

    @Test
    void infoAndSwordsReportVersionSettingsCooldownsAndRecipes() {
        // The compass feature is switched off so that info shows an OFF line beside Bloodwake's
        // ON.
        start("features.hunter-compass-enabled", false);
        // Both changes must show up in the reports: x2.00 in info and Moon Veil's 15s cooldown in
        // swords.
        run("bounty multiplier 2", "bounty cooldown veil 15");

        assertHas(run("bounty info"), "[console] Version: 0.30", "[console] Storage: sqlite",
                "[console] Server Multiplier: x2.00", "[console]   Hunter Compass: OFF", "[console]   Bloodwake: ON");

        assertHas(run("bounty swords"), "Moon Veil (35% dmg reduction shield, 3s) - 15s",
                "Sonic Boom (pierces, 2.5 hearts, bypasses armor) - 30s",
                "Recipe: Netherite Ingot + Diamond + Netherite Sword + Blaze Rod",
                "Recipe: Nether Star + Netherite Sword + End Crystal + Crying Obsidian",
                "Not craftable - only via Moonwake evolution");
    }

    @Test
    void setKillsSetsTheChosenCountersAndUnlocks() {
        start();
        run("join Alice");
        BloodwakeManager bloodwake = plugin.getBloodwakeManager();

        // A "verdict" count sets only the verdict counter and force-unlocks its abilities; the
        // lunar counter stays 0.
        assertHas(run("bounty setkills Alice 5 verdict"),
                "[console] Set Alice's Hunter's Verdict kill count to 5 (abilities force-unlocked).",
                "[Alice] Your sword abilities have been updated by an admin.");
        assertEquals(5, bloodwake.getVerdictKills(player("Alice")));
        assertEquals(0, bloodwake.getPlayerKills(player("Alice")));
        assertTrue(bloodwake.isVerdictAbility2Unlocked(player("Alice")));

        // "lunar" sets the Moonwake/Bloodwake counter to 3 and leaves the verdict count at 5.
        assertHas(run("bounty setkills Alice 3 lunar"), "lunar sword (Moonwake/Bloodwake) kill count to 3");
        assertEquals(3, bloodwake.getPlayerKills(player("Alice")));
        assertEquals(5, bloodwake.getVerdictKills(player("Alice")));
        assertTrue(bloodwake.isMoonwakeAbility1Unlocked(player("Alice")));

        // With no sword type given, both counters are set to the same value.
        assertHas(run("bounty setkills Alice 1"), "kill count to 1 for ALL swords");
        assertEquals(1, bloodwake.getVerdictKills(player("Alice")));
        assertEquals(1, bloodwake.getPlayerKills(player("Alice")));
    }

    @Test
    void fxPlaysFireworkParticlesSoundsAndNamesTheAbility() {
        start();
        // A bare fx line before the command flushes earlier effects, so the next listing holds
        // only what the command played.
        run("join Alice", "fx");

        String out = run("bounty fx Alice verdict Sonic Boom");
        assertHas(out, "[Alice] Your sword glows stronger... Sonic Boom resonates within it.",
                "[console] Triggered unlock FX on Alice: verdict / Sonic Boom");
        String now = run("fx");
        assertHas(now, "[fx] particle DUST 20", "[fx] particle END_ROD 16",
                "[fx] sound UI_TOAST_CHALLENGE_COMPLETE 1", "[fx] sound BLOCK_BEACON_POWER_SELECT 1");
        assertLacks(now, "firework");

        // The firework comes a tick after the particles and sounds, so it appears only after tick
        // 1.
        run("tick 1");
        assertHas(run("fx"), "[fx] firework 1");
    }

    @Test
    void reloadRereadsMessagesAndConfigFromDisk() throws IOException {
        start();
        run("join Alice");
        Path folder = dir.resolve("plugins/PriraRex");
        Path messages = folder.resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace(
                "no-permission: '<red>You don''t have permission.</red>'", "no-permission: '<red>Hands off.</red>'"));
        YamlConfiguration config = savedConfig();
        config.set("features.moon-shard-cooldown-ms", 4000);
        config.save(folder.resolve("config.yml").toFile());

        assertHas(run("bounty reload"), "[console] [PriraRex] Config and messages reloaded.");
        // Alice is not opped, so her reload attempt shows the rewritten refusal, proving
        // messages.yml was reread.
        assertHas(run("as Alice bounty reload"), "[Alice] [PriraRex] Hands off.");
        assertHas(run("bounty cooldown shard"), "[console] Moonwake (Moon Shard) cooldown: 4s");
    }

    @Test
    void statsCountsBountiesItemsPostersTrackersAndListsTopThree() {
        // A zero place cooldown lets Alice post four bounties in a row.
        start("bounty.place-cooldown-seconds", 0);
        run("join Alice", "join Bob", "join Carol", "join Dave", "join Eve", "join Frank");
        assertHas(run("bounty stats"), "[console] Active bounties: 0");

        // Items count stacks, not diamonds: each placement here adds one stack, so Alice's four
        // and Frank's one make 5 in escrow, and Bob's entry shows 2.
        for (String target : new String[] {"Bob", "Carol", "Dave", "Eve"}) placeBounty("Alice", target, 2);
        placeBounty("Frank", "Bob", 3);
        // One hunter tracking two targets counts as two trackers.
        run("as Carol bounty claim Bob", "as Carol bounty claim Dave");

        String stats = run("bounty stats");
        assertHas(stats, "[console] Active bounties: 4", "[console] Total reward items in escrow: 5",
                "[console] Distinct posters: 2", "[console] Active trackers: 2", "[console] Top Bounties:",
                "[console] • Bob — 2 items, 1 trackers");
        // Four bounties are active, but only the top three are listed.
        assertEquals(3, lines(stats, "[console] • "));
    }

    @Test
    void tabCompletesSubcommandsNamesTargetsAndValues() {
        start();
        run("join Alice", "join Bob", "join Carol");
        placeBounty("Alice", "Bob", 2);

        assertHas(run("tab Carol bounty mu"), "[tab] multiplier");
        // Completion filters by the typed prefix; "c" matches both subcommands and online names,
        // so Carol is offered too.
        assertHas(run("tab Carol bounty c"), "[tab] claim, cancel, compass, cooldown, cooldowns, Carol");
        assertHas(run("tab Carol bounty claim "), "[tab] Bob");
        assertHas(run("tab Alice bounty cancel "), "[tab] Bob");
        // Carol posted no bounty, so cancel offers her nothing.
        assertEquals("[tab] ", run("tab Carol bounty cancel "));
        assertHas(run("tab Carol bounty cooldown s"), "[tab] shard, swap");
        // Numeric suggestions are filtered as well: "1" keeps 10 and 15.
        assertHas(run("tab Carol bounty cooldown shard 1"), "[tab] 10, 15");
        // reset takes no further argument, so nothing is suggested.
        assertEquals("[tab] ", run("tab Carol bounty cooldowns reset "));
        assertHas(run("tab Carol bounty items trophy B"), "[tab] Bob");
        assertHas(run("tab Carol bounty setkills A"), "[tab] Alice");
        assertHas(run("tab Carol bounty setkills Alice 1 "), "[tab] both, verdict, lunar");
        assertHas(run("tab Carol bounty fx Alice r"), "[tab] riftpiercer, random");
    }

    // ── Rules and branches ─────────────────────────────────────────────────

    @Test
    void nonOpPlayerIsRefusedEveryAdminSubcommandAndNothingChanges() {
        start();
        run("join Alice");
        // Each admin line must print only the refusal; the multiplier, the saved shard cooldown,
        // the kill count and Alice's empty inventory then show that none of them acted.
        for (String line : new String[] {"bounty multiplier 5", "bounty items all",
                "bounty cooldown shard 1", "bounty cooldowns reset", "bounty setkills Alice 5", "bounty fx Alice",
                "bounty reload", "bounty stats", "bounty fullmoon", "bounty bloodmoon"}) {
            String out = run("as Alice " + line);
            assertHas(out, "[Alice] " + NO_PERMISSION);
            assertEquals(1, lines(out, "[Alice]"), () -> line + " printed more than the refusal:\n" + out);
        }
        assertEquals(1.0, plugin.getBountyMultiplier(), 1e-9);
        assertEquals(6000, savedConfig().getLong("features.moon-shard-cooldown-ms", -1));
        assertEquals(0, plugin.getBloodwakeManager().getVerdictKills(player("Alice")));
        assertTrue(Arrays.stream(player("Alice").getInventory().getContents()).allMatch(Objects::isNull));
    }

    @Test
    void consoleIsRefusedPlayerOnlySubcommands() {
        start();
        // streak and items need a player sender, while fx tells the console to pass a player name.
        assertHas(run("bounty streak"), "[console] [PriraRex] Only players can use this command.");
        assertHas(run("bounty items poster"), "[console] [PriraRex] Only players can use this command.");
        assertHas(run("bounty fx"), "[console] Console must specify a player: /bounty fx <player>");
    }

    @Test
    void cooldownSetRefusesNegativeTextAndUnknownTargets() {
        start();
        // A negative number, text and an unknown target each get their own message, even when no
        // seconds are given, and the saved 6000 ms value is untouched.
        assertHas(run("bounty cooldown shard -1"), "[console] Cooldown must be 0 or higher.");
        assertHas(run("bounty cooldown shard soon"), "[console] Invalid number. Usage: /bounty cooldown <target> <seconds>");
        assertHas(run("bounty cooldown axe 5"), "[console] Unknown cooldown target: axe");
        assertHas(run("bounty cooldown axe"), "[console] Unknown cooldown target: axe");
        assertEquals(6000, savedConfig().getLong("features.moon-shard-cooldown-ms", -1));
    }

    @Test
    void setKillsAndFxRefuseOfflinePlayersBadNumbersAndUnknownSwords() {
        start();
        // Bob joins and then quits, so he is known to the server but offline.
        run("join Alice", "join Bob", "quit Bob");
        assertHas(run("bounty setkills Alice"), "[console] Usage: /bounty setkills <player> <count> [verdict|lunar|both]");
        assertHas(run("bounty setkills Bob 3"), "[console] Player 'Bob' is not online.");
        assertHas(run("bounty setkills Alice three"), "[console] Invalid number: three");
        assertHas(run("bounty setkills Alice -1"), "[console] Kill count must be 0 or higher.");
        // An unknown sword type is refused before Alice is told anything, and both counters stay
        // 0.
        String unknown = run("bounty setkills Alice 5 axe");
        assertHas(unknown, "[console] Unknown sword type: axe.");
        assertLacks(unknown, "[Alice]");
        assertEquals(0, plugin.getBloodwakeManager().getVerdictKills(player("Alice")));
        assertEquals(0, plugin.getBloodwakeManager().getPlayerKills(player("Alice")));

        assertHas(run("bounty fx Bob verdict"), "[console] Player 'Bob' is not online.");
        // The fx listing reads "none", showing that the bad fx call played nothing.
        String badFx = run("bounty fx Alice axe", "fx");
        assertHas(badFx, "[console] Unknown sword type: axe. Valid:", "[fx] none");
    }

    @Test
    void setKillsAndFxAreRefusedWhenBloodwakeIsDisabled() {
        // With Bloodwake disabled, setkills, fx and the bloodwake item each report that it is not
        // loaded.
        start("features.bloodwake-enabled", false);
        run("join Alice", "op Alice");
        assertHas(run("bounty setkills Alice 3 verdict"), "[console] Bloodwake is not loaded.");
        assertHas(run("bounty fx Alice verdict"), "[console] Bloodwake is not loaded.");
        assertHas(run("as Alice bounty items bloodwake"), "[Alice] Bloodwake is not loaded.");
        assertHas(run("bounty info"), "[console]   Bloodwake: OFF");
    }

    @Test
    void multiplierIsClampedAtBothEnds() {
        start();
        // 0.5 is raised to 1.0 and 25 is cut to 10.0, and the clamped value is what gets saved.
        assertHas(run("bounty multiplier 0.5"), "[console] Bounty multiplier set to x1.00 (+0% bonus).");
        assertHas(run("bounty multiplier 25"), "[console] Bounty multiplier set to x10.00 (+900% bonus).");
        assertEquals(10.0, savedConfig().getDouble("state.bounty-multiplier", -1), 1e-9);
    }
}

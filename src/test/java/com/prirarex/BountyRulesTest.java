/*
 * Drives the bounty commands, GUIs and claim flow end to end through console lines, then checks
 * the printed transcript, inventory counts and database rows. Each test starts a server with
 * chosen config.yml overrides and joins players by name. Bounties are usually placed by
 * shift-clicking diamonds from raw slot 54 upward, which is the player's own inventory under the
 * 54-slot GUI, and then clicking confirm at slot 49. A restart keeps the run folder, so config and
 * the SQLite database carry over, but players have to join again.
 */
package com.prirarex;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.NETHER_STAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths the bounty jobs rest on. */
class BountyRulesTest extends PluginTestBase {

    /**
     * Tests call this only while a GUI is open; once it closes, getOpenInventory is expected to be
     * null.
     */
    private Inventory gui(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    @Test
    void placementIsRefusedForBadNamesSelfUnknownTargetsTheLimitAndBlockedWorlds() {
        // With no cooldown and a limit of 1, the second placement fails on the limit and not on a
        // cooldown.
        start("anti-abuse.blocked-worlds", List.of("arena"), "bounty.max-per-poster", 1,
                "bounty.place-cooldown-seconds", 0);
        run("join Alice", "join Bob", "join Carol");
        // An invalid name gets the same not-found reply as a name that matches no player.
        assertHas(run("as Alice bounty a!b"), "Player a!b not found.");
        // Lower-case alice is still refused as self, so letter case does not matter to the self
        // check.
        assertHas(run("as Alice bounty alice"), "You can't target yourself.");
        assertHas(run("as Alice bounty Nobody"), "Player Nobody not found.");
        placeBounty("Alice", "Bob", 1);
        // Alice's one active bounty, on Bob, already fills the limit of 1.
        assertHas(run("as Alice bounty Carol"), "maximum of 1 active bounties");
        assertHas(run("tp Carol 0 64 0 arena", "as Carol bounty Bob"), "Bounties are disabled in this world.");
        // The world refusal opens no create GUI.
        assertNull(player("Carol").getOpenInventory());
    }

    @Test
    void placementCooldownIsShownInSecondsMinutesOrHoursAndMinutes() {
        start("bounty.place-cooldown-seconds", 45);
        run("join Alice", "join Bob");
        placeBounty("Alice", "Bob", 1);
        // Depending on the time that has passed, the remaining wait reads 44s or 45s; (?s) lets
        // the dot span lines.
        assertTrue(run("as Alice bounty Bob").matches("(?s).*wait 4[45]s before.*"));

        restart("bounty.place-cooldown-seconds", 150);
        run("join Alice", "join Bob");
        placeBounty("Alice", "Bob", 1);
        // 150 seconds is 2m 30s and shows as 2m, so leftover seconds are dropped.
        assertHas(run("as Alice bounty Bob"), "wait 2m before");

        restart("bounty.place-cooldown-seconds", 3750);
        run("join Alice", "join Bob");
        placeBounty("Alice", "Bob", 1);
        // 3750 seconds is 1h 2m 30s and shows as 1h 2m.
        assertHas(run("as Alice bounty Bob"), "wait 1h 2m before");
    }

    @Test
    void createGuiTakesItemsOnlyInSlots9To44() {
        start();
        run("join Alice", "join Bob", "give Alice diamond 20", "as Alice bounty Bob", "click Alice 54 shift");
        // The new 60 diamonds merge with the first 20, so 80 split into a full 64 in slot 9 and 16
        // in slot 10.
        run("give Alice diamond 60", "click Alice 54 shift");
        assertEquals(64, gui("Alice").getItem(9).getAmount());
        assertEquals(16, gui("Alice").getItem(10).getAmount());

        // Slot 0 is in the top row, outside 9 to 44, so the click is cancelled.
        assertHas(run("click Alice 0"), "raw 0 PICKUP_ALL cancelled");
        // Slot 10's 16 diamonds are picked up and dragged over slots 11 and 12; the drag is
        // allowed because both slots are in range.
        assertHas(run("click Alice 10", "drag Alice 11 12"), "drag] raw [11, 12]");
        assertEquals(8, gui("Alice").getItem(12).getAmount());
        assertHas(run("click Alice 49"), "Bounty placed on Bob!");
        // All 80 diamonds (64 + 8 + 8) went into the bounty.
        assertEquals(0, count("Alice", DIAMOND));
    }

    @Test
    void confirmRefusesAnEmptyOrTooSmallBounty() {
        start("bounty.min-value-diamonds", 5);
        run("join Alice", "join Bob", "as Alice bounty Bob");
        // An empty GUI gets its own refusal, separate from the minimum-value message.
        assertHas(run("click Alice 49"), "You must add at least one item to place a bounty.");
        run("close Alice");
        assertHas(placeBounty("Alice", "Bob", 3), "A bounty needs at least 5 item(s).");
        // After the refusal the GUI stays open with the three diamonds in slot 9, so the poster
        // can add more.
        assertEquals(3, gui("Alice").getItem(9).getAmount());
    }

    @Test
    void closingTheCreateGuiAnyWayReturnsTheItemsOrKeepsThemForAnOfflinePoster() {
        start();
        run("join Alice", "join Bob", "give Alice diamond 4");
        // Slot 45 cancels the bounty and hands the items back.
        assertHas(run("as Alice bounty Bob", "click Alice 54 shift", "click Alice 45"), "Bounty cancelled. Items returned.");
        assertLacks(run("as Alice bounty Bob", "click Alice 54 shift", "click Alice 53"), "Items returned.");
        assertHas(run("as Alice bounty Bob", "click Alice 54 shift", "close Alice"), "Bounty creation cancelled. Items returned.");
        // However each attempt ended, all four diamonds are back with Alice.
        assertEquals(4, count("Alice", DIAMOND));

        // A poster who quits cannot be handed the items, so they are saved as a pending return and
        // audited.
        assertHas(run("as Alice bounty Bob", "click Alice 54 shift", "quit Alice"), "[AUDIT] PENDING_RETURN_SAVED | player=");
        assertEquals(1, ((Number) query("SELECT COUNT(*) FROM pending_returns")).intValue());
        // Four diamonds in one stack are reported as 1 item(s), so the message counts stacks.
        assertHas(run("join Alice", "tick 2"), "You received 1 item(s)");
        assertEquals(4, count("Alice", DIAMOND));
        // Delivery deletes the saved row, so a later join finds nothing left to return.
        assertEquals(0, ((Number) query("SELECT COUNT(*) FROM pending_returns")).intValue());
    }

    @Test
    void bountyListPagesBy36WithPrevAndNext() {
        // A high limit and no cooldown let one poster place 37 bounties in a row.
        start("bounty.max-per-poster", 100, "bounty.place-cooldown-seconds", 0);
        run("join Alice");
        for (int i = 1; i <= 37; i++) {
            run("join Target" + i);
            placeBounty("Alice", "Target" + i, 1);
        }
        run("as Alice bounties");
        // A page lists 36 targets in slots 9 to 44, so the 37th goes to a second page. Slot 53
        // holds the next arrow, and slot 45 is a plain pane because there is no earlier page.
        assertEquals(Material.PLAYER_HEAD, gui("Alice").getItem(44).getType());
        assertEquals(Material.ARROW, gui("Alice").getItem(53).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui("Alice").getItem(45).getType());

        run("click Alice 53");
        assertEquals(Material.PLAYER_HEAD, gui("Alice").getItem(9).getType());
        // Page two has only the 37th target. Slot 10 holds a filler, and the arrow and the pane
        // swap sides.
        assertEquals("(empty)", server.plain(gui("Alice").getItem(10).getItemMeta().displayName()));
        assertEquals(Material.ARROW, gui("Alice").getItem(45).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui("Alice").getItem(53).getType());

        run("click Alice 45");
        assertEquals(Material.PLAYER_HEAD, gui("Alice").getItem(44).getType());
        run("click Alice 49");
        assertNull(player("Alice").getOpenInventory());
    }

    @Test
    void cancelRefundsEachStackRoundedDownKeepsOtherPostersAndDropsOverflow() {
        start();
        run("join Alice", "join Bob", "join Carol", "give Alice nether_star 1", "give Alice diamond 10");
        // The star was given first, so it sits at raw 54 and the diamonds at raw 55; both go into
        // one bounty.
        run("as Alice bounty Bob", "click Alice 54 shift", "click Alice 55 shift", "click Alice 49");
        placeBounty("Carol", "Bob", 5);
        // 2304 paper is 36 stacks of 64, which fills every storage slot, so no refund can fit.
        run("give Alice paper 2304");
        String out = run("as Alice bounty cancel Bob");
        // The 10 diamonds come back as 9 and the single star as none, so each stack is cut by the
        // fee and rounded down on its own. The diamonds that do not fit are dropped in the world.
        assertHas(out, "[world] dropped DIAMOND x9", "Your inventory is full.");
        assertLacks(out, "NETHER_STAR");
        assertEquals(0, count("Alice", NETHER_STAR));
        // Only Alice's bounty is gone; Carol's stays active.
        assertHas(run("bounty stats"), "Active bounties: 1", "Distinct posters: 1");
        assertHas(run("as Alice bounty cancel Bob"), "You have no active bounty on Bob to cancel.");
    }

    @Test
    void killsAreNotClaimedWithoutTrackingInCreativeInBlockedWorldsOrBelowMinimumPlaytime() {
        start("anti-abuse.blocked-worlds", List.of("arena"));
        run("join Alice", "join Bob", "join Carol", "join Dave");
        placeBounty("Alice", "Bob", 10);
        // Killing a target without tracking claims nothing.
        assertHas(run("kill Dave Bob"), "You killed Bob but you weren't tracking them.");
        run("as Carol bounty claim Bob", "tick 20");
        assertHas(run("gamemode Carol creative", "kill Carol Bob"), "cannot be claimed in Creative or Spectator mode");
        // Back in survival but inside arena, the claim is stopped by the world check.
        assertHas(run("gamemode Carol survival", "tick 20", "tp Carol 0 64 0 arena", "kill Carol Bob"),
                "[AUDIT] ANTI_ABUSE_BLOCK | check=WORLD");

        restart("anti-abuse.killer-min-playtime-seconds", 3600);
        run("join Bob", "join Carol", "tick 1");
        // After one tick of playtime, the shortfall from 3600 seconds shows as 60 minutes.
        assertHas(run("kill Carol Bob"), "You need 60 more minutes of playtime to claim bounties.");
        assertHas(run("bounty stats"), "Active bounties: 1");
        // A refused claim pays nothing and leaves the bounty active.
        assertEquals(0, count("Carol", DIAMOND));
    }

    @Test
    void streakAndServerBonusesAddToTheBaseReward() {
        start("bounty.place-cooldown-seconds", 0);
        run("join Alice", "join Bob", "join Carol", "bounty multiplier 2");
        placeBounty("Alice", "Bob", 10);
        run("as Carol bounty claim Bob", "kill Carol Bob", "tick 20");
        // 10 base, 1 for the first claim's +10% streak, 10 for the x2 server multiplier.
        assertEquals(21, count("Carol", DIAMOND));

        placeBounty("Alice", "Bob", 10);
        String out = run("as Carol bounty claim Bob", "kill Carol Bob");
        assertHas(out, "STREAK x2! Bonus items: +12", "Multiplier: x2.00 (+100% bonus items)");
        // The second claim pays 22. That is 10 base plus the +12 bonus: 10 from the x2 multiplier
        // and 2 from a 20% streak.
        assertEquals(21 + 22, count("Carol", DIAMOND));
    }

    @Test
    void trackingIsRefusedWithoutAValidTargetWithBountyOrEnoughPlaytime() {
        // The bypass permission lets Carol track despite her short playtime.
        start("anti-abuse.killer-min-playtime-seconds", 1800);
        run("join Alice", "join Bob", "join Carol", "perm Carol prirarex.bypass.playtime");
        // Bob has no bounty yet, so the playtime refusal comes before any target check.
        assertHas(run("as Alice bounty claim Bob"), "at least 30 minutes of playtime");
        placeBounty("Alice", "Bob", 1);
        assertHas(run("as Carol bounty claim"), "You are not tracking <player>.");
        assertHas(run("as Carol bounty claim x"), "Player x not found.");
        assertHas(run("as Carol bounty claim Alice"), "Alice has no active bounty.");
        // Bob gets the bypass first, so the playtime rule does not hide the self-target refusal.
        assertHas(run("perm Bob prirarex.bypass.playtime", "as Bob bounty claim Bob"), "You can't target yourself.");
        run("as Carol bounty claim Bob");
        assertHas(run("as Carol bounty claim Bob"), "You are already tracking Bob.");
    }

    @Test
    void configValidationWarnsAndFallsBackToSafeValues() {
        // The fee is shown times 100, so 1.5 appears as 150, and 0.1 is used instead.
        String out = start("bounty.cancel-fee", 1.5, "display.show-poster", "yes", "rewards.claim-sound", "NOPE",
                "anti-abuse.blocked-worlds", List.of("nowhere"));
        assertHas(out, "bounty.cancel-fee = 150 is out of range [0, 100]. Defaulting to 0.1.",
                "display.show-poster must be true or false (got: yes)", "'NOPE' is not a valid Sound",
                "world 'nowhere' does not exist", "Config validation: 4 warning(s) found.");
        run("join Alice", "join Bob");
        // Despite the four warnings, the plugin keeps working.
        assertHas(placeBounty("Alice", "Bob", 10), "[broadcast] BOUNTY! A bounty has been placed on Bob.");
        run("as Alice bounty cancel Bob");
        // With the fallback fee of 0.1, cancelling 10 diamonds returns 9.
        assertEquals(9, count("Alice", DIAMOND));
    }

    @Test
    void customItemsInABountySurviveTheDatabaseAsTheSameItem() {
        start();
        // Alice's verdict item lands in raw slot 54 and goes into the bounty.
        run("join Alice", "join Bob", "join Carol", "op Alice", "as Alice bounty items verdict",
                "as Alice bounty Bob", "click Alice 54 shift", "click Alice 49");
        // Alice stays offline, and the bounty and its item are read back from the database.
        restart();
        run("join Bob", "join Carol", "as Carol bounty claim Bob", "kill Carol Bob");
        ItemStack reward = player("Carol").getInventory().getItem(0);
        // The reward is still recognised as the same custom item, so its identifying data survived
        // storage.
        assertTrue(plugin.getCustomItems().isHunterBlade(reward));
    }
}

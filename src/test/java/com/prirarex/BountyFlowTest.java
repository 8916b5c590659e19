/*
 * Drives the bounty lifecycle through the scripted server: placing a bounty through the create
 * GUI, listing, claiming, compass tracking, cancelling, killing, expiry and restart. Tests check
 * chat, broadcasts, fx, inventories and the SQL tables the plugin writes. Some tests tamper with
 * the database directly, using a trigger, a renamed table or rewritten expiry times, to force
 * failure and expiry paths. Tick lines let scheduled work run before the next assertion.
 */
package com.prirarex;

import static org.bukkit.Material.COMPASS;
import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.PLAYER_HEAD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** One test per bounty job, as players and admins drive it. */
class BountyFlowTest extends PluginTestBase {

    /**
     * Runs a single-value query and reads the result as an int; the Number cast covers both
     * COUNT(*) results and integer columns.
     */
    private int number(String sql, Object... params) {
        return ((Number) query(sql, params)).intValue();
    }

    @Test
    void placingABountyOpensTheCreateGui() {
        start();
        String out = run("join Alice", "join Bob", "as Alice bounty Bob");
        assertHas(out, "[Alice view] [PriraRex] Bounty: Bob");
        Inventory gui = player("Alice").getOpenInventory().getTopInventory();
        // The create GUI is a 54-slot chest with its confirm button in slot 49.
        assertEquals(54, gui.getSize());
        assertEquals("CONFIRM", server.plain(gui.getItem(49).getItemMeta().displayName()));
    }

    @Test
    void confirmPlacesTheItemsAsABounty() {
        start();
        run("join Alice", "join Bob");
        // Confirming moves all 10 diamonds into escrow, closes the GUI and stores one
        // bounty_entries row for Alice; a second attempt runs into the place cooldown.
        String out = placeBounty("Alice", "Bob", 10);
        assertHas(out, "[Alice] [PriraRex] Bounty placed on Bob!", "[broadcast] BOUNTY! A bounty has been placed on Bob.");
        assertEquals(0, count("Alice", DIAMOND));
        assertNull(player("Alice").getOpenInventory());
        assertHas(run("fx"), "sound BLOCK_ENCHANTMENT_TABLE_USE 1");
        assertEquals(1, number("SELECT COUNT(*) FROM bounty_entries WHERE poster_name = ?", "Alice"));
        assertHas(run("as Alice bounty Bob"), "You must wait");
    }

    @Test
    void bountiesListsActiveBountiesAsHeads() {
        start();
        run("join Alice", "join Bob", "join Carol", "give Carol diamond 1");
        placeBounty("Alice", "Bob", 10);
        assertHas(run("as Carol bounties"), "[Carol view] [PriraRex] Active Bounties");
        // Slot 9 holds the first bounty's head.
        ItemStack head = player("Carol").getOpenInventory().getTopInventory().getItem(9);
        assertEquals(PLAYER_HEAD, head.getType());
        // Items counts stacks, so ten diamonds read as 1.
        assertEquals(List.of("Target: Bob", "Items: 1", "Trackers: 0", "Expires in: 71h"),
                head.getItemMeta().lore().stream().map(server::plain).toList());

        // Raw slot 54 is the first slot of Carol's own inventory below the 54-slot view; the click
        // is cancelled so her diamond stays. Slot 10 is not a bounty, and clicking the head in
        // slot 9 sends the claim hint and closes the view.
        assertHas(run("click Carol 54"), "raw 54 PICKUP_ALL cancelled");
        assertEquals(1, count("Carol", DIAMOND));
        assertLacks(run("click Carol 10"), "to track this target");
        assertHas(run("click Carol 9"), "Use /bounty claim <player> to track this target.");
        assertNull(player("Carol").getOpenInventory());
    }

    @Test
    void claimStartsTrackingTheTarget() {
        start();
        run("join Alice", "join Bob", "join Carol");
        placeBounty("Alice", "Bob", 10);
        assertHas(run("as Carol bounty claim Bob"), "[Carol] [PriraRex] You are now tracking Bob!");
        // A claim adds one trackers row for Carol's UUID.
        assertEquals(1, number("SELECT COUNT(*) FROM trackers WHERE tracker_uuid = ?",
                player("Carol").getUniqueId().toString()));
    }

    @Test
    void cancelRefundsTheItemsLessTheFee() {
        start();
        run("join Alice", "join Bob");
        placeBounty("Alice", "Bob", 64);
        assertHas(run("as Alice bounty cancel Bob"), "refunded minus a 10% fee");
        // The refund is 64 × 0.9 = 57.6, which becomes 57 diamonds, and the bounty row is deleted.
        assertEquals(57, count("Alice", DIAMOND));
        assertEquals(0, number("SELECT COUNT(*) FROM bounties"));
    }

    @Test
    void hunterCompassFollowsTheTrackedTarget() {
        start();
        run("join Alice", "join Bob", "join Carol");
        placeBounty("Alice", "Bob", 10);
        // The claim comes first so the compass has a target to follow.
        assertHas(run("as Carol bounty claim Bob", "as Carol bounty compass"), "You received a Hunter Compass!");
        assertHas(run("inv Carol"), "COMPASS x1 \"Hunter Compass\" keys=[prirarex:hunter_compass]");

        // Within 100 ticks of each move, the compass lodestone follows the target's new position.
        run("tp Bob 120 70 -40", "tick 100");
        assertHas(run("inv Carol"), "lodestone=world 120.0 70.0 -40.0");
        run("tp Bob 5 64 5", "tick 100");
        assertHas(run("inv Carol"), "lodestone=world 5.0 64.0 5.0");
    }

    @Test
    void trackingHunterClaimsTheBountyOnKill() {
        start();
        run("join Alice", "join Bob", "join Carol");
        placeBounty("Alice", "Bob", 10);
        run("as Carol bounty claim Bob", "as Carol bounty compass", "tick 100", "fx");
        String out = run("kill Carol Bob");
        assertHas(out, "[Carol] [PriraRex] You claimed the bounty on Bob!",
                "[Bob] [PriraRex] You were killed by a bounty hunter! Carol claimed your bounty.",
                "[broadcast] BOUNTY CLAIMED! Carol claimed the bounty on Bob.",
                "[AUDIT] BOUNTY_CLAIMED", "Trophy claimed! Head of Bob added to your inventory.");
        // 10 diamonds and one more for the first claim's +10% streak bonus.
        assertEquals(11, count("Carol", DIAMOND));
        assertEquals(1, count("Carol", PLAYER_HEAD));
        assertHas(run("fx"), "sound ENTITY_PLAYER_LEVELUP 2");
        // After the claim Carol keeps the compass in slot 0, but its lodestone is cleared because
        // she tracks nothing.
        CompassMeta compass = (CompassMeta) player("Carol").getInventory().getItem(0).getItemMeta();
        assertEquals(COMPASS, player("Carol").getInventory().getItem(0).getType());
        assertNull(compass.getLodestone());
        // One tick lets the stats write finish before total_claims is read.
        run("tick 1");
        assertEquals(1, number("SELECT total_claims FROM hunter_stats WHERE player_uuid = ?",
                player("Carol").getUniqueId().toString()));
    }

    @Test
    void joiningLoadsAndQuittingSavesAndATargetIsWarned() {
        start();
        run("join Alice", "join Bob", "tick 1");
        placeBounty("Alice", "Bob", 10);
        run("quit Bob", "tick 1");
        // Offline-mode UUIDs are derived from the name, so Bob's rows can still be queried after
        // he quits.
        String bob = Player.offlineUuid("Bob").toString();
        assertEquals(1, number("SELECT COUNT(*) FROM playtime WHERE player_uuid = ?", bob));
        assertEquals(1, number("SELECT COUNT(*) FROM hunter_stats WHERE player_uuid = ?", bob));
        // The warning is timed to 60 ticks after joining: absent at 59 and present at 60.
        assertLacks(run("join Bob", "tick 59"), "WARNING");
        assertHas(run("tick 1"), "[Bob] [PriraRex] ⚠ WARNING: You have an active bounty on your head!", "Reward pool: 1 items");

        // Quitting before the playtime load ends leaves no session; a failed load saves nothing over the stored total.
        String dave = Player.offlineUuid("Dave").toString();
        execute("INSERT INTO playtime VALUES (?, 5000, ?)", dave, Instant.now().toString());
        run("join Dave", "quit Dave", "tick 1");
        assertEquals(0, plugin.getPlaytimeManager().getTotalPlaytimeSeconds(Player.offlineUuid("Dave")));
        // Renaming the table makes Dave's load fail; it is renamed back before he quits, so the
        // save could succeed, yet the stored 5000 must survive.
        execute("ALTER TABLE playtime RENAME TO playtime_away");
        run("join Dave", "tick 1");
        execute("ALTER TABLE playtime_away RENAME TO playtime");
        run("quit Dave", "tick 1");
        assertEquals(5000, number("SELECT playtime_seconds FROM playtime WHERE player_uuid = ?", dave));
    }

    @Test
    void expiredBountiesAreRefundedOnlineOrKeptForOfflinePosters() {
        // A zero place cooldown lets Alice post twice on Bob.
        start("bounty.place-cooldown-seconds", 0);
        run("join Alice", "join Bob", "join Carol");
        placeBounty("Alice", "Bob", 6);
        placeBounty("Alice", "Bob", 4);
        placeBounty("Carol", "Bob", 5);
        // The server is stopped first so every expiry can be set a minute in the past; the next
        // start finds all three bounties expired.
        server.stop();
        execute("UPDATE bounties SET expires_at = ?", Instant.now().minusSeconds(60).toString());

        start();
        // Storage refuses Carol's pending return at first; her refund is tried again a minute later.
        execute("CREATE TRIGGER frozen BEFORE INSERT ON pending_returns BEGIN SELECT RAISE(ABORT, 'frozen'); END");
        run("join Alice", "tick 2");
        String out = run("tick 6000");
        // Alice is online and gets 6 + 4 = 10 diamonds back at once; Carol is offline, so her 5
        // must go to pending_returns, which the trigger rejects.
        assertHas(out, "[AUDIT] BOUNTY_EXPIRED | target=" + Player.offlineUuid("Bob") + " posters=2", "[Alice] [PriraRex] Your bounty on Bob has expired. Items returned.",
                "Failed to save pending return");
        assertEquals(10, count("Alice", DIAMOND));
        assertEquals(0, number("SELECT COUNT(*) FROM bounties"));
        execute("DROP TRIGGER frozen");
        // With the trigger dropped, the retry within another 1200 ticks saves the pending return.
        assertHas(run("tick 1200"), "Pending return saved for offline poster");

        // The pending return is delivered when Carol joins: one stack holding 5 diamonds.
        assertHas(run("join Carol", "tick 2"), "[Carol] [PriraRex] 📦 You received 1 item(s) from a previous bounty expiry.");
        assertEquals(5, count("Carol", DIAMOND));
    }

    @Test
    void wantedTargetsGiveOffRedDust() {
        start();
        run("join Alice", "join Bob");
        placeBounty("Alice", "Bob", 10);
        run("fx");
        // While Bob is online and wanted, dust particles appear within 40 ticks; after he quits
        // none appear.
        assertHas(run("tick 40", "fx"), "[fx] particle DUST 5");
        run("quit Bob");
        assertLacks(run("tick 40", "fx"), "particle DUST");
    }

    @Test
    void topHunterGlowsAndTheTitleMovesWithClaims() {
        start();
        run("join Alice", "join Bob", "join Carol", "join Dave", "join Erin");
        placeBounty("Alice", "Bob", 1);
        run("as Carol bounty claim Bob", "kill Carol Bob");
        // One claim makes Carol the top hunter once the 600 ticks pass, and she gains glowing.
        String first = run("tick 600");
        assertHas(first, "[Carol] 🏆 You are the Top Hunter!", "[broadcast] 🏆 Carol is now the Top Hunter");
        assertTrue(player("Carol").getPotionEffect(PotionEffectType.GLOWING) != null);

        // Sword cooldowns are zeroed and Alice may skip the place cooldown, so she can post twice
        // and Dave can claim both bounties.
        run("bounty cooldown all 0", "perm Alice prirarex.bypass.cooldown");
        placeBounty("Alice", "Erin", 1);
        placeBounty("Alice", "Bob", 1);
        run("as Dave bounty claim Erin", "as Dave bounty claim Bob", "kill Dave Erin", "tick 40", "kill Dave Bob");
        // Dave's two claims beat Carol's one, so the title moves to him and Carol loses her glow.
        String moved = run("tick 600");
        assertHas(moved, "[Carol] You are no longer the Top Hunter.", "[broadcast] 🏆 Dave is now the Top Hunter");
        assertNull(player("Carol").getPotionEffect(PotionEffectType.GLOWING));
    }

    @Test
    void enablingRegistersTheFourSwordRecipes() {
        start();
        // Each recipe is printed as its three shape rows followed by the ingredient key.
        assertHas(run("recipes"),
                "[recipe] prirarex:hunter_blade_recipe NDN/DSD/NBN N=NETHERITE_INGOT D=DIAMOND S=NETHERITE_SWORD B=BLAZE_ROD",
                "[recipe] prirarex:wanted_poster_recipe PIP/IMI/PIP P=PAPER I=INK_SAC M=MAP -> PAPER x1 \"Wanted Poster\"",
                "[recipe] prirarex:moonwake_recipe APA/PSP/AQA",
                "[recipe] prirarex:riftpiercer_recipe OSO/ENE/OEO");
    }

    @Test
    void bountiesTrackersStatsAndPendingReturnsSurviveARestart() {
        start();
        run("join Alice", "join Bob", "join Carol", "join Erin", "perm Alice prirarex.bypass.cooldown");
        placeBounty("Alice", "Bob", 3);
        placeBounty("Alice", "Erin", 4);
        run("as Carol bounty claim Bob", "as Carol bounty claim Erin", "kill Carol Bob", "tick 2");
        run("give Alice diamond 2", "as Alice bounty Bob");
        // Alice shift-clicks two diamonds into the create GUI and quits without confirming; after
        // the restart both are back in her inventory.
        run("click Alice 54 shift", "quit Alice", "tick 1");

        restart();
        // Only Erin's bounty remains, with one stack in escrow and Carol as its tracker.
        assertHas(run("bounty stats"), "Active bounties: 1", "Total reward items in escrow: 1", "Active trackers: 1");
        run("join Carol", "join Alice", "tick 2");
        assertHas(run("as Carol bounty claim Erin"), "You are already tracking Erin.");
        assertHas(run("as Carol bounty streak"), "Total claims: 1");
        assertEquals(2, count("Alice", DIAMOND));
        assertTrue(number("SELECT COUNT(*) FROM playtime") >= 2);
    }

    @Test
    void lifecycleStepsAreWrittenToTheAuditLog() {
        start();
        run("join Alice", "join Bob", "join Carol");
        String uuid = player("Alice").getUniqueId().toString();
        String target = player("Bob").getUniqueId().toString();
        // Audit lines carry UUIDs; a 2-diamond bounty counts as one item, and the cancel fee is
        // logged as 0.1.
        assertHas(placeBounty("Alice", "Bob", 2), "[AUDIT] BOUNTY_PLACED | target=" + target + " poster=" + uuid + " items=1");
        assertHas(run("as Carol bounty claim Bob"), "[AUDIT] TRACKER_ADDED | tracker=" + player("Carol").getUniqueId());
        assertHas(run("as Alice bounty cancel Bob"), "[AUDIT] BOUNTY_CANCELLED | target=" + target + " poster=" + uuid + " fee=0.1");
    }
}

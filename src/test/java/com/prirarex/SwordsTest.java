/*
 * Exercises the custom swords and the wanted poster through console lines. Abilities are used with
 * right or left clicks, sneaking switches a sword to its other ability, and kill counts set with
 * setkills unlock abilities at 3 and 5 player kills. Results are read from the transcript, from
 * potion effects and positions on the players, and from fx reports counted with the helpers here.
 * Timing is checked by advancing the clock tick by tick, at 20 ticks to a second. Many tests
 * assert that nothing has happened one tick before an effect and that it has happened one tick
 * after.
 */
package com.prirarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class SwordsTest extends PluginTestBase {

    /** Joins the players and makes them operators, so they may hand themselves the swords. */
    private void players(String... names) {
        for (String name : names) run("join " + name, "op " + name);
    }

    private void give(String name, String item) {
        // Each grant must print Given:, so a failed grant stops the test here rather than at a
        // later, less clear assertion.
        assertHas(run("as " + name + " bounty items " + item), "Given:");
    }

    private int amplifier(String name, PotionEffectType type) {
        // Checking for the effect first makes a missing effect fail with its name rather than a
        // null pointer. Amplifier 0 is level I, so Speed III reads as 2.
        assertNotNull(player(name).getPotionEffect(type), () -> name + " has no " + type);
        return player(name).getPotionEffect(type).getAmplifier();
    }

    private LivingEntity mob(String name) {
        // Finds the first entity with that name, such as zombie1 from spawn, and fails if there is
        // none; the cast assumes a living entity.
        return (LivingEntity) server.getEntities().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The count an fx report gives for the kind ("particle DUST", "lightning"), or 0. */
    private static int fx(String report, String kind) {
        // The trailing space after the kind keeps particle DUST from matching longer kinds that
        // begin with it. Each matching line's count is the number after its last space. Tests run
        // a bare fx before each measured window and discard its output.
        return report.lines().filter(l -> l.startsWith("[fx] " + kind + " "))
                .mapToInt(l -> Integer.parseInt(l.substring(l.lastIndexOf(' ') + 1))).sum();
    }

    private static int occurrences(String text, String part) {
        // Quoting keeps the brackets in [damage] literal. The limit of -1 keeps trailing empty
        // pieces, so a match at the very end still counts: a[x]b[x] splits into a, b and an empty
        // piece, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void fullMoonMovesWorldToFullMoonNightGivesMoonwakeHoldersSpeedThreeAndBoostsLunarGlow() {
        start();
        players("Alice", "Bob");
        give("Alice", "moonwake");
        run("tick 8", "fx");
        String dayGlow = run("tick 8", "fx");
        // By day the glow gives one dust particle and no end rods every eight ticks.
        assertEquals(1, fx(dayGlow, "particle DUST"));
        assertEquals(0, fx(dayGlow, "particle END_ROD"));

        assertHas(run("bounty fullmoon"), "The full moon has risen.");
        assertEquals(14000L, server.getWorld("world").getFullTime());
        // The command sets the clock to 14000 and gives Speed III only to the holder of the sword.
        assertEquals(2, amplifier("Alice", PotionEffectType.SPEED));
        assertNull(player("Bob").getPotionEffect(PotionEffectType.SPEED));
        run("fx");
        String fullGlow = run("tick 8", "fx");
        assertEquals(5, fx(fullGlow, "particle DUST"));
        // Under the full moon, the same eight ticks give five dust and two end rod particles.
        assertEquals(2, fx(fullGlow, "particle END_ROD"));
    }

    @Test
    void bloodMoonMovesWorldToNightAndGivesBloodwakeHoldersFireResistanceAndSparks() {
        start();
        players("Alice", "Bob");
        give("Alice", "bloodwake");
        run("fx");
        String risen = run("bounty bloodmoon", "fx");
        assertHas(risen, "The Blood Moon has risen.");
        // Sixteen flames burst as the blood moon rises; later it gives two flames every ten ticks.
        assertEquals(16, fx(risen, "particle FLAME"));
        assertEquals(14000L, server.getWorld("world").getFullTime());
        assertNotNull(player("Alice").getPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        // Fire resistance goes only to the Bloodwake holder.
        assertNull(player("Bob").getPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        assertEquals(2, fx(run("tick 10", "fx"), "particle FLAME"));
    }

    @Test
    void fullMoonAndBloodMoonNeverTurnTheWorldClockBack() {
        start();
        run("time world 20000");
        run("bounty fullmoon");
        // 20000 is already past 14000 on day 0, so the full moon moves forward eight 24000-tick
        // days, to 192000 + 14000, the next day with the same moon phase.
        assertEquals(192000L + 14000L, server.getWorld("world").getFullTime());
        run("bounty bloodmoon");
        // The clock already stands at that night, so the blood moon leaves it there.
        assertEquals(192000L + 14000L, server.getWorld("world").getFullTime());
        run("tick 1", "bounty bloodmoon");
        // One tick later that moment has passed, so the blood moon jumps forward another eight
        // days.
        assertEquals(2 * 192000L + 14000L, server.getWorld("world").getFullTime());
    }

    @Test
    void sonicBoomDamagesTheMobInTheBeamAndItsCooldownRefusesASecondCast() {
        start();
        players("Alice");
        give("Alice", "verdict");
        // Three player kills unlock Sonic Boom, and the zombie at z 5 is in the beam.
        run("bounty setkills Alice 3 verdict", "spawn zombie 0 64 5");
        assertHas(run("use Alice right"), "[damage] zombie1 took 5.00 (MAGIC) from Alice");
        String again = run("use Alice right");
        assertHas(again, "Blade is on cooldown.");
        // The cooldown refusal deals no damage.
        assertLacks(again, "[damage]");
    }

    @Test
    void markForJudgmentSpeedsTheMarkerAndSlowsThemWhenTheMarkExpires() {
        start();
        players("Alice");
        give("Alice", "verdict");
        // Five kills plus sneaking turn the right click into Marked for Judgment.
        run("bounty setkills Alice 5 verdict", "spawn zombie 0 64 5", "sneak Alice on");
        assertHas(run("use Alice right"), "MARKED FOR JUDGMENT!", "ZOMBIE is hunted for 10 seconds");
        assertEquals(0, amplifier("Alice", PotionEffectType.SPEED));
        assertLacks(run("tick 199"), "JUDGMENT FAILED");
        // The mark lasts 200 ticks: nothing happens at tick 199, and the failure comes at tick
        // 200, followed by Slowness I.
        assertHas(run("tick 1"), "JUDGMENT FAILED!");
        assertEquals(0, amplifier("Alice", PotionEffectType.SLOWNESS));
    }

    @Test
    void aMarkedPlayerWhoQuitsLosesTheMarkAndTheMarkersSpeedRunsOut() {
        start();
        players("Alice", "Bob");
        give("Alice", "verdict");
        run("bounty setkills Alice 5 verdict", "tp Bob 0 64 5", "sneak Alice on", "use Alice right", "quit Bob", "tick 40");
        // Bob is offline, so he is looked up by his offline UUID; his mark is gone and so is
        // Alice's speed.
        assertFalse(plugin.getMarkedForJudgmentManager().isMarked(Player.offlineUuid("Bob")));
        assertNull(player("Alice").getPotionEffect(PotionEffectType.SPEED));
    }

    @Test
    void killingAMarkedPlayerInABountyClaimDeliversTheVerdict() {
        start();
        players("Alice", "Bob", "Carol");
        // Carol's bounty lets Alice track Bob, so his death counts as a bounty claim.
        placeBounty("Carol", "Bob", 5);
        run("as Alice bounty claim Bob");
        give("Alice", "verdict");
        // Carol is moved far off, so Bob at z 5 is the player who gets marked.
        run("bounty setkills Alice 5 verdict", "tp Bob 0 64 5", "tp Carol 50 64 50", "sneak Alice on");
        assertHas(run("use Alice right"), "[Bob] ⚠ YOU HAVE BEEN MARKED!");
        // Alice is hurt by 10 first, so the healing from the kill can be seen.
        run("hurt Alice 10", "fx");
        String kill = run("kill Alice Bob", "fx");
        assertHas(kill, "VERDICT DELIVERED!", "Alice delivered judgment upon Bob.");
        assertEquals(1, fx(kill, "lightning"));
        // She ends with 14 health and Strength III, and the verdict brings one lightning strike.
        assertEquals(14.0, player("Alice").getHealth(), 1e-9);
        assertEquals(2, amplifier("Alice", PotionEffectType.STRENGTH));
    }

    @Test
    void wantedPosterBroadcastsTheTargetsRoundedLocationThenIsOnCooldown() {
        start();
        players("Alice", "Bob", "Carol");
        placeBounty("Carol", "Bob", 5);
        run("as Alice bounty claim Bob", "tp Bob 137 70 -137");
        give("Alice", "poster");
        assertHas(run("use Alice right"), "[broadcast] WANTED POSTER by Alice",
                "[broadcast] Bounty target Bob spotted near:", "World: world | ~X: 150 Y: 70 ~Z: -150");
        String again = run("use Alice right");
        assertHas(again, "Wanted Poster is on cooldown.");
        // The refusal on cooldown sends no broadcast.
        assertLacks(again, "[broadcast]");

        // Held in the off hand with the main hand empty, one click broadcasts once.
        players("Dave");
        run("as Dave bounty claim Bob");
        give("Dave", "poster");
        Player dave = player("Dave");
        // Slot 40 is the off hand; the poster moves there, and the main hand is left empty.
        dave.getInventory().setItem(40, dave.getInventory().getItem(0));
        dave.getInventory().setItem(0, null);
        String offHand = run("use Dave right");
        // A click can raise one use per hand, so exactly one broadcast and no cooldown notice show
        // that the poster fired once.
        assertEquals(1, occurrences(offHand, "WANTED POSTER by Dave"), offHand);
        assertLacks(offHand, "on cooldown");
    }

    @Test
    void moonShardHitsTheMobInItsPathForFourByDayAndSixAtNight() {
        start();
        players("Alice");
        give("Alice", "moonwake");
        // With cooldowns at 0 the shard can be thrown again at once; six ticks give it time to
        // reach the zombie.
        run("bounty setkills Alice 3 lunar", "bounty cooldown all 0", "spawn zombie 0 64 5");
        assertHas(run("use Alice right", "tick 6"), "[damage] zombie1 took 4.00 (MAGIC) from Alice");
        run("time world 14000");
        // At night (14000), the same hit deals 6 instead of 4.
        assertHas(run("use Alice right", "tick 6"), "[damage] zombie1 took 6.00 (MAGIC) from Alice");
    }

    @Test
    void moonVeilCutsDamageTakenBy35PercentByDayAndHalfAtNight() {
        start();
        players("Alice");
        give("Alice", "moonwake");
        run("bounty setkills Alice 5 lunar", "bounty cooldown all 0", "sneak Alice on");
        run("use Alice right");
        // By day a 10-point hit is cut by 35%, to 6.50.
        assertHas(run("hurt Alice 10"), "[damage] Alice took 6.50 (CUSTOM)");
        run("time world 14000", "use Alice right");
        // At night a 4-point hit is halved, to 2.00.
        assertHas(run("hurt Alice 4"), "[damage] Alice took 2.00 (CUSTOM)");
    }

    @Test
    void moonwakeKillsCountTowardsEvolutionIntoBloodwakeAndItsUnlocksAtThreeAndFive() {
        start();
        players("Alice", "Bob");
        give("Alice", "moonwake");
        // Twenty ticks pass after each kill before the next.
        assertHas(run("kill Alice Bob", "tick 20"), "Bloodwake stirring... Player kill 1/3.");
        assertHas(run("kill Alice Bob", "tick 20"), "Bloodwake stirring... Player kill 2/3.");
        String third = run("kill Alice Bob", "tick 20");
        assertHas(third, "Moon Shard unlocked!", "BLOODWAKE AWAKENS!", "[broadcast] [PriraRex] 🖤 Alice has awakened Bloodwake!");
        assertLacks(third, "stirring");
        // The sword in the main hand has become a Bloodwake sword.
        assertTrue(plugin.getCustomItems().isBloodwakeSword(player("Alice").getInventory().getItemInMainHand()));
        // The fourth kill unlocks nothing; the fifth unlocks Blood Moon Pulse.
        assertLacks(run("kill Alice Bob", "tick 20"), "Blood Moon Pulse unlocked!");
        assertHas(run("kill Alice Bob", "tick 20"), "Blood Moon Pulse unlocked!");
        assertEquals(5, plugin.getBloodwakeManager().getPlayerKills(player("Alice")));
    }

    @Test
    void crimsonOrbitStrikesANearbyMobOnEveryFourthTickWithItsThreeMoons() {
        start();
        players("Alice");
        give("Alice", "bloodwake");
        // The zombie two blocks away is within the orbit's reach.
        run("bounty setkills Alice 3 lunar", "spawn zombie 2 64 0");
        assertHas(run("use Alice right"), "Crimson Orbit activated!");
        assertLacks(run("tick 3"), "[damage]");
        // The first hit comes on the fourth tick for 6, setting the zombie on fire and giving it
        // Slowness II.
        assertHas(run("tick 1"), "[damage] zombie1 took 6.00 (MAGIC) from Alice");
        assertTrue(mob("zombie1").getFireTicks() > 0);
        assertEquals(1, mob("zombie1").getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        String rest = run("tick 40");
        // Over the next 40 ticks, only two more hits land on zombie1.
        assertEquals(2, occurrences(rest, "[damage] zombie1"), rest);
    }

    @Test
    void bloodMoonPulseGivesResistanceTwoAndDrawsACrimsonRing() {
        start();
        players("Alice");
        give("Alice", "bloodwake");
        run("bounty setkills Alice 5 lunar", "sneak Alice on", "fx");
        assertHas(run("use Alice right"), "Blood Moon Pulse released!");
        // The pulse gives its caster Resistance II.
        assertEquals(1, amplifier("Alice", PotionEffectType.RESISTANCE));
        run("fx");
        String ring = run("tick 2", "fx");
        // Within two ticks the ring draws 32 dust and 32 flame particles.
        assertEquals(32, fx(ring, "particle DUST"));
        assertEquals(32, fx(ring, "particle FLAME"));
    }

    @Test
    void riftDashSetsVelocityAndResistanceThenEndsWithSlowFalling() {
        start();
        players("Alice");
        give("Alice", "riftpiercer");
        assertHas(run("use Alice right"), "Rift Dash! Sustained flight");
        assertEquals(1, amplifier("Alice", PotionEffectType.RESISTANCE));
        run("tick 1");
        // After one tick the dash pushes 0.65 along z with a lift of 0.12.
        assertEquals(0.65, player("Alice").getVelocity().getZ(), 1e-9);
        assertEquals(0.12, player("Alice").getVelocity().getY(), 1e-9);
        assertNull(player("Alice").getPotionEffect(PotionEffectType.SLOW_FALLING));
        assertHas(run("tick 20"), "Rift Dash ending.");
        // Slow falling starts only when the dash ends, twenty ticks later.
        assertNotNull(player("Alice").getPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    @Test
    void dimensionalSwapExchangesPositionsWithTheLookedAtPlayerAfterTheChannel() {
        start();
        players("Alice", "Bob");
        give("Alice", "riftpiercer");
        // Bob stands 8 blocks along z, turned to yaw 45 and pitch 10, and sneaking selects the
        // swap.
        run("tp Bob 0 64 8", "look Bob 45 10", "sneak Alice on");
        assertHas(run("use Alice right"), "Channeling Dimensional Swap... Swapping with Bob in 1 second.");
        run("tick 18");
        // After 18 ticks the channel is still running and Alice has not moved.
        assertEquals(0.0, player("Alice").getLocation().getZ(), 1e-9);
        assertHas(run("tick 2"), "[Alice] SWAP! Positions exchanged with Bob.");
        // At tick 20 (one second) the swap takes place.
        assertEquals(8.0, player("Alice").getLocation().getZ(), 1e-9);
        assertEquals(0.0, player("Bob").getLocation().getZ(), 1e-9);
        assertEquals(45f, player("Alice").getLocation().getYaw());
        assertEquals(10f, player("Alice").getLocation().getPitch());
        // Facing is exchanged along with position: Alice takes Bob's yaw 45 and pitch 10, and Bob
        // takes her yaw 0.
        assertEquals(0f, player("Bob").getLocation().getYaw());
    }

    @Test
    void riftPrisonKeepsTheTrappedTargetInsideUntilItCollapses() {
        start();
        players("Alice", "Bob");
        give("Alice", "riftpiercer");
        run("tp Bob 0 64 8", "sneak Alice on");
        assertHas(run("use Alice left"), "RIFT PRISON! Rift zone created around Bob for 4 seconds.",
                "[Bob] You've been trapped in a RIFT PRISON!");
        // z 20 is 12 blocks from the trap, so the move is refused and Bob stays at z 8.
        assertHas(run("move Bob 0 20"), "Bob could not move there");
        assertEquals(8.0, player("Bob").getLocation().getZ(), 1e-9);
        // x 3, z 10 is under 4 blocks away, so the move is allowed.
        assertLacks(run("move Bob 3 10"), "could not move");
        // 81 ticks is one past the prison's 80, after which the same move succeeds.
        run("tick 81");
        assertLacks(run("move Bob 0 20"), "could not move");
        assertEquals(20.0, player("Bob").getLocation().getZ(), 1e-9);
    }

    @Test
    void fiveMeleeHitsOnPlayersChargeTheSwordAndEmpowerTheNextAbility() {
        start();
        players("Alice", "Bob");
        give("Alice", "riftpiercer");
        String hits = run("hit Alice Bob", "hit Alice Bob", "hit Alice Bob", "hit Alice Bob");
        assertLacks(hits, "CHARGED");
        // The fifth hit brings the sword to 5 of 10 charges and charges it.
        assertHas(run("hit Alice Bob"), "[Alice actionbar] Rift Charges:", "5/10", "CHARGED! Your next ability is empowered!");
        assertHas(run("use Alice right"), "RIFT DASH EMPOWERED!");
        // The empowered dash spends all of the charges.
        assertEquals(0, plugin.getRiftpiercerManager().getCharges(player("Alice")));
    }

    @Test
    void riftChargesStopAtTenAndAnEmpoweredAbilitySpendsThemAll() {
        start();
        players("Alice", "Bob");
        give("Alice", "riftpiercer");
        run("tp Bob 0 64 3");
        String hits = "";
        for (int i = 0; i < 12; i++) hits += run("hit Alice Bob") + "\n";
        // Charges stop at 10, and MAX CHARGES appears only once across twelve hits.
        assertEquals(1, occurrences(hits, "MAX CHARGES!"), hits);
        assertEquals(10, plugin.getRiftpiercerManager().getCharges(player("Alice")));
        // Turned to yaw 180, Alice looks away from Bob, so the swap finds no target.
        run("look Alice 180 0", "sneak Alice on");
        assertHas(run("use Alice right"), "No target within range. Look at a player within 18 blocks.");
        // A refused swap keeps all 10 charges.
        assertEquals(10, plugin.getRiftpiercerManager().getCharges(player("Alice")));
        // With no target the prison forms around Alice herself; the charges stretch it from 4 to 6
        // seconds and are all spent.
        assertHas(run("use Alice left"), "around yourself for 6 seconds", "Empowered! Duration extended");
        assertEquals(0, plugin.getRiftpiercerManager().getCharges(player("Alice")));
    }

    @Test
    void spatialTearFromADashRaisesOnlyTheVictimsNextHitByTenPercent() {
        start();
        players("Alice", "Bob");
        give("Alice", "riftpiercer");
        // The dash comes first, so the next hit applies the tear.
        run("use Alice right");
        String first = run("hit Alice Bob 4");
        assertHas(first, "[damage] Bob took 4.00", "Spatial Tear applied!");
        String second = run("hit Alice Bob 4");
        // 4 plus 10% is 4.40, and the tear is used up.
        assertHas(second, "[damage] Bob took 4.40", "[Bob] Spatial Tear consumed!");
        assertLacks(second, "Spatial Tear applied!");
        // With the tear gone, the third hit is back to 4.00.
        assertHas(run("hit Alice Bob 4"), "[damage] Bob took 4.00");
    }

    @Test
    void aMarkedPlayersPearlCooldownIsDoubledOnTheNextTick() {
        start();
        players("Alice", "Bob", "Carol");
        give("Alice", "verdict");
        run("bounty setkills Alice 5 verdict", "tp Bob 0 64 5", "tp Carol 50 64 50", "sneak Alice on");
        assertHas(run("use Alice right"), "[Bob] ⚠ YOU HAVE BEEN MARKED!");
        run("pearl Bob", "pearl Carol");
        // Each pearl starts with a 20-tick cooldown.
        assertEquals(20, player("Bob").getCooldown(Material.ENDER_PEARL));
        run("tick 1");
        assertEquals(40, player("Bob").getCooldown(Material.ENDER_PEARL));
        // On the next tick Bob's cooldown doubles to 40, while Carol's simply counts down to 19.
        assertEquals(19, player("Carol").getCooldown(Material.ENDER_PEARL));
    }

    @Test
    void killingAMarkedMobWithMoonwakeCountsTheMobKillAndDeliversTheVerdict() {
        start();
        players("Alice");
        give("Alice", "verdict");
        give("Alice", "moonwake");
        // The zombie is marked with Verdict from slot 0; Moonwake in slot 1 is then held for the
        // kill.
        run("bounty setkills Alice 5 verdict", "spawn zombie 0 64 5", "sneak Alice on", "use Alice right", "hold Alice 1");
        String kill = run("kill Alice zombie1", "fx");
        assertHas(kill, "VERDICT DELIVERED!", "Marked target ZOMBIE has been judged.");
        assertEquals(1, fx(kill, "lightning"));
        // Killing a marked mob delivers the verdict but broadcasts nothing.
        assertLacks(kill, "[broadcast]");
        // The kill counts as a mob kill toward Bloodwake.
        assertEquals(1, plugin.getBloodwakeManager().getMobKills(player("Alice")));
        assertEquals(2, amplifier("Alice", PotionEffectType.STRENGTH));
    }

    @Test
    void abilitiesAreRefusedBelowTheirKillThresholdAndARefusedSonicBoomStartsNoCooldown() {
        start();
        players("Alice");
        give("Alice", "verdict");
        give("Alice", "moonwake");
        give("Alice", "bloodwake");
        run("bounty setkills Alice 2 both");
        // With two kills, every unsneaked right click is refused with that sword's own unlock
        // line.
        assertHas(run("use Alice right"), "Sonic Boom unlocks at 3 player kills with Hunter's Verdict. You have 2.");
        run("hold Alice 1");
        assertHas(run("use Alice right"), "Moon Shard unlocks at 3 player kills with Moonwake. You have 2.");
        run("hold Alice 2");
        assertHas(run("use Alice right"), "Crimson Orbit unlocks at 3 player kills with Bloodwake. You have 2.");
        // Four kills clear the 3-kill abilities but not the 5-kill ones.
        run("bounty setkills Alice 4 both", "sneak Alice on", "spawn zombie 0 64 5");
        assertHas(run("use Alice right"), "Blood Moon Pulse unlocks at 5 player kills with Bloodwake. You have 4.");
        run("hold Alice 1");
        assertHas(run("use Alice right"), "Moon Veil unlocks at 5 player kills with Moonwake. You have 4.");
        run("hold Alice 0");
        assertHas(run("use Alice right"), "Marked for Judgment unlocks at 5 player kills with Hunter's Verdict. You have 4.");
        run("sneak Alice off");
        // Unsneaked, Sonic Boom fires at once, so the earlier refusal started no cooldown.
        assertHas(run("use Alice right"), "[damage] zombie1 took 5.00 (MAGIC) from Alice");
    }

    @Test
    void wantedPosterWithoutAnOnlineTrackedTargetIsRefusedAndCostsNoCooldown() {
        start();
        players("Alice", "Bob", "Carol");
        give("Alice", "poster");
        assertHas(run("use Alice right"), "You must be tracking a bounty target to use this.");
        placeBounty("Carol", "Bob", 5);
        run("as Alice bounty claim Bob", "quit Bob");
        String offline = run("use Alice right");
        // A tracked target who is offline is refused too.
        assertHas(offline, "Your tracked target is offline. No broadcast sent.");
        assertLacks(offline, "[broadcast]");
        run("join Bob");
        // The first click after Bob rejoins broadcasts, so neither refusal set a cooldown.
        assertHas(run("use Alice right"), "[broadcast] Bounty target Bob spotted near:");
    }

    @Test
    void aNewMarkOnTheSameTargetIsNotEndedByTheEarlierMarksTimer() {
        start();
        players("Alice", "Bob");
        give("Alice", "verdict");
        run("bounty setkills Alice 5 verdict", "tp Bob 0 64 5", "sneak Alice on", "use Alice right");
        // Bob dies to no one (the mark is dropped silently), respawns, and is marked again at tick 30.
        run("hurt Bob 100", "tick 30");
        assertHas(run("use Alice right"), "MARKED FOR JUDGMENT!");
        // 170 more ticks make 200 since the first mark, when its timer would run out, yet Bob
        // stays marked.
        String early = run("tick 170");
        assertLacks(early, "JUDGMENT FAILED");
        assertTrue(plugin.getMarkedForJudgmentManager().isMarked(player("Bob").getUniqueId()));
        // 30 more ticks make 200 since the second mark, and that mark now fails.
        assertHas(run("tick 30"), "JUDGMENT FAILED!");
    }

    @Test
    void aRecastMoonVeilLastsItsOwnFullDuration() {
        start();
        players("Alice");
        give("Alice", "moonwake");
        run("bounty setkills Alice 5 lunar", "bounty cooldown all 0", "sneak Alice on");
        // Recast at tick 30, so the veil should hold until tick 90; damage comes at tick 70.
        run("use Alice right", "tick 30", "use Alice right", "tick 40");
        // At tick 70 the first cast's 60 ticks are over, but the recast still cuts 10 to 6.50.
        assertHas(run("hurt Alice 10"), "[damage] Alice took 6.50 (CUSTOM)");
        run("tick 21");
        // At tick 91 the recast has ended too, so the 4 damage is taken in full.
        assertHas(run("hurt Alice 4"), "[damage] Alice took 4.00 (CUSTOM)");
    }

    @Test
    void aRecastRiftPrisonHoldsItsTargetForItsOwnFullDuration() {
        start();
        players("Alice", "Bob");
        give("Alice", "riftpiercer");
        run("bounty cooldown all 0", "tp Bob 0 64 8", "sneak Alice on");
        // Recast at tick 40, so Bob should stay trapped until tick 120; he tries to leave at tick 82.
        run("use Alice left", "tick 40", "use Alice left", "tick 42");
        // At tick 82 the first cast's 80 ticks have passed, but the recast still holds Bob.
        assertHas(run("move Bob 0 20"), "Bob could not move there");
    }
}

package com.prirarex.manager;

import com.prirarex.PriraRex;
import com.prirarex.items.CustomItems;
import com.prirarex.util.Messages;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Manages the per-sword kill counters and unlock flags, the Bloodwake
 * Crimson Orbit and Blood Moon Pulse abilities, the Blood Moon event,
 * and the sword-specific chat+firework unlock system.
 *
 * ── Sword kill paths ─────────────────────────────────────────────────────
 *
 *   VERDICT PATH (Hunter's Verdict)
 *   ───────────────────────────────
 *   Only player kills count, on the verdict counter.
 *   Kill 3 players → Sonic Boom unlock.
 *   Kill 5 players → Marked for Judgment unlock.
 *
 *   MOONWAKE PATH (Moonwake Blade)
 *   ───────────────────────────────
 *   Player kills drive ALL abilities (3 and 5 player kill thresholds).
 *   Mob kills are tracked but do NOT unlock any moonwake abilities.
 *   Kill 3 players → Moon Shard unlock.
 *   Kill 5 players → Moon Veil unlock.
 *   (Kill 3 players also awakens the sword if not yet awakened.)
 *
 *   BLOODWAKE PATH (Bloodwake Blade)
 *   ─────────────────────────────────
 *   Shares the player kill counter with Moonwake.
 *   Kill 3 players → Crimson Orbit unlock.
 *   Kill 5 players → Blood Moon Pulse unlock.
 *
 * ── Sword-Specific Unlock Effects ────────────────────────────────────────
 *
 *   Each sword fires a themed firework + chat message on every unlock.
 *   Use playUnlockFxForSword() to pick the theme by sword name, or
 *   playUnlockFirework() directly for specific colours.
 */
public final class BloodwakeManager {

    // ── Ability unlock thresholds ─────────────────────────────────────────

    /** Kills needed for the first ability unlock. */
    public static final int KILLS_TO_UNLOCK_ABILITY_1 = 3;
    /** Kills needed for the second ability unlock. */
    public static final int KILLS_TO_UNLOCK_ABILITY_2 = 5;

    /** Player kills on Moonwake Blade needed to awaken it. */
    public static final int PLAYER_KILLS_TO_AWAKEN = 3;
    /**
     * Moonwake and Bloodwake unlocks share these thresholds and the same counter.
     */
    public static final int PLAYER_KILLS_UNLOCK_ORBIT = 3;
    public static final int PLAYER_KILLS_UNLOCK_PULSE = 5;

    // ── Crimson Orbit ─────────────────────────────────────────────────────
    public static final int    CRIMSON_ORBIT_DURATION_TICKS     = 200;
    /**
     * Half-width of the search box on each axis.
     */
    public static final int    CRIMSON_ORBIT_PROXIMITY_BLOCKS   = 4;
    public static final double CRIMSON_ORBIT_DAMAGE             = 6.0;
    public static final int    CRIMSON_ORBIT_FIRE_TICKS         = 100;
    /**
     * Applied with amplifier 1, i.e. Slowness II.
     */
    public static final int    CRIMSON_ORBIT_SLOWNESS_TICKS     = 80;

    // ── Blood Pulse ───────────────────────────────────────────────────────
    public static final int BLOOD_PULSE_RESISTANCE_TICKS = 60;

    // ── Blood Moon event ──────────────────────────────────────────────────
    public static final int BLOOD_MOON_DURATION_TICKS = 1200;

    // ── Dependencies ──────────────────────────────────────────────────────
    private final PriraRex plugin;
    private final CustomItems customItems;

    // ── PDC keys ──────────────────────────────────────────────────────────
    private final NamespacedKey orbitCooldownKey;
    private final NamespacedKey pulseCooldownKey;
    private final NamespacedKey mobKillsKey;
    private final NamespacedKey playerKillsKey;
    private final NamespacedKey awakenedKey;

    // Verdict kills (Hunter's Verdict only)
    private final NamespacedKey verdictKillsKey;
    // Moonwake unlock flags
    private final NamespacedKey moonwakeUnlock1Key;
    private final NamespacedKey moonwakeUnlock2Key;
    // Bloodwake unlock flags
    private final NamespacedKey bloodwakeUnlock1Key;
    private final NamespacedKey bloodwakeUnlock2Key;
    // Verdict unlock flags
    private final NamespacedKey verdictUnlock1Key;
    private final NamespacedKey verdictUnlock2Key;

    // ── Background tasks ──────────────────────────────────────────────────
    private int bloodMoonTaskId = -1;
    private int orbitTaskId     = -1;
    private int passiveTaskId   = -1;

    private volatile boolean bloodMoonActive   = false;
    private long             bloodMoonExpiryTick = 0;

    /**
     * Keyed by player UUID, so each player has at most one orbit.
     */
    private final ConcurrentHashMap<UUID, OrbitState> activeOrbits =
        new ConcurrentHashMap<>();

    // ── Constructor ───────────────────────────────────────────────────────

    public BloodwakeManager(PriraRex plugin, CustomItems customItems) {
        this.plugin      = plugin;
        this.customItems = customItems;
        // These key names are stored in player data. Renaming one loses the counters, flags or
        // cooldowns already saved under it.
        orbitCooldownKey   = new NamespacedKey(plugin, "bloodwake_orbit_cd");
        pulseCooldownKey   = new NamespacedKey(plugin, "bloodwake_pulse_cd");
        mobKillsKey        = new NamespacedKey(plugin, "bloodwake_mob_kills");
        // This single counter backs both the Moonwake and Bloodwake paths. Verdict kills use their
        // own key.
        playerKillsKey     = new NamespacedKey(plugin, "bloodwake_player_kills");
        awakenedKey        = new NamespacedKey(plugin, "bloodwake_awakened");
        verdictKillsKey    = new NamespacedKey(plugin, "verdict_player_kills");
        moonwakeUnlock1Key = new NamespacedKey(plugin, "moonwake_unlock1");
        moonwakeUnlock2Key = new NamespacedKey(plugin, "moonwake_unlock2");
        bloodwakeUnlock1Key = new NamespacedKey(plugin, "bloodwake_unlock1");
        bloodwakeUnlock2Key = new NamespacedKey(plugin, "bloodwake_unlock2");
        verdictUnlock1Key  = new NamespacedKey(plugin, "verdict_unlock1");
        verdictUnlock2Key  = new NamespacedKey(plugin, "verdict_unlock2");
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    public void start() {
        // The orbit task runs every tick to animate and test hits. The passive task runs every 10
        // ticks, well inside its 60-tick effect.
        orbitTaskId   = new OrbitTask().runTaskTimer(plugin, 0L, 1L).getTaskId();
        passiveTaskId = new BloodMoonPassiveTask().runTaskTimer(plugin, 0L, 10L).getTaskId();
        plugin.getLogger().info("[PriraRex] BloodwakeManager started.");
    }

    public void stop() {
        if (orbitTaskId   != -1) Bukkit.getScheduler().cancelTask(orbitTaskId);
        if (bloodMoonTaskId != -1) Bukkit.getScheduler().cancelTask(bloodMoonTaskId);
        if (passiveTaskId != -1) Bukkit.getScheduler().cancelTask(passiveTaskId);
        // Effects already applied stay on their targets, and the world time set by
        // triggerBloodMoon is not changed back.
        activeOrbits.clear();
        bloodMoonActive = false;
    }

    // ── Kill counter helpers ───────────────────────────────────────────────

    public int getMobKills(Player player) {
        return player.getPersistentDataContainer()
            .getOrDefault(mobKillsKey, PersistentDataType.INTEGER, 0);
    }

    /**
     * Counters read 0 when the key has never been written.
     */
    public int getPlayerKills(Player player) {
        return player.getPersistentDataContainer()
            .getOrDefault(playerKillsKey, PersistentDataType.INTEGER, 0);
    }

    public int getVerdictKills(Player player) {
        return player.getPersistentDataContainer()
            .getOrDefault(verdictKillsKey, PersistentDataType.INTEGER, 0);
    }

    /** Directly sets the mob kill counter. */
    public void setMobKills(Player player, int count) {
        // Values are stored as given with no range check, so negatives are kept.
        player.getPersistentDataContainer().set(mobKillsKey, PersistentDataType.INTEGER, count);
    }

    /** Directly sets the player kill counter. */
    public void setPlayerKills(Player player, int count) {
        player.getPersistentDataContainer().set(playerKillsKey, PersistentDataType.INTEGER, count);
    }

    /** Directly sets the verdict kill counter. */
    public void setVerdictKills(Player player, int count) {
        player.getPersistentDataContainer().set(verdictKillsKey, PersistentDataType.INTEGER, count);
    }

    /**
     * Sets the kill counter(s) for the given sword type ("verdict", "lunar"
     * or "both") and marks any unlock that applies at this count.
     *
     * Note: verdict uses its own counter; moonwake and bloodwake share the player kill counter.
     */
    public void forceSetKillsAndUnlocks(Player player, int count, String swordType) {
        // swordType must be non-null, since equals is called on it, and it must be lower case. Any
        // other value changes nothing. Flags are only ever set here, so a lower count leaves
        // earlier unlock flags in place.
        if (swordType.equals("verdict") || swordType.equals("both")) {
            setVerdictKills(player, count);
            if (count >= KILLS_TO_UNLOCK_ABILITY_1) setUnlockFlag(player, verdictUnlock1Key);
            if (count >= KILLS_TO_UNLOCK_ABILITY_2) setUnlockFlag(player, verdictUnlock2Key);
        }
        if (swordType.equals("lunar") || swordType.equals("both")) {
            setPlayerKills(player, count);
            if (count >= PLAYER_KILLS_UNLOCK_ORBIT) setUnlockFlag(player, moonwakeUnlock1Key);
            if (count >= PLAYER_KILLS_UNLOCK_PULSE) setUnlockFlag(player, moonwakeUnlock2Key);
            // Bloodwake also uses player kills from this counter
            if (count >= PLAYER_KILLS_UNLOCK_ORBIT && isAwakened(player))
                setUnlockFlag(player, bloodwakeUnlock1Key);
            // Bloodwake flags are set only if the player is already awakened when this is called.
            // This method never awakens the player.
            if (count >= PLAYER_KILLS_UNLOCK_PULSE && isAwakened(player))
                setUnlockFlag(player, bloodwakeUnlock2Key);
        }
    }

    /** Increments the mob kill counter. */
    public void addMobKill(Player killer) {
        int current = getMobKills(killer);
        setMobKills(killer, current + 1);
    }

    // Awakened

    public boolean isAwakened(Player player) {
        // Only the presence of a BYTE under the key matters; its value is never read.
        return player.getPersistentDataContainer().has(awakenedKey, PersistentDataType.BYTE);
    }

    public void markAwakened(Player player) {
        player.getPersistentDataContainer().set(awakenedKey, PersistentDataType.BYTE, (byte) 1);
    }

    // ── Per-sword unlock checks ───────────────────────────────────────────

    public boolean isVerdictAbility1Unlocked(Player player) {
        // Readiness is read from the counter, not from the unlock flags. Lowering the counter
        // locks the ability again even though its flag stays set.
        return getVerdictKills(player) >= KILLS_TO_UNLOCK_ABILITY_1;
    }

    public boolean isVerdictAbility2Unlocked(Player player) {
        return getVerdictKills(player) >= KILLS_TO_UNLOCK_ABILITY_2;
    }

    public boolean isMoonwakeAbility1Unlocked(Player player) {
        return getPlayerKills(player) >= PLAYER_KILLS_UNLOCK_ORBIT;
    }

    public boolean isMoonwakeAbility2Unlocked(Player player) {
        return getPlayerKills(player) >= PLAYER_KILLS_UNLOCK_PULSE;
    }

    /**
     * Bloodwake readiness reads only the shared player kill counter, with no awakened check, so it
     * always matches Moonwake. The bloodwake flags only stop the unlock announcement from
     * repeating.
     */
    public boolean isBloodwakeAbility1Unlocked(Player player) {
        return getPlayerKills(player) >= PLAYER_KILLS_UNLOCK_ORBIT;
    }

    public boolean isBloodwakeAbility2Unlocked(Player player) {
        return getPlayerKills(player) >= PLAYER_KILLS_UNLOCK_PULSE;
    }

    // ── Verdict path (Hunter's Verdict) ──────────────────────────────────

    /**
     * Tracks a player kill for the Hunter's Verdict path.
     * Verdict path uses player kills ONLY; mob kills do not count.
     * Kill 3 players → Sonic Boom unlock.
     * Kill 5 players → Marked for Judgment unlock.
     */
    public void handleVerdictPlayerKill(Player killer) {
        int current = getVerdictKills(killer);
        int newCount = current + 1;
        setVerdictKills(killer, newCount);

        // The flag makes each unlock announce only once. The counter keeps rising past the
        // thresholds.
        if (newCount >= KILLS_TO_UNLOCK_ABILITY_1 && !hasUnlockFlag(killer, verdictUnlock1Key)) {
            setUnlockFlag(killer, verdictUnlock1Key);
            killer.sendMessage(Messages.parse(
                "<gold><bold>⚔ Sonic Boom unlocked!</bold></gold> " +
                "<yellow>Right-click with Hunter's Verdict to fire a sonic beam.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(255, 140, 0), Color.fromRGB(255, 215, 0), "gold", "Sonic Boom");
        }
        if (newCount >= KILLS_TO_UNLOCK_ABILITY_2 && !hasUnlockFlag(killer, verdictUnlock2Key)) {
            setUnlockFlag(killer, verdictUnlock2Key);
            killer.sendMessage(Messages.parse(
                "<gold><bold>⚔ Marked for Judgment unlocked!</bold></gold> " +
                "<yellow>Sneak + Right-click with Hunter's Verdict to mark a target.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(255, 140, 0), Color.fromRGB(255, 215, 0), "gold", "Marked for Judgment");
        }
    }

    // ── Moonwake path ─────────────────────────────────────────────────────

    /**
     * Tracks a PLAYER kill on the Moonwake Blade.
     * Moonwake path: ONLY player kills drive all abilities and unlocks.
     *
     * Kill 3 players → Moon Shard unlock.
     * Kill 5 players → Moon Veil unlock.
     *
     * @return true if this kill newly awakened the Moonwake Blade
     */
    public boolean handleMoonwakePlayerKill(Player killer) {
        int current = getPlayerKills(killer);
        int newCount = current + 1;
        setPlayerKills(killer, newCount);

        // Order matters below. Moonwake unlocks come first, then the Bloodwake unlocks, which need
        // the awakened flag, then awakening. On the kill that awakens, the Bloodwake checks still
        // see the player as not awakened, so Crimson Orbit is announced on the next player kill.
        boolean justAwakened = false;

        // Kill 3 players → Moon Shard
        if (newCount >= PLAYER_KILLS_UNLOCK_ORBIT && !hasUnlockFlag(killer, moonwakeUnlock1Key)) {
            setUnlockFlag(killer, moonwakeUnlock1Key);
            killer.sendMessage(Messages.parse(
                "<aqua><bold>🌙 Moon Shard unlocked!</bold></aqua> " +
                "<yellow>Right-click with Moonwake to launch a crescent projectile.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(100, 180, 255), Color.fromRGB(200, 230, 255), "aqua", "Moon Shard");
        }
        // Kill 5 players → Moon Veil
        if (newCount >= PLAYER_KILLS_UNLOCK_PULSE && !hasUnlockFlag(killer, moonwakeUnlock2Key)) {
            setUnlockFlag(killer, moonwakeUnlock2Key);
            killer.sendMessage(Messages.parse(
                "<aqua><bold>🌙 Moon Veil unlocked!</bold></aqua> " +
                "<yellow>Sneak + Right-click with Moonwake to summon a protective ring.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(100, 180, 255), Color.fromRGB(200, 230, 255), "aqua", "Moon Veil");
        }

        // Bloodwake also listens to player kills (same counter)
        if (newCount >= PLAYER_KILLS_UNLOCK_ORBIT && !hasUnlockFlag(killer, bloodwakeUnlock1Key)
                && isAwakened(killer)) {
            setUnlockFlag(killer, bloodwakeUnlock1Key);
            killer.sendMessage(Messages.parse(
                "<dark_red><bold>🖤 Crimson Orbit unlocked!</bold></dark_red> " +
                "<yellow>Right-click with Bloodwake to summon orbiting crimson moons.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(220, 20, 60), Color.fromRGB(139, 0, 0), "dark_red", "Crimson Orbit");
        }
        if (newCount >= PLAYER_KILLS_UNLOCK_PULSE && !hasUnlockFlag(killer, bloodwakeUnlock2Key)
                && isAwakened(killer)) {
            setUnlockFlag(killer, bloodwakeUnlock2Key);
            killer.sendMessage(Messages.parse(
                "<dark_red><bold>🖤 Blood Moon Pulse unlocked!</bold></dark_red> " +
                "<yellow>Sneak + Right-click with Bloodwake to release a crimson shockwave.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(220, 20, 60), Color.fromRGB(139, 0, 0), "dark_red", "Blood Moon Pulse");
        }

        // Kill 3 players → also awakens Moonwake if not yet done
        if (!isAwakened(killer) && newCount >= PLAYER_KILLS_TO_AWAKEN) {
            // justAwakened is true only on the one kill that sets the flag. Once the player is
            // awakened, neither branch runs, so the stirring message stops.
            markAwakened(killer);
            justAwakened = true;
        } else if (!isAwakened(killer)) {
            // This is shown only before awakening, e.g. "Player kill 2/3".
            killer.sendMessage(Messages.parse(
                "<dark_red><bold>🖤 Bloodwake stirring...</bold></dark_red> " +
                "<yellow>Player kill <white><count>/<total></white>. Awaken at <total> kills.</yellow>",
                Placeholder.unparsed("count",  String.valueOf(newCount)),
                Placeholder.unparsed("total",  String.valueOf(PLAYER_KILLS_TO_AWAKEN))));
        }

        return justAwakened;
    }

    // ── Bloodwake path ────────────────────────────────────────────────────

    /**
     * Tracks a player kill on the Bloodwake Blade.
     * Fires when a PLAYER is killed (not mobs).
     * Kill 3 player kills → Crimson Orbit unlock.
     * Kill 5 player kills → Blood Moon Pulse unlock.
     */
    public void handleBloodwakePlayerKill(Player killer) {
        int current = getPlayerKills(killer);
        int newCount = current + 1;
        setPlayerKills(killer, newCount);

        // Unlike the Moonwake path, no awakened check is made here. The counter raised here is
        // shared, so Moonwake unlocks reached this way are announced on a later Moonwake kill.
        if (newCount >= PLAYER_KILLS_UNLOCK_ORBIT && !hasUnlockFlag(killer, bloodwakeUnlock1Key)) {
            setUnlockFlag(killer, bloodwakeUnlock1Key);
            killer.sendMessage(Messages.parse(
                "<dark_red><bold>🖤 Crimson Orbit unlocked!</bold></dark_red> " +
                "<yellow>Right-click with Bloodwake to summon orbiting crimson moons.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(220, 20, 60), Color.fromRGB(139, 0, 0), "dark_red", "Crimson Orbit");
        }
        if (newCount >= PLAYER_KILLS_UNLOCK_PULSE && !hasUnlockFlag(killer, bloodwakeUnlock2Key)) {
            setUnlockFlag(killer, bloodwakeUnlock2Key);
            killer.sendMessage(Messages.parse(
                "<dark_red><bold>🖤 Blood Moon Pulse unlocked!</bold></dark_red> " +
                "<yellow>Sneak + Right-click with Bloodwake to release a crimson shockwave.</yellow>"));
            playUnlockFirework(killer, Color.fromRGB(220, 20, 60), Color.fromRGB(139, 0, 0), "dark_red", "Blood Moon Pulse");
        }
    }

    // ── Sword-specific unlock firework ────────────────────────────────────

    /**
     * Plays a firework + particle burst styled after each sword's theme.
     *
     * @param player    The player to send the effect to.
     * @param swordType One of: "verdict", "moonwake", "bloodwake", "riftpiercer"
     *                  (or their short aliases), or any other type for a
     *                  randomly coloured burst.
     * @param abilityName Name shown in the success message (e.g. "Sonic Boom").
     */
    public void playUnlockFxForSword(Player player, String swordType, String abilityName) {
        // Fallback if no custom message supplied
        if (abilityName == null || abilityName.isEmpty()) abilityName = "Test Ability";

        // A null swordType falls to the default case. Lowercasing makes names case-insensitive.
        switch (swordType == null ? "" : swordType.toLowerCase()) {
            // Hunter's Verdict — orange + gold
            case "verdict", "blade", "hunter" ->
                playUnlockFirework(player,
                    Color.fromRGB(255, 140, 0), Color.fromRGB(255, 215, 0),
                    "gold", abilityName);

            // Moonwake — icy blue + cyan
            case "moonwake", "moon" ->
                playUnlockFirework(player,
                    Color.fromRGB(100, 180, 255), Color.fromRGB(200, 230, 255),
                    "aqua", abilityName);

            // Bloodwake — crimson + dark red
            case "bloodwake", "blood" ->
                playUnlockFirework(player,
                    Color.fromRGB(220, 20, 60), Color.fromRGB(139, 0, 0),
                    "dark_red", abilityName);

            // Rift Piercer — void purple + light purple
            case "riftpiercer", "rift" ->
                playUnlockFirework(player,
                    Color.fromRGB(150, 0, 200), Color.fromRGB(200, 80, 255),
                    "light_purple", abilityName);

            default ->
                // Fallback: random colours with a white chat message
                playUnlockFirework(player,
                    Color.fromRGB((int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255)),
                    Color.fromRGB((int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255)),
                    "white", abilityName);
        }
    }

    /**
     * Spawns a short-fuse aesthetic firework and a softer ring of particles
     * at a reduced scale for a lighter "unlock" feel.
     *
     * @param player     The player to show the effect to.
     * @param primary    Main firework colour.
     * @param secondary  Secondary firework colour.
     * @param chatColor  MiniMessage colour tag name (e.g. "gold", "aqua").
     * @param abilityName Human-readable ability name for the sub-message.
     */
    public void playUnlockFirework(Player player, Color primary, Color secondary,
                                   String chatColor, String abilityName) {
        // Effects centre one block above the player's feet.
        Location loc = player.getLocation().add(0, 1, 0);

        // ── Short-fuse aesthetic firework ────────────────────────────────
        try {
            Entity entity = player.getWorld().spawnEntity(loc, EntityType.FIREWORK_ROCKET);
            Firework fw = (Firework) entity;
            // Power 0 gives the shortest flight. The rocket is detonated one tick later anyway, so
            // it barely rises.
            FireworkMeta meta = fw.getFireworkMeta();
            // Keep it quick and simple — small flash, minimal blast
            meta.setPower(0);
            FireworkEffect effect = FireworkEffect.builder()
                .withColor(primary, secondary)
                .withFade(Color.WHITE)
                .with(FireworkEffect.Type.BURST)   // smaller blast than BALL_LARGE
                .withFlicker()
                .build();
            meta.addEffect(effect);
            fw.setFireworkMeta(meta);
            fw.setSilent(true);
            // Detonate on the very next tick for an immediate aesthetic pop
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The rocket may already be gone by then, so any failure is ignored.
                try { fw.detonate(); } catch (Exception ignored) {}
            }, 1L);
        } catch (Exception e) {
            // A spawn failure is only logged; the particles, sounds and message still follow.
            plugin.getLogger().warning("[PriraRex] Could not spawn unlock firework: " + e.getMessage());
        }

        // ── Always-present particle sparks ───────────────────────────────
        // Sword-coloured dust ring
        Particle.DustOptions swordGlow =
            new Particle.DustOptions(primary, 1.5f);
        for (int i = 0; i < 20; i++) {
            // 20 points sit 18 degrees apart at radius 1.5. dy = sin(2·angle)·0.5 + 0.5 runs from
            // 0 to 1, so the ring waves up and down twice per turn.
            double angle = i * 2 * Math.PI / 20;
            double dx = Math.cos(angle) * 1.5;
            double dy = Math.sin(angle * 2) * 0.5 + 0.5;
            double dz = Math.sin(angle) * 1.5;
            player.getWorld().spawnParticle(Particle.DUST,
                loc.clone().add(dx, dy, dz), 1, 0, 0, 0, 0, swordGlow);
        }
        // Star sparkle
        player.getWorld().spawnParticle(Particle.END_ROD,
            loc, 16, 0.5, 0.8, 0.5, 0.05);

        // ── Sounds ───────────────────────────────────────────────────────
        player.playSound(player.getLocation(),
            Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
        player.playSound(player.getLocation(),
            Sound.BLOCK_BEACON_POWER_SELECT, 0.6f, 1.5f);

        // ── Flavour message ──────────────────────────────────────────────
        player.sendMessage(Messages.parse(
            "<" + chatColor + "><italic>Your sword glows stronger... " +
            "<bold>" + abilityName + "</bold> resonates within it.</italic></" + chatColor + ">"));
    }

    // ── Mob kill tracking ─────────────────────────────────────────────────

    /**
     * Records a mob kill for the Moonwake Blade counter only.
     * Does NOT awaken the sword or trigger any ability unlocks.
     */
    public void handleMoonwakeMobKill(Player killer) {
        addMobKill(killer);
    }

    // ── Unlock flag helpers ───────────────────────────────────────────────

    private boolean hasUnlockFlag(Player player, NamespacedKey key) {
        // Flags are set once and never cleared in this class.
        return player.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    private void setUnlockFlag(Player player, NamespacedKey key) {
        player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
    }

    // ── Blood Moon event ──────────────────────────────────────────────────

    /** Triggers the Blood Moon event and moves every world to a full-moon night. */
    public void triggerBloodMoon(Player triggeredBy) {
        bloodMoonActive     = true;
        // Expiry is counted in server ticks, not wall time. At 20 ticks per second, 1200 ticks is
        // the 60 seconds promised by the broadcasts and the log line, so change them together.
        bloodMoonExpiryTick = Bukkit.getCurrentTick() + BLOOD_MOON_DURATION_TICKS;
        // Set each world to tick 14000 (night) of the start of its 8-day moon cycle so a full moon renders.
        for (World world : Bukkit.getWorlds()) {
            long currentFullTime = world.getFullTime();
            // A moon cycle is 8 days of 24000 ticks, 192000 in all. This rounds the world's full
            // time down to the start of its current cycle, where the moon is full. Example: full
            // time 500000 gives 384000.
            long baseMultiple = (currentFullTime / 192000L) * 192000L;

            // Tick 14000 of a day is night, so the full moon is in the sky. In the example the
            // target is 398000.
            long targetFullTime = baseMultiple + 14000L;

            // The clock only ever moves forward. If the world is already past this cycle's
            // full-moon night, the next cycle's night is used instead. Example: 500000 is past
            // 398000, so the target becomes 590000. A full time exactly equal to the target is
            // left as it is.
            if (currentFullTime > targetFullTime) {
                targetFullTime += 192000L;
            }

            world.setFullTime(targetFullTime);
        }
        Bukkit.broadcast(Messages.parse(
            "<dark_red><bold>🩸 The Blood Moon has risen.</bold></dark_red>"));
        Bukkit.broadcast(Messages.parse(
            "<red>Bloodwake holders gain Fire Resistance for 60 seconds.</red>"));
        // Dramatic event sounds for all online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 0.5f);
            p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 0.4f, 0.7f);
        }
        // Update online Bloodwake holders immediately
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only the main hand is checked. Holders who pick the sword up later are covered by
            // BloodMoonPassiveTask instead.
            if (!customItems.isBloodwakeSword(p.getInventory().getItemInMainHand())) continue;
            p.getWorld().spawnParticle(
                Particle.FLAME, p.getLocation().add(0, 1, 0), 16, 0.5, 1.0, 0.5, 0.05);
            p.addPotionEffect(new PotionEffect(
                PotionEffectType.FIRE_RESISTANCE, BLOOD_MOON_DURATION_TICKS, 0, false, true, true));
        }
        plugin.getLogger().info("[PriraRex] Blood moon triggered by " +
            (triggeredBy != null ? triggeredBy.getName() : "console") +
            " — lasts 60 seconds. (Sky phase set to full moon.)");
    }

    public boolean isBloodMoonActive() {
        if (!bloodMoonActive) return false;
        // The strict comparison keeps the event active through the expiry tick itself. The flag is
        // cleared lazily here, so it stays true until something asks after expiry.
        if (Bukkit.getCurrentTick() > bloodMoonExpiryTick) {
            bloodMoonActive = false;
            return false;
        }
        return true;
    }

    // ── Crimson Orbit ─────────────────────────────────────────────────────

    /**
     * Fires Crimson Orbit for the given player.
     * Requires Bloodwake ability 1 unlocked (3 player kills).
     * Spawns 3 crimson moons orbiting the player for 200 ticks.
     * Each moon strikes one nearby entity once for 6 damage, fire and slowness.
     */
    public void triggerCrimsonOrbit(Player player) {
        // Spectators are turned away silently, before the unlock message and before the cooldown
        // is touched.
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        if (!isBloodwakeAbility1Unlocked(player)) {
            player.sendMessage(Messages.parse(
                "<red>Crimson Orbit unlocks at <yellow>3 player kills</yellow> " +
                    "with Bloodwake. You have <white><count></white>.</red>",
                Placeholder.unparsed("count", String.valueOf(getPlayerKills(player)))));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }
        long cooldownMs = plugin.getConfig().getLong("features.crimson-orbit-cooldown-ms", 10000L);
        long last = player.getPersistentDataContainer()
            .getOrDefault(orbitCooldownKey, PersistentDataType.LONG, 0L);
        // The cooldown uses wall-clock milliseconds kept in the player's persistent data. With no
        // stored time, last is 0 and the check passes. Example: with a 10000 ms cooldown and the
        // last use 4000 ms ago, remaining is 6000 and the use is refused. A cooldown of 0 or less
        // turns the check off.
        long remaining = cooldownMs - (System.currentTimeMillis() - last);
        if (remaining > 0 && cooldownMs > 0) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }
        // The timestamp is written only after all checks pass, so refused attempts never restart
        // the cooldown.
        player.getPersistentDataContainer()
            .set(orbitCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());

        long expiryTick = Bukkit.getCurrentTick() + CRIMSON_ORBIT_DURATION_TICKS;
        // This replaces any orbit the player already has with 3 fresh moons and a new expiry.
        activeOrbits.put(player.getUniqueId(), new OrbitState(expiryTick, 3));

        player.getWorld().playSound(player.getLocation(),
            Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 0.6f);
        player.sendMessage(Messages.parse(
            "<dark_red><bold>🖤 Crimson Orbit activated!</bold></dark_red> " +
            "<yellow>3 crimson moons orbit you for 8 seconds.</yellow>"));
    }

    // ── Blood Pulse ───────────────────────────────────────────────────────

    /**
     * Fires Blood Pulse for the given player.
     * Requires Bloodwake ability 2 unlocked (5 player kills).
     * Grants Resistance II for 3 seconds and spawns an expanding crimson ring.
     */
    public void triggerBloodMoonPulse(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        if (!isBloodwakeAbility2Unlocked(player)) {
            player.sendMessage(Messages.parse(
                "<red>Blood Moon Pulse unlocks at <yellow>5 player kills</yellow> " +
                    "with Bloodwake. You have <white><count></white>.</red>",
                Placeholder.unparsed("count", String.valueOf(getPlayerKills(player)))));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }
        long cooldownMs = plugin.getConfig().getLong("features.blood-pulse-cooldown-ms", 20000L);
        long last = player.getPersistentDataContainer()
            .getOrDefault(pulseCooldownKey, PersistentDataType.LONG, 0L);
        // Same cooldown rules as Crimson Orbit, with its own key and a 20000 ms default.
        long remaining = cooldownMs - (System.currentTimeMillis() - last);
        if (remaining > 0 && cooldownMs > 0) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }
        player.getPersistentDataContainer()
            .set(pulseCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());

        // Amplifier 1 is Resistance II. 60 ticks are the 3 seconds the message states.
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.RESISTANCE, BLOOD_PULSE_RESISTANCE_TICKS, 1, false, true, true));
        player.getWorld().playSound(player.getLocation(),
            Sound.ENTITY_WARDEN_SONIC_BOOM, 0.8f, 0.5f);
        player.sendMessage(Messages.parse(
            "<dark_red><bold>🖤 Blood Moon Pulse released!</bold></dark_red> " +
            "<yellow>Resistance II for 3 seconds.</yellow>"));

        // Each pulse gets its own task that is never tracked, so overlapping pulses draw
        // independently.
        new BloodPulseShockwaveTask(player).runTaskTimer(plugin, 0L, 2L);
    }

    // ── OrbitState ────────────────────────────────────────────────────────

    private static final class OrbitState {
        final long expiryTick;
        /**
         * Counts down from 3 in OrbitTask, one per hit.
         */
        int moonsRemaining;
        OrbitState(long expiryTick, int moonsRemaining) {
            this.expiryTick     = expiryTick;
            this.moonsRemaining = moonsRemaining;
        }
    }

    // ── Inner Classes / Tasks ─────────────────────────────────────────────

    /** Ticks every tick — spins Crimson Orbit particles and deals proximity damage. */
    private final class OrbitTask extends BukkitRunnable {
        @Override
        public void run() {
            long currentTick = Bukkit.getCurrentTick();
            // This iterates over a copy of the keys because entries are removed inside the loop.
            // The get below can still return null if an entry went away meanwhile, e.g. through
            // stop().
            for (UUID uuid : activeOrbits.keySet().toArray(new UUID[0])) {
                OrbitState state = activeOrbits.get(uuid);
                if (state == null) continue;
                // Strict comparison: the orbit still runs on its expiry tick.
                if (currentTick > state.expiryTick) { activeOrbits.remove(uuid); continue; }
                Player player = Bukkit.getPlayer(uuid);
                // A player who goes offline loses the orbit for good.
                if (player == null || !player.isOnline()) { activeOrbits.remove(uuid); continue; }

                Location center = player.getLocation().add(0, 1, 0);
                // 0.4 radians per tick is about one turn every 16 ticks. The angle is taken from
                // the server tick, so all orbits spin in step.
                double time   = currentTick * 0.4;
                double radius = 1.8;

                // ── Particle orbit ring ───────────────────────────────────
                Particle.DustOptions crimson = new Particle.DustOptions(
                    Color.fromRGB(220, 20, 60), 1.2f);
                // Moons are spaced a fixed third of a turn apart (0, 120 and 240 degrees), so
                // spent moons leave a gap and the rest keep their places. With none left, nothing
                // is drawn, but the entry stays until it expires.
                for (int i = 0; i < state.moonsRemaining; i++) {
                    double angle = time + (i * 2 * Math.PI / 3);
                    double dx = Math.cos(angle) * radius;
                    double dy = Math.sin(time * 1.5 + i) * 0.3;
                    double dz = Math.sin(angle) * radius;
                    center.getWorld().spawnParticle(
                        Particle.DUST,
                        center.clone().add(dx, dy, dz), 1, 0, 0, 0, 0, crimson);
                    center.getWorld().spawnParticle(
                        Particle.FLAME,
                        center.clone().add(dx, dy, dz), 1, 0, 0, 0, 0);
                }

                // Hit checks — every 4 ticks so fire/damage isn't applied every single tick
                if (state.moonsRemaining > 0 && currentTick % 4 == 0) {
                    // Hits are checked only on ticks divisible by 4. The first hit can therefore
                    // come up to 3 ticks after activation, and at most one moon is spent per 4
                    // ticks. The search is a box reaching 4 blocks each way on every axis, not a
                    // sphere.
                    for (Entity entity : player.getNearbyEntities(
                            CRIMSON_ORBIT_PROXIMITY_BLOCKS,
                            CRIMSON_ORBIT_PROXIMITY_BLOCKS,
                            CRIMSON_ORBIT_PROXIMITY_BLOCKS)) {
                        if (!(entity instanceof LivingEntity living)) continue;
                        if (entity.getUniqueId().equals(player.getUniqueId())) continue;

                        // Apply damage via a MAGIC source attributed to the caster
                        DamageSource source =
                            DamageSource.builder(
                                DamageType.MAGIC)
                            .withDirectEntity(player)
                            .withCausingEntity(player)
                            .build();
                        // The caster is set as both direct and causing entity, so the hit and any
                        // resulting kill are credited to the player.
                        living.damage(CRIMSON_ORBIT_DAMAGE, source);
                        living.setFireTicks(CRIMSON_ORBIT_FIRE_TICKS);
                        living.addPotionEffect(new PotionEffect(
                            PotionEffectType.SLOWNESS, CRIMSON_ORBIT_SLOWNESS_TICKS, 1, false, true, true));

                        // Impact particles directly on the entity
                        Location impactLoc = living.getLocation().add(0, 1, 0);
                        living.getWorld().spawnParticle(Particle.FLAME,
                            impactLoc, 24, 0.4, 0.4, 0.4, 0.1);
                        living.getWorld().spawnParticle(Particle.LAVA,
                            impactLoc, 12, 0.4, 0.4, 0.4, 0.0);
                        living.getWorld().spawnParticle(
                            Particle.DUST,
                            impactLoc, 16, 0.4, 0.4, 0.4, 0, crimson);
                        living.getWorld().playSound(impactLoc,
                            Sound.ENTITY_BLAZE_HURT, 0.9f, 0.6f);
                        living.getWorld().playSound(impactLoc,
                            Sound.BLOCK_FIRE_AMBIENT, 0.7f, 1.0f);
                        living.getWorld().playSound(impactLoc,
                            Sound.ENTITY_GENERIC_EXTINGUISH_FIRE, 0.5f, 0.5f);

                        // One moon is spent per hit
                        state.moonsRemaining--;
                        // Only the first living entity found is struck per check, at the cost of
                        // one moon. Which one is first depends on the order getNearbyEntities
                        // returns.
                        break;
                    }
                }
            }
        }
    }

    /** Ticks every 2 ticks — expanding crimson shockwave ring. */
    private final class BloodPulseShockwaveTask extends BukkitRunnable {
        private final Player caster;
        private int ticksLived = 0;
        private static final int MAX_TICKS = 40;

        BloodPulseShockwaveTask(Player caster) { this.caster = caster; }

        @Override
        public void run() {
            if (!caster.isOnline()) { cancel(); return; }
            ticksLived += 2;
            if (ticksLived > MAX_TICKS) { cancel(); return; }
            // The ring is recentred on the caster each run, so it follows them rather than staying
            // where it was released.
            Location center = caster.getLocation();
            // ticksLived is raised before the check, so rings are drawn at 2, 4 … 40. That is 20
            // rings, with radius growing from 1 to 20 blocks.
            double radius = ticksLived * 0.5;
            Particle.DustOptions crimson = new Particle.DustOptions(
                Color.fromRGB(220, 20, 60), 1.5f);
            int points = 32;
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                double dx = Math.cos(angle) * radius;
                double dz = Math.sin(angle) * radius;
                center.getWorld().spawnParticle(
                    Particle.DUST,
                    center.clone().add(dx, 0.2, dz), 1, 0, 0, 0, 0, crimson);
                center.getWorld().spawnParticle(
                    Particle.FLAME,
                    center.clone().add(dx, 0.2, dz), 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Ticks every 10 ticks — while the Blood Moon is active, keeps Fire
     * Resistance topped up on Bloodwake holders and spawns crimson sparks
     * at their sword hand.
     */
    private final class BloodMoonPassiveTask extends BukkitRunnable {
        @Override
        public void run() {
            // Asking here also clears the active flag once the event has expired.
            if (!isBloodMoonActive()) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                ItemStack main = player.getInventory().getItemInMainHand();
                if (!customItems.isBloodwakeSword(main)) continue;
                // A 60-tick effect refreshed every 10 ticks never lapses while the sword is held
                // during the event. Once the sword leaves the main hand or the event ends, the
                // effect runs out within 60 ticks. Particles and icon are hidden.
                player.addPotionEffect(new PotionEffect(
                    PotionEffectType.FIRE_RESISTANCE, 60, 0, false, false, false));
                // Crimson sparks just in front of the wielder
                Location handLoc = player.getLocation().add(0, 1.2, 0)
                    .add(player.getLocation().getDirection().multiply(0.5));
                Particle.DustOptions crimson = new Particle.DustOptions(
                    Color.fromRGB(220, 20, 60), 1.0f);
                player.getWorld().spawnParticle(Particle.DUST,
                    handLoc, 4, 0.3, 0.4, 0.3, 0, crimson);
                player.getWorld().spawnParticle(
                    Particle.FLAME, handLoc, 2, 0.2, 0.3, 0.2, 0);
            }
        }
    }
}

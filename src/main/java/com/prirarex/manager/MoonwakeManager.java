package com.prirarex.manager;

import com.prirarex.PriraRex;
import com.prirarex.items.CustomItems;
import com.prirarex.util.Messages;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Manages Moonwake sword abilities and passive effects.
 *
 * <p>Moonwake is a defensive utility sword themed around moonlight:
 *
 * <h3>Passive: Lunar Glow</h3>
 * <ul>
 *   <li>At night, particles intensify as time approaches midnight.</li>
 *   <li>When a full moon is triggered, particles become dense and frequent everywhere.</li>
 * </ul>
 *
 * <h3>Ability 1: Moon Shard</h3>
 * <ul>
 *   <li>Launches a crescent-shaped projectile that moves forward each tick.</li>
 *   <li>Deals damage on contact with entities and stops at solid blocks.</li>
 *   <li>During night hours: longer range and higher damage.</li>
 *   <li>Base cooldown: 6 seconds.</li>
 * </ul>
 *
 * <h3>Ability 2: Moon Veil</h3>
 * <ul>
 *   <li>Grants 60 ticks (3 seconds) of incoming-damage reduction.</li>
 *   <li>At night, grants 100 ticks (5 seconds) and higher reduction.</li>
 *   <li>Base cooldown: 12 seconds.</li>
 * </ul>
 *
 * <h3>Full Moon Event</h3>
 * <ul>
 *   <li>Triggered via {@link #triggerFullMoon(Player)}.</li>
 *   <li>Sky phase is set to full moon.</li>
 *   <li>All online Moonwake holders gain Speed III for a brief burst.</li>
 *   <li>Passive particles intensify for 60 seconds on all Moonwake holders.</li>
 * </ul>
 */
public final class MoonwakeManager {

    /**
     * Used when the config key is missing. A configured value of 0 or less turns the cooldown off,
     * because the check in triggerMoonShard also requires the cooldown to be positive.
     */
    public static final long MOON_SHARD_COOLDOWN_MS_DEFAULT = 6000L;
    public static final long MOON_VEIL_COOLDOWN_MS_DEFAULT = 12000L;

    public static final int MOON_VEIL_DURATION_TICKS = 60;
    public static final int MOON_VEIL_DURATION_TICKS_NIGHT = 100;

    public static final double MOON_SHARD_RANGE = 12.0;
    public static final double MOON_SHARD_RANGE_NIGHT = 16.0;
    public static final double MOON_SHARD_DAMAGE = 4.0;
    public static final double MOON_SHARD_DAMAGE_NIGHT = 6.0;

    public static final double MOON_VEIL_KNOCKBACK_RADIUS = 3.0;
    public static final double MOON_VEIL_KNOCKBACK_RADIUS_NIGHT = 4.0;

    private final PriraRex plugin;
    private final CustomItems customItems;

    private final NamespacedKey shardCooldownKey;
    private final NamespacedKey veilCooldownKey;
    private final NamespacedKey veilActiveKey;

    private int lunarGlowTaskId = -1;
    private int moonVeilTaskId = -1;
    private int fullMoonTaskId = -1;

    /**
     * Active Moon Veil sessions: UUID → veil state.
     */
    private final ConcurrentHashMap<UUID, VeilState> activeVeils = new ConcurrentHashMap<>();

    /**
     * True when a full moon event is active.
     */
    private volatile boolean fullMoonActive = false;
    /**
     * Measured on the server tick counter, not world time, so changing a world's time does not
     * shorten or extend the event.
     */
    private long fullMoonExpiryTick = 0;

    /**
     * 20 ticks per second × 60 = 1200 ticks.
     */
    private static final long FULL_MOON_DURATION_TICKS = 20L * 60L; // 60 seconds

    public MoonwakeManager(PriraRex plugin, CustomItems customItems) {
        this.plugin = plugin;
        this.customItems = customItems;
        this.shardCooldownKey = new NamespacedKey(plugin, "moon_shard_cd");
        this.veilCooldownKey = new NamespacedKey(plugin, "moon_veil_cd");
        this.veilActiveKey = new NamespacedKey(plugin, "moon_veil_active");
    }

    public void start() {
        // Periods are 8 ticks for the glow, 2 ticks for the veil rings and 60 ticks for the
        // full-moon speed refresh. FullMoonTask's 80-tick effect relies on the 60-tick period.
        lunarGlowTaskId = new LunarGlowTask().runTaskTimer(plugin, 0L, 8L).getTaskId();
        moonVeilTaskId = new MoonVeilTask().runTaskTimer(plugin, 0L, 2L).getTaskId();
        fullMoonTaskId = new FullMoonTask().runTaskTimer(plugin, 0L, 60L).getTaskId();
        plugin.getLogger().info("[PriraRex] MoonwakeManager started.");
    }

    public void stop() {
        if (lunarGlowTaskId != -1) Bukkit.getScheduler().cancelTask(lunarGlowTaskId);
        if (moonVeilTaskId != -1) Bukkit.getScheduler().cancelTask(moonVeilTaskId);
        if (fullMoonTaskId != -1) Bukkit.getScheduler().cancelTask(fullMoonTaskId);
        // Clearing the map makes isVeilActive return false at once for everyone.
        activeVeils.clear();
        fullMoonActive = false;
    }

    // ── Full Moon ────────────────────────────────────────────────────────────

    /**
     * Triggers a full moon event lasting {@value #FULL_MOON_DURATION_TICKS} ticks.
     * Sets the sky phase to full moon in all worlds and grants Speed III
     * to all online Moonwake holders.
     *
     * @param triggeredBy the player who triggered it, or {@code null} for the console
     */
    public void triggerFullMoon(Player triggeredBy) {
        fullMoonActive = true;
        // The expiry is fixed here, so triggering again while a full moon is active restarts the
        // 60 seconds rather than adding to them.
        fullMoonExpiryTick = Bukkit.getCurrentTick() + FULL_MOON_DURATION_TICKS;

        for (World world : Bukkit.getWorlds()) {
            long currentFullTime = world.getFullTime();
            // The moon phase cycle spans 8 days (192000 ticks); its first day is the full moon.
            // Move to tick 14000 (night) of the current cycle's full moon day.
            long baseMultiple = (currentFullTime / 192000L) * 192000L;
            // If full time is 200000, the cycle base is 192000 and the target is 206000. If full
            // time is 210000 instead, it is already past that point, so the target becomes 398000.
            // The world clock only ever moves forward or stays put.
            long targetFullTime = baseMultiple + 14000L;
            // If we're already past that point, advance to the next cycle
            if (currentFullTime > targetFullTime) {
                targetFullTime += 192000L;
            }
            world.setFullTime(targetFullTime);
        }

        // Announce to all online players
        Bukkit.broadcast(Messages.parse(
                "<dark_blue><bold>🌙 The full moon has risen.</bold></dark_blue>"));
        Bukkit.broadcast(Messages.parse(
                "<aqua>Moonwake holders gain Speed III for 60 seconds.</aqua>"));

        // The sounds play for every online player, while speed below goes only to players holding
        // Moonwake in the main hand.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 0.7f);
            p.playSound(p.getLocation(), Sound.BLOCK_BELL_USE, 0.5f, 0.5f);
        }

        // Grant speed III to Moonwake holders
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!customItems.isMoonwakeSword(p.getInventory().getItemInMainHand())) continue;
            p.getWorld().spawnParticle(Particle.END_ROD,
                    p.getLocation().add(0, 1, 0), 8, 0.5, 1.0, 0.5, 0.1);
            // Amplifier 2 is Speed III, and 100 ticks is 5 seconds. FullMoonTask keeps renewing it
            // for the rest of the event.
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 2, false, true, true));
        }

        plugin.getLogger().info("[PriraRex] Full moon triggered by "
                + (triggeredBy != null ? triggeredBy.getName() : "console") + " — lasts 60 seconds. (Sky phase set to full moon.)");
    }

    public boolean isFullMoonActive() {
        if (!fullMoonActive) return false;
        // Strictly greater, so the event still counts as active on its expiry tick. The flag is
        // cleared lazily here on the first read after expiry.
        if (Bukkit.getCurrentTick() > fullMoonExpiryTick) {
            fullMoonActive = false;
            return false;
        }
        return true;
    }

    // ── Night Detection ───────────────────────────────────────────────────────

    /**
     * Returns {@code true} if it is currently night (time ≥ 13 000 && time ≤ 23 000).
     */
    private boolean isNight(long time) {
        // Uses time of day (0–23999), and both bounds are inclusive.
        return time >= 13_000 && time <= 23_000;
    }

    private boolean isNight(Location loc) {
        // A location without a world counts as day.
        if (loc.getWorld() == null) return false;
        return isNight(loc.getWorld().getTime());
    }

    // ── Ability Triggers ──────────────────────────────────────────────────────

    /**
     * Fires a Moon Shard projectile.
     * <p>During night, the shard has a longer range and deals more damage.
     *
     * @param player the player using the ability
     */
    public void triggerMoonShard(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        
        // Check if Moonwake Ability 1 is unlocked
        if (plugin.getBloodwakeManager() != null) {
            if (!plugin.getBloodwakeManager().isMoonwakeAbility1Unlocked(player)) {
                int kills = plugin.getBloodwakeManager().getPlayerKills(player);
                player.sendMessage(Messages.parse(
                        "<red>Moon Shard unlocks at <yellow>3 player kills</yellow> with Moonwake. You have <white><count></white>.</red>",
                        Placeholder.unparsed("count", String.valueOf(kills))));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
                return;
            }
        }

        long shardCooldownMs = plugin.getConfig().getLong("features.moon-shard-cooldown-ms", MOON_SHARD_COOLDOWN_MS_DEFAULT);
        long now = System.currentTimeMillis();
        // Stored on the player's persistent data container, so the cooldown survives relogging.
        // The 0 default means a first use is never blocked.
        long lastShard = player.getPersistentDataContainer().getOrDefault(shardCooldownKey, PersistentDataType.LONG, 0L);

        // Example: a 6000 ms cooldown used 2000 ms ago leaves 4000 ms remaining, so the cast is
        // refused with only a sound.
        long remaining = shardCooldownMs - (now - lastShard);
        if (remaining > 0L && shardCooldownMs > 0L) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }

        // The cooldown is recorded before the projectile exists, so every accepted cast consumes
        // it.
        player.getPersistentDataContainer().set(shardCooldownKey, PersistentDataType.LONG, now);

        // Night is sampled once at cast time. Damage, range and visuals stay fixed for the whole
        // flight even if dawn arrives.
        boolean nightBuff = isNight(player.getLocation());
        double damage = nightBuff ? MOON_SHARD_DAMAGE_NIGHT : MOON_SHARD_DAMAGE;
        double range = nightBuff ? MOON_SHARD_RANGE_NIGHT : MOON_SHARD_RANGE;

        // Runs every tick, and the projectile cancels itself on range, a block hit or the caster
        // going offline.
        new MoonShardProjectile(player, damage, range, nightBuff).runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Activates the Moon Veil defensive barrier.
     * <p>During night, the veil lasts longer and reduces more damage.
     *
     * @param player the player using the ability
     */
    public void triggerMoonVeil(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        // Check if Moonwake Ability 2 is unlocked
        if (plugin.getBloodwakeManager() != null) {
            if (!plugin.getBloodwakeManager().isMoonwakeAbility2Unlocked(player)) {
                int kills = plugin.getBloodwakeManager().getPlayerKills(player);
                player.sendMessage(Messages.parse(
                        "<red>Moon Veil unlocks at <yellow>5 player kills</yellow> with Moonwake. You have <white><count></white>.</red>",
                        Placeholder.unparsed("count", String.valueOf(kills))));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
                return;
            }
        }

        long veilCooldownMs = plugin.getConfig().getLong("features.moon-veil-cooldown-ms", MOON_VEIL_COOLDOWN_MS_DEFAULT);
        long now = System.currentTimeMillis();
        long lastVeil = player.getPersistentDataContainer().getOrDefault(veilCooldownKey, PersistentDataType.LONG, 0L);

        long remaining = veilCooldownMs - (now - lastVeil);
        if (remaining > 0L && veilCooldownMs > 0L) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }

        player.getPersistentDataContainer().set(veilCooldownKey, PersistentDataType.LONG, now);

        boolean nightBuff = isNight(player.getLocation());
        int durationTicks = nightBuff ? MOON_VEIL_DURATION_TICKS_NIGHT : MOON_VEIL_DURATION_TICKS;
        // Expiry is in server ticks, matching the comparisons in isVeilActive and MoonVeilTask.
        long expiryTick = Bukkit.getCurrentTick() + durationTicks;

        // Replaces any existing veil for this player, resetting both its expiry and its night
        // flag.
        VeilState veil = new VeilState(expiryTick, nightBuff);
        activeVeils.put(player.getUniqueId(), veil);
        player.getPersistentDataContainer().set(veilActiveKey, PersistentDataType.BYTE, (byte) 1);

        player.getWorld().spawnParticle(Particle.FLASH, player.getLocation().add(0, 1, 0), nightBuff ? 3 : 1);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.8f, 1.5f);

        // Removal is scheduled for the same duration as the expiry. The data-container flag is
        // only removed if the player is still online at that moment.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Only this cast's veil is removed; a veil recast since then lasts its own duration.
            activeVeils.remove(player.getUniqueId(), veil);
            if (player.isOnline()) {
                player.getPersistentDataContainer().remove(veilActiveKey);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.5f);
            }
        }, durationTicks);
    }

    /**
     * Returns {@code true} if {@code playerUuid} has an active Moon Veil.
     */
    public boolean isVeilActive(UUID playerUuid) {
        VeilState state = activeVeils.get(playerUuid);
        if (state == null) return false;
        // Strict comparison keeps the veil active on its expiry tick. Expired entries are removed
        // lazily here as well as by MoonVeilTask.
        if (Bukkit.getCurrentTick() > state.expiryTick) {
            activeVeils.remove(playerUuid);
            return false;
        }
        return true;
    }

    /**
     * Returns the active veil state for {@code playerUuid}, or null.
     */
    public VeilState getVeilState(UUID playerUuid) {
        VeilState state = activeVeils.get(playerUuid);
        if (state == null) return null;
        if (Bukkit.getCurrentTick() > state.expiryTick) {
            activeVeils.remove(playerUuid);
            return null;
        }
        return state;
    }

    /**
     * Returns the damage reduction fraction (0.0–1.0) applied by the current veil.
     * During night, 50% reduction; otherwise 35%.
     * Returns 0.0 if no veil is active.
     */
    public double getDamageReduction(UUID playerUuid) {
        VeilState state = getVeilState(playerUuid);
        if (state == null) return 0.0;
        // The reduction follows whether it was night at cast time, not the current time of day.
        return state.nightBuff ? 0.50 : 0.35;
    }

    // ── State Record ──────────────────────────────────────────────────────────

    public static final class VeilState {
        final long expiryTick;
        final boolean nightBuff;

        VeilState(long expiryTick, boolean nightBuff) {
            this.expiryTick = expiryTick;
            this.nightBuff = nightBuff;
        }
    }

    // ── Tasks ─────────────────────────────────────────────────────────────────

    /**
     * Renders constant silvery-white lunar glow around Moonwake holders.
     * <p>At night, as time approaches midnight (18 000 ticks), particles become brighter.
     * <p>Full moon boosts everything.
     */
    private final class LunarGlowTask extends BukkitRunnable {
        @Override
        public void run() {
            boolean fullMoon = isFullMoonActive();
            for (Player player : Bukkit.getOnlinePlayers()) {
                ItemStack mainHand = player.getInventory().getItemInMainHand();
                if (!customItems.isMoonwakeSword(mainHand)) continue;

                long time = player.getWorld().getTime();
                boolean night = isNight(time);

                // "Brightness" is 0.0 during day, rising toward midnight (18000) during night.
                double brightness;
                if (night) {
                    // Distance from midnight (18000), mapped to [0,1].
                    brightness = computeBrightness(time);
                } else {
                    brightness = 0.0;
                }

                // A full moon overrides time of day, giving midnight-level brightness even at
                // noon.
                if (fullMoon) brightness = 1.0;

                Location handLoc = player.getLocation().add(0, 1.2, 0)
                        .add(player.getLocation().getDirection().multiply(0.5));

                // Base silvery-white glow — always present
                int particleCount = fullMoon ? 5 : (night ? (int) Math.ceil(2 + brightness * 3) : 1);
                // Size ranges from 0.5 at dusk to 1.2 at midnight, the same size a full moon uses.
                float particleSize = fullMoon ? 1.2f : (float) (0.5 + brightness * 0.7);

                Particle.DustOptions silver = new Particle.DustOptions(
                        Color.fromRGB(230, 240, 255), particleSize);

                player.getWorld().spawnParticle(Particle.DUST, handLoc,
                        particleCount, 0.3, 0.4, 0.3, 0.0, silver);

                // Extra END_ROD sparkles at night / full moon
                int sparkleCount = fullMoon ? 2 : (night ? 1 + (int) brightness : 0);
                if (sparkleCount > 0) {
                    player.getWorld().spawnParticle(Particle.END_ROD, handLoc,
                            sparkleCount, 0.1, 0.2, 0.1, 0.05);
                }
            }
        }

        /**
         * Computes how "bright" the lunar glow should be at night.
         * Returns 0.0 at dusk/dawn (13000/23000) and 1.0 at midnight (18000).
         */
        private double computeBrightness(long time) {
            // Distance from midpoint (18000) in the full 10000-tick night window (13000–23000)
            double distance = Math.abs(time - 18_000);
            // Example: time 15500 is 2500 from midnight, giving 1 − 2500/5000 = 0.5. The clamp
            // keeps inputs outside 13000–23000 within [0, 1].
            double normalized = 1.0 - (distance / 5000.0); // 5000 = half of the 10000-tick night
            return Math.max(0.0, Math.min(1.0, normalized));
        }
    }

    /**
     * Renders Moon Veil active state particles and tracks expiry.
     * <p>Silvery star/crescent rings orbit the caster while the veil is active.
     */
    private final class MoonVeilTask extends BukkitRunnable {
        @Override
        public void run() {
            long currentTick = Bukkit.getCurrentTick();

            // Iterates over a copied key array so entries can be removed inside the loop.
            for (UUID uuid : activeVeils.keySet().toArray(new UUID[0])) {
                VeilState state = activeVeils.get(uuid);
                // The entry may already have been removed by isVeilActive, getVeilState or the
                // delayed removal since the keys were copied.
                if (state == null) continue;

                if (currentTick > state.expiryTick) {
                    activeVeils.remove(uuid);
                    continue;
                }

                Player player = Bukkit.getPlayer(uuid);
                // Veils of players who have left are dropped here, because the delayed removal
                // skips its online-only cleanup for them.
                if (player == null || !player.isOnline()) {
                    activeVeils.remove(uuid);
                    continue;
                }

                // Silvery orbiting ring
                Location center = player.getLocation().add(0, 1, 0);
                // The ring turns 0.3 rad per server tick. Since this task runs every 2 ticks, each
                // frame advances 0.6 rad.
                double time = currentTick * 0.3;
                double radius = 1.5;

                Particle.DustOptions silver = new Particle.DustOptions(
                        Color.fromRGB(230, 240, 255),
                        state.nightBuff ? 1.0f : 0.8f);

                // 6 dust particles (8 at night)
                int ringPoints = state.nightBuff ? 8 : 6;
                for (int i = 0; i < ringPoints; i++) {
                    // Points are spaced evenly: 6 points sit 60° apart, and 8 at night sit 45°
                    // apart.
                    double angle = time + (i * 2 * Math.PI / ringPoints);
                    double dx = Math.cos(angle) * radius;
                    double dz = Math.sin(angle) * radius;
                    double dy = Math.sin(time * 2 + i) * 0.2;

                    center.getWorld().spawnParticle(Particle.DUST,
                            center.clone().add(dx, dy, dz), 1, 0, 0, 0, 0, silver);
                }

                // 3–4 END_ROD particles for sparkle effect
                int orbitPoints = state.nightBuff ? 4 : 3;
                for (int i = 0; i < orbitPoints; i++) {
                    double angle = time * 1.5 + (i * 2 * Math.PI / orbitPoints);
                    double dy = Math.cos(angle) * 1.2;
                    double dx = Math.sin(angle) * radius;
                    double dz = Math.cos(angle * 1.3) * radius * 0.5;

                    center.getWorld().spawnParticle(Particle.END_ROD,
                            center.clone().add(dx, dy, dz), 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * During a full moon, grants Speed III to all online Moonwake holders every 3 seconds.
     */
    private final class FullMoonTask extends BukkitRunnable {
        @Override
        public void run() {
            if (!isFullMoonActive()) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                ItemStack mainHand = player.getInventory().getItemInMainHand();
                if (!customItems.isMoonwakeSword(mainHand)) continue;
                // 80 ticks outlasts the 60-tick task period, so Speed III does not lapse between
                // runs while the sword is held.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 80, 2, false, true, true));
            }
        }
    }

    /**
     * The Moon Shard projectile BukkitRunnable.
     *
     * <p>Moves forward 1.2 blocks per tick for up to {@code maxRange} ticks.
     * <p>Night bonus: longer range and higher damage.
     * <p>Renders a crescent particle trail.
     */
    private final class MoonShardProjectile extends BukkitRunnable {

        private final Player caster;
        private Location loc;
        private final Vector velocity;
        private int ticksLived = 0;
        /**
         * Compared against the tick count, so the distance in blocks is maxRange × 1.2. A range of
         * 12 travels 14.4 blocks and a night range of 16 travels 19.2.
         */
        private final double maxRange;
        private final double damage;
        private final boolean nightBuff;
        /**
         * Each entity is damaged at most once per shard. Entities do not stop the shard; only
         * blocks do.
         */
        private final Set<UUID> hitEntities = new HashSet<>();

        MoonShardProjectile(Player caster, double damage, double maxRange, boolean nightBuff) {
            this.caster = caster;
            this.loc = caster.getEyeLocation();
            // Normalized and then scaled, so the shard moves exactly 1.2 blocks per tick whatever
            // the pitch.
            this.velocity = caster.getEyeLocation().getDirection().normalize().multiply(1.2);
            this.maxRange = maxRange;
            this.damage = damage;
            this.nightBuff = nightBuff;

            caster.getWorld().playSound(loc, Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.5f);
            if (nightBuff) {
                caster.getWorld().playSound(loc, Sound.BLOCK_BEACON_POWER_SELECT, 0.7f, 1.8f);
            }
        }

        @Override
        public void run() {
            // Stops the shard once the caster is offline, so no damage is attributed to an absent
            // player.
            if (!caster.isOnline()) {
                cancel();
                return;
            }

            ticksLived++;
            // Increment-then-check: movement happens on ticks 1 through maxRange, and the next run
            // cancels.
            if (ticksLived > maxRange) {
                cancel();
                return;
            }

            loc.add(velocity);

            // ── Particle trail ────────────────────────────────────────────────
            spawnCrescentParticles(loc);
            loc.getWorld().spawnParticle(Particle.END_ROD, loc, nightBuff ? 3 : 1, 0.05, 0.05, 0.05, 0.0);

            // ── Terrain check ─────────────────────────────────────────────────
            Material blockType = loc.getBlock().getType();
            // The pass-through list is checked first. Non-solid blocks such as water are also
            // passed through.
            if (!isPiercable(blockType) && blockType.isSolid() && blockType != Material.AIR) {
                spawnImpactParticles(loc);
                cancel();
                return;
            }

            // ── Entity hit detection ──────────────────────────────────────────
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, 1.0, 1.0, 1.0)) {
                if (entity.getUniqueId().equals(caster.getUniqueId())) continue;
                if (!(entity instanceof LivingEntity target)) continue;
                if (hitEntities.contains(entity.getUniqueId())) continue;

                // Magic damage with the caster as both direct and causing entity, so hits and
                // kills are credited to the caster.
                DamageSource source = DamageSource.builder(DamageType.MAGIC)
                        .withDirectEntity(caster)
                        .withCausingEntity(caster)
                        .build();

                target.damage(damage, source);
                hitEntities.add(entity.getUniqueId());
                spawnImpactParticles(loc);
            }
        }

        private void spawnCrescentParticles(Location l) {
            // Crescent moon shape: arc of dust particles
            Particle.DustOptions silver = new Particle.DustOptions(
                    Color.fromRGB(230, 240, 255), nightBuff ? 1.3f : 0.9f);

            int points = nightBuff ? 10 : 6;
            for (int i = 0; i < points; i++) {
                // Dividing by points − 1 puts the first and last points exactly at 0 and π. With 6
                // points the steps are 36°. The arc lies in the world's x/y plane and does not
                // rotate with the flight direction.
                double angle = i * Math.PI / (points - 1); // 0 to PI — half circle
                double dx = Math.cos(angle) * 0.5;
                double dy = Math.sin(angle) * 0.5;
                l.getWorld().spawnParticle(Particle.DUST,
                        l.clone().add(dx, dy, 0), 1, 0, 0, 0, 0, silver);
            }
            l.getWorld().spawnParticle(Particle.WAX_OFF, l, nightBuff ? 4 : 2, 0.2, 0.2, 0.2, 0.0);
        }

        private void spawnImpactParticles(Location l) {
            l.getWorld().spawnParticle(Particle.FIREWORK, l, nightBuff ? 20 : 12, 0.3, 0.3, 0.3, 0.1);
            l.getWorld().playSound(l, Sound.BLOCK_GLASS_BREAK, 0.5f, 1.8f);
        }

        /**
         * The name-substring checks cover every variant, such as all *_LEAVES. They also match
         * blocks like MUSHROOM_STEM or any *_CORAL_BLOCK, which the shard then passes through.
         */
        private boolean isPiercable(Material m) {
            return m == Material.AIR
                    || m == Material.SHORT_GRASS || m == Material.TALL_GRASS
                    || m == Material.FERN || m == Material.LARGE_FERN
                    || m == Material.DANDELION || m == Material.POPPY
                    || m == Material.BLUE_ORCHID || m == Material.ALLIUM
                    || m == Material.AZURE_BLUET || m == Material.RED_TULIP
                    || m == Material.ORANGE_TULIP || m == Material.WHITE_TULIP
                    || m == Material.PINK_TULIP || m == Material.OXEYE_DAISY
                    || m == Material.CORNFLOWER || m == Material.LILY_OF_THE_VALLEY
                    || m == Material.SUNFLOWER || m == Material.LILAC
                    || m == Material.ROSE_BUSH || m == Material.PEONY
                    || m == Material.DEAD_BUSH
                    || m == Material.VINE || m == Material.SUGAR_CANE
                    || m == Material.BAMBOO
                    || m.name().contains("SAPLING")
                    || m.name().contains("LEAVES")
                    || m.name().contains("MUSHROOM")
                    || m.name().contains("CORAL")
                    || m.name().contains("BUTTON");
        }
    }
}

package com.prirarex.manager;

import com.prirarex.PriraRex;
import com.prirarex.items.CustomItems;
import com.prirarex.util.Messages;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Manages all Riftpiercer sword abilities:
 * <ul>
 *   <li><b>Rift Dash</b>: Short sustained flight toward the crosshair — the player steers by
 *       looking (manual velocity/direction updates). After the flight ends, Slow Falling
 *       kicks in for a soft landing.</li>
 *   <li><b>Dimensional Swap</b>: 1-second channel, then a position swap with the looked-at
 *       player. Each player takes the other's facing direction.</li>
 *   <li><b>Rift Prison</b> (also cast by sneak-attacking with the sword): Spawns a cylindrical
 *       zone of radius 5 around the looked-at player (or yourself if none) for 4 seconds.
 *       Players who enter cannot leave until it collapses.</li>
 *   <li><b>Passive — Rift Charges (10 total)</b>: Melee hits on players grant 1 charge. At
 *       {@code CHARGED_THRESHOLD} (5) charges, the next ability used is "Charged",
 *       then charges reset to 0. Visual particles + actionbar show charge state.</li>
 *   <li><b>Passive — Spatial Tear</b>: After casting Rift Dash, the sword wielder has 2 s to
 *       hit a player. If they do, the victim takes +10% damage from the next incoming hit within
 *       2 s of being struck.</li>
 * </ul>
 */
public final class RiftpiercerManager implements Listener {

    // ── Config defaults ──────────────────────────────────────────────────────

    public static final long   RIFT_DASH_COOLDOWN_MS_DEFAULT         = 10_000L;
    public static final long   DIMENSIONAL_SWAP_COOLDOWN_MS_DEFAULT  = 20_000L;
    public static final long   RIFT_PRISON_COOLDOWN_MS_DEFAULT       = 45_000L;
    public static final int    RIFT_DASH_BLOCKS                        = 7;
    public static final int    RIFT_DASH_BLOCKS_CHARGED                = 10;
    public static final int    SPATIAL_TEAR_WINDOW_TICKS               = 40;  // 2s window to land a hit
    public static final int    SPATIAL_TEAR_DURATION_TICKS             = 40;
    public static final double SPATIAL_TEAR_DAMAGE_BOOST               = 0.10;
    public static final double DIMENSIONAL_SWAP_RANGE                  = 12.0;
    public static final double DIMENSIONAL_SWAP_RANGE_CHARGED          = 18.0; // charged swap has longer range
    public static final int    DIMENSIONAL_SWAP_CHANNEL_TICKS          = 20; // 1 second
    public static final double RIFT_PRISON_RADIUS                      = 5.0;
    public static final int    RIFT_PRISON_DURATION_TICKS              = 80; // 4 seconds
    public static final int    RIFT_PRISON_DURATION_TICKS_CHARGED      = 120; // charged prison is longer
    public static final double RIFT_PRISON_TARGET_RANGE                = 16.0;
    public static final int    MAX_RIFT_CHARGES                        = 10;
    public static final int    CHARGED_THRESHOLD                       = 5;   // 5 charges = empowered

    // ── Fields ───────────────────────────────────────────────────────────────

    private final PriraRex plugin;
    private final CustomItems customItems;

    /** Cooldown keys. */
    private final NamespacedKey dashCooldownKey;
    private final NamespacedKey swapCooldownKey;
    private final NamespacedKey prisonCooldownKey;
    /** Rift charges PDC key. */
    private final NamespacedKey riftChargesKey;

    /** Players who cast Rift Dash recently — used for Spatial Tear passive window. */
    private final ConcurrentHashMap<UUID, Long> spatialTearWindows = new ConcurrentHashMap<>();

    /** Players who received the Spatial Tear debuff (+10% damage from next hit), keyed by victim UUID. */
    private final ConcurrentHashMap<UUID, Long> spatialTears = new ConcurrentHashMap<>();

    /** Active Rift Prison zones, keyed by the UUID of the targeted player. */
    private final ConcurrentHashMap<UUID, RiftPrison> activePrisons = new ConcurrentHashMap<>();

    /**
     * -1 means the passive task has not been started.
     */
    private int passiveTaskId = -1;

    // ── Constructor ──────────────────────────────────────────────────────────

    public RiftpiercerManager(PriraRex plugin, CustomItems customItems) {
        this.plugin     = plugin;
        this.customItems = customItems;
        // These key names are written into player data. Renaming one orphans the values already
        // stored under the old name.
        this.dashCooldownKey  = new NamespacedKey(plugin, "rift_dash_cd");
        this.swapCooldownKey  = new NamespacedKey(plugin, "dim_swap_cd");
        this.prisonCooldownKey = new NamespacedKey(plugin, "rift_prison_cd");
        this.riftChargesKey   = new NamespacedKey(plugin, "rift_charges");
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public void start() {
        // This runs every 4 ticks starting at once. It drives charge auras, prison visuals, caster
        // buffs and expiry cleanup.
        passiveTaskId = new PassiveTask().runTaskTimer(plugin, 0L, 4L).getTaskId();
        plugin.getLogger().info("[PriraRex] RiftpiercerManager started.");
    }

    public void stop() {
        // Charges and cooldown timestamps live in player data and are not cleared here.
        if (passiveTaskId != -1) Bukkit.getScheduler().cancelTask(passiveTaskId);
        activePrisons.clear();
        spatialTearWindows.clear();
        spatialTears.clear();
    }

    // ── Charges ──────────────────────────────────────────────────────────────

    public int getCharges(Player player) {
        // A player with no stored value reads as 0 charges.
        return player.getPersistentDataContainer().getOrDefault(riftChargesKey, PersistentDataType.INTEGER, 0);
    }

    public void setCharges(Player player, int charges) {
        // For example, 12 clamps to 10 and -1 clamps to 0, so stored charges always stay within
        // 0..10.
        int clamped = Math.max(0, Math.min(MAX_RIFT_CHARGES, charges));
        player.getPersistentDataContainer().set(riftChargesKey, PersistentDataType.INTEGER, clamped);
    }

    /**
     * Consumes all charges if at or above threshold. Returns true if the ability is empowered.
     */
    private boolean consumeChargesIfReady(Player player) {
        if (getCharges(player) >= CHARGED_THRESHOLD) {
            // All charges are cleared, not just the threshold amount. For example, 8 charges drop
            // to 0, not to 3.
            setCharges(player, 0);
            return true;
        }
        return false;
    }

    // ── Spatial Tear window ──────────────────────────────────────────────────

    private boolean hasSpatialTearWindow(Player player) {
        Long expiry = spatialTearWindows.get(player.getUniqueId());
        if (expiry == null) return false;
        // An expired entry is removed lazily here. The comparison is strict, so the exact expiry
        // millisecond still counts as active.
        if (System.currentTimeMillis() > expiry) {
            spatialTearWindows.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    private void setSpatialTearWindow(Player player) {
        // 2000 ms matches SPATIAL_TEAR_WINDOW_TICKS, which is 40 ticks at 20 ticks per second.
        spatialTearWindows.put(player.getUniqueId(), System.currentTimeMillis() + 2000L);
    }

    private void clearSpatialTearWindow(Player player) {
        spatialTearWindows.remove(player.getUniqueId());
    }

    // ── Spatial Tear debuff ──────────────────────────────────────────────────

    private boolean hasSpatialTear(UUID victimUuid) {
        Long expiry = spatialTears.get(victimUuid);
        if (expiry == null) return false;
        if (System.currentTimeMillis() > expiry) {
            spatialTears.remove(victimUuid);
            return false;
        }
        return true;
    }

    private void applySpatialTear(Player victim) {
        // The debuff lasts 2000 ms from the hit that applied it. A second tear on the same victim
        // resets the expiry rather than stacking.
        spatialTears.put(victim.getUniqueId(), System.currentTimeMillis() + 2000L);
    }

    private void clearSpatialTear(UUID victimUuid) {
        spatialTears.remove(victimUuid);
    }

    // ── Rift Dash ────────────────────────────────────────────────────────────

    /**
     * Rift Dash.
     * Grants 1 second of sustained directional flight, steered by the caster's looked-at
     * direction. When the flight ends, Slow Falling is applied for a graceful descent.
     *
     * Charged ability (5+ charges): sustained flight lasts 1.5 seconds and is faster, consumes charges.
     */
    public void triggerRiftDash(Player player) {
        // Spectators cannot cast, and they spend no charges or cooldown.
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        long cooldownMs = plugin.getConfig().getLong("features.rift-dash-cooldown-ms",
            RIFT_DASH_COOLDOWN_MS_DEFAULT);

        long last = player.getPersistentDataContainer().getOrDefault(dashCooldownKey, PersistentDataType.LONG, 0L);
        long remaining = cooldownMs - (System.currentTimeMillis() - last);
        // A cooldown of 0 or less disables the check. A missing timestamp reads as 0, so remaining
        // is hugely negative and the dash is ready.
        if (remaining > 0 && cooldownMs > 0) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }

        // Charges are spent before the cooldown is stamped. A charged dash still costs the full
        // cooldown.
        boolean charged = consumeChargesIfReady(player);
        // Charged dash: 1.5 seconds instead of 1
        int flyTicks = charged ? 30 : 20;
        // The dash speed is 0.65 or 0.85 blocks per tick, set again on every steering run.
        double velocityPerTick = charged ? 0.85 : 0.65;

        player.getPersistentDataContainer().set(dashCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());

        // Reset fall distance so no fall damage from ground launch
        player.setFallDistance(0f);
        // Short initial resistance burst (protects briefly during launch frame)
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, flyTicks + 40, 1, false, false, false));

        Location start = player.getLocation();
        // Burst particles at origin
        Particle.DustOptions purple = new Particle.DustOptions(Color.fromRGB(150, 0, 200), 0.9f);
        player.getWorld().spawnParticle(Particle.PORTAL, start.clone().add(0, 1, 0), 32, 0.3, 0.5, 0.3, 0.4);
        player.getWorld().spawnParticle(Particle.DUST,   start.clone().add(0, 1, 0), 16, 0.4, 0.6, 0.4, 0, purple);
        player.getWorld().spawnParticle(Particle.END_ROD, start.clone().add(0, 1, 0), 8, 0.3, 0.5, 0.3, 0.05);
        player.getWorld().playSound(start, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.5f);
        player.getWorld().playSound(start, Sound.ITEM_TRIDENT_RIPTIDE_1, 0.9f, 1.2f);
        if (charged) {
            player.getWorld().playSound(start, Sound.ITEM_TRIDENT_RIPTIDE_3, 0.7f, 1.4f);
        }

        new RiftDashFlyTask(player, flyTicks, velocityPerTick, charged).runTaskTimer(plugin, 0L, 2L); // every 2 ticks

        // Enable Spatial Tear window
        setSpatialTearWindow(player);
        // The window ends both on this 40-tick task and on its own 2000 ms expiry. Whichever comes
        // first closes it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> clearSpatialTearWindow(player), SPATIAL_TEAR_WINDOW_TICKS);

        if (charged) {
            player.sendMessage(Messages.parse(
                "<light_purple><bold>✨ RIFT DASH EMPOWERED!</bold></light_purple> "
                + "<yellow>Sustained flight activated — steer with your crosshair! "
                + "Charges consumed. Spatial Tear window active!</yellow>"));
        } else {
            player.sendMessage(Messages.parse(
                "<light_purple>Rift Dash! Sustained flight — steer with your crosshair. "
                + "Spatial Tear window active for 2 seconds.</light_purple>"));
        }
    }

    /**
     * Task that, every 2 ticks of the dash, steers the player in their looked-at direction
     * by updating their velocity. Runs for maxTicks total (1s, or 1.5s for charged).
     * Also shows particles along their path.
     */
    private final class RiftDashFlyTask extends BukkitRunnable {
        private final Player player;
        private final int maxTicks;
        private final double velocityPerTick;
        private final boolean charged;
        private int ticksLived = 0;
        private final Particle.DustOptions purple = new Particle.DustOptions(Color.fromRGB(150, 0, 200), 0.9f);
        private final Particle.DustOptions brightPurple = new Particle.DustOptions(Color.fromRGB(200, 50, 255), 1.1f);

        RiftDashFlyTask(Player player, int maxTicks, double velocityPerTick, boolean charged) {
            this.player = player;
            this.maxTicks = maxTicks;
            this.velocityPerTick = velocityPerTick;
            this.charged = charged;
        }

        @Override
        public void run() {
            if (!player.isOnline() || player.isDead()) { cancel(); return; }
            ticksLived += 2;
            // ticksLived steps by 2 from the first run. Steering runs at 2, 4, ..., maxTicks,
            // which is 10 runs (or 15 when charged), and the next run ends the flight.
            if (ticksLived > maxTicks) {
                // Flight ends — apply slow falling for a soft landing
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, false, false, false));
                // Slow Falling alone would still leave the distance gathered since the last steer,
                // so it is cleared here too.
                player.setFallDistance(0f); // ensure zero fall damage on landing
                player.sendMessage(Messages.parse("<light_purple>Rift Dash ending.</light_purple>"));
                cancel();
                return;
            }

            // Steer velocity toward where player is currently looking
            Vector direction = player.getEyeLocation().getDirection().normalize();
            // For example, looking level at 0.65 gives (0.65 along the look, +0.12 up). Straight
            // up gives 0.77 total.
            Vector velocity = direction.clone().multiply(velocityPerTick);
            // Slight upward bias for airtime feel
            velocity.setY(velocity.getY() + 0.12);
            // Clamp total speed
            double maxSpeed = charged ? 1.2 : 0.95;
            if (velocity.length() > maxSpeed) {
                velocity.normalize().multiply(maxSpeed);
            }
            player.setVelocity(velocity);
            // Resetting this on every run stops fall distance from building up while airborne, so
            // a dive at the end lands without fall damage.
            player.setFallDistance(0f); // no fall damage during sustained flight

            // Flight trail particles
            Location loc = player.getLocation().add(0, 1, 0);
            player.getWorld().spawnParticle(Particle.DUST, loc, 4, 0.2, 0.3, 0.2, 0, purple);
            player.getWorld().spawnParticle(Particle.PORTAL, loc, 6, 0.2, 0.3, 0.2, 0.1);
            if (charged) {
                player.getWorld().spawnParticle(Particle.DUST, loc, 2, 0.2, 0.3, 0.2, 0, brightPurple);
                player.getWorld().spawnParticle(Particle.END_ROD, loc, 1, 0.15, 0.2, 0.15, 0.02);
            }

            // Periodic whoosh sound
            if (ticksLived % 10 == 0) {
                // The whoosh plays at ticksLived 10 and 20, and also at 30 on a charged dash.
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_ELYTRA_FLYING, 0.3f, 1.5f);
            }
        }
    }

    // ── Dimensional Swap ─────────────────────────────────────────────────────

    /**
     * Channel dimensional swap. After 1 second, swap positions with the looked-at player.
     * Charged: 5 charges → swap range extended to 18 blocks, consumes charges.
     */
    public void triggerDimensionalSwap(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        long cooldownMs = plugin.getConfig().getLong("features.dimensional-swap-cooldown-ms",
            DIMENSIONAL_SWAP_COOLDOWN_MS_DEFAULT);

        long last = player.getPersistentDataContainer().getOrDefault(swapCooldownKey, PersistentDataType.LONG, 0L);
        long remaining = cooldownMs - (System.currentTimeMillis() - last);
        if (remaining > 0 && cooldownMs > 0) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }

        // Charges are spent below, once a target is found, so a miss keeps them.
        boolean charged = getCharges(player) >= CHARGED_THRESHOLD;
        // Only the range changes when the swap is charged. The channel and the swap itself stay
        // the same.
        double range = charged ? DIMENSIONAL_SWAP_RANGE_CHARGED : DIMENSIONAL_SWAP_RANGE;

        // Find target in crosshair
        RayTraceResult rayTrace = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), range, 0.5,
            entity -> entity instanceof Player && !entity.getUniqueId().equals(player.getUniqueId())
        );

        // rayTraceEntities tests entities only, so blocks between the two players do not stop the
        // trace. A raySize of 0.5 widens each hitbox by half a block, and the filter keeps the
        // caster out.
        if (rayTrace == null || rayTrace.getHitEntity() == null) {
            player.sendMessage(Messages.parse(
                "<light_purple>No target within range. Look at a player within <range> blocks.</light_purple>",
                Placeholder.unparsed("range", String.valueOf((int) range))));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }

        // The filter only admits players other than the caster, so this cast holds.
        Player target = (Player) rayTrace.getHitEntity();

        // The cooldown is stamped only after a target is found, so a miss can be retried at once.
        player.getPersistentDataContainer().set(swapCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());
        if (charged) consumeChargesIfReady(player);

        player.sendMessage(Messages.parse(
            "<light_purple><bold>Channeling Dimensional Swap...</bold></light_purple> "
            + "<yellow>Swapping with <target> in 1 second.</yellow>",
            Placeholder.unparsed("target", target.getName())));
        target.sendMessage(Messages.parse(
            "<light_purple><player> is channeling a Dimensional Swap on you!</light_purple>",
            Placeholder.unparsed("player", player.getName())));

        new DimensionalSwapChannelTask(player, target, charged).runTaskTimer(plugin, 0L, 2L); // 20 ticks
    }

    /**
     * Task that fires every 2 ticks for 20 ticks, showing a channel effect on both the caster
     * and the target, then performs the swap on the final run.
     */
    private final class DimensionalSwapChannelTask extends BukkitRunnable {
        private final Player caster;
        private final Player target;
        private final boolean charged;
        private int ticksLived = 0;

        DimensionalSwapChannelTask(Player caster, Player target, boolean charged) {
            this.caster = caster;
            this.target = target;
            this.charged = charged;
        }

        @Override
        public void run() {
            // If either player goes offline the channel is dropped with no swap. The cooldown was
            // already stamped in triggerDimensionalSwap and stays in place.
            if (!caster.isOnline() || !target.isOnline()) { cancel(); return; }
            ticksLived += 2;

            // Channel particles
            Particle.DustOptions purple = new Particle.DustOptions(Color.fromRGB(150, 0, 200), 1.0f);
            Location casterCenter = caster.getLocation().add(0, 1, 0);
            Location targetCenter = target.getLocation().add(0, 1, 0);
            caster.getWorld().spawnParticle(Particle.DUST, casterCenter, 4, 0.5, 0.8, 0.5, 0, purple);
            caster.getWorld().spawnParticle(Particle.PORTAL, casterCenter, 8, 0.5, 0.8, 0.5, 0);
            target.getWorld().spawnParticle(Particle.DUST, targetCenter, 4, 0.5, 0.8, 0.5, 0, purple);
            target.getWorld().spawnParticle(Particle.PORTAL, targetCenter, 8, 0.5, 0.8, 0.5, 0);

            // The beacon sound plays at ticksLived 10 and 20.
            if (ticksLived % 10 == 0) {
                caster.playSound(caster.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.5f, 1.5f);
                target.playSound(target.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.5f, 1.5f);
            }

            // Reached on the 10th run, when ticksLived hits 20. The first run fires at delay 0, so
            // the swap lands 18 ticks after the cast.
            if (ticksLived >= DIMENSIONAL_SWAP_CHANNEL_TICKS) {
                // ── Execute swap ──
                // Each location keeps its owner's yaw and pitch, so each player lands facing the
                // way the other faced.
                Location casterLoc = caster.getLocation();
                Location targetLoc = target.getLocation();
                // Both locations were copied before either teleport, so this second teleport still
                // sends the target to the caster's spot from before the swap, not to where the
                // caster has just landed.
                caster.teleport(targetLoc);
                target.teleport(casterLoc);

                // Swap burst particles
                caster.getWorld().spawnParticle(Particle.PORTAL, caster.getLocation().add(0, 1, 0),
                    30, 0.5, 1.0, 0.5, 0.5);
                target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0),
                    30, 0.5, 1.0, 0.5, 0.5);
                caster.getWorld().playSound(caster.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);
                target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);

                caster.sendMessage(Messages.parse(
                    "<light_purple><bold>SWAP!</bold></light_purple> "
                    + "<yellow>Positions exchanged with <target>.</yellow>",
                    Placeholder.unparsed("target", target.getName())));
                target.sendMessage(Messages.parse(
                    "<light_purple><bold>SWAP!</bold></light_purple> "
                    + "<yellow>You were swapped with <player>.</yellow>",
                    Placeholder.unparsed("player", caster.getName())));

                if (charged) {
                    caster.sendMessage(Messages.parse(
                        "<light_purple>Empowered swap! Charges consumed.</light_purple>"));
                }
                cancel();
            }
        }
    }

    // ── Rift Prison ──────────────────────────────────────────────────────────

    /**
     * The Rift Prison is cast at the LOOKED-AT player (or self if none). It creates a magical
     * zone centered at the target's feet position — an animated purple wall that spins while
     * anyone trapped inside cannot exit. It collapses (bursting into particles) after 4 seconds.
     *
     * Charged (5+ charges): Duration extended to 6 seconds, consumes charges.
     */
    public void triggerRiftPrison(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        long cooldownMs = plugin.getConfig().getLong("features.rift-prison-cooldown-ms",
            RIFT_PRISON_COOLDOWN_MS_DEFAULT);
        long last = player.getPersistentDataContainer().getOrDefault(prisonCooldownKey, PersistentDataType.LONG, 0L);
        long remaining = cooldownMs - (System.currentTimeMillis() - last);
        if (remaining > 0 && cooldownMs > 0) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return;
        }

        boolean charged = consumeChargesIfReady(player);
        // A charged prison lasts 120 ticks (6 s) instead of 80 (4 s).
        int durationTicks = charged ? RIFT_PRISON_DURATION_TICKS_CHARGED : RIFT_PRISON_DURATION_TICKS;

        // Target: look-at player within 16 blocks, else self
        Player target = null;
        RayTraceResult rayTrace = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), RIFT_PRISON_TARGET_RANGE, 0.5,
            entity -> entity instanceof Player && !entity.getUniqueId().equals(player.getUniqueId())
        );
        if (rayTrace != null && rayTrace.getHitEntity() != null) {
            target = (Player) rayTrace.getHitEntity();
        } else {
            // Self-cast prisons trap nobody at creation; see the RiftPrison constructor.
            target = player; // self-target if nothing on crosshair
        }

        player.getPersistentDataContainer().set(prisonCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());

        // This is a copy of the target's position at cast time, so the zone stays put and does not
        // follow the target.
        Location center = target.getLocation();
        // The expiry is measured in server ticks, while cooldowns use wall-clock ms. isExpired
        // turns true only once the current tick passes this value.
        long expiryTick = (long) Bukkit.getCurrentTick() + durationTicks;
        RiftPrison prison = new RiftPrison(center, RIFT_PRISON_RADIUS, expiryTick, target.getUniqueId(), player.getUniqueId());
        final UUID targetUuid = target.getUniqueId(); // capture for lambda — target is reassigned above
        // There is one entry per target UUID, so a second prison on the same target replaces the
        // first in the map.
        activePrisons.put(targetUuid, prison);

        // Cast sound and particle burst — centered on target
        target.getWorld().playSound(center, Sound.BLOCK_PORTAL_TRIGGER, 1.0f, 0.5f);
        target.getWorld().spawnParticle(Particle.PORTAL, center.clone().add(0, 1, 0), 50, RIFT_PRISON_RADIUS, 1, RIFT_PRISON_RADIUS, 0.5);

        // Reference equality is enough here, because self-targeting assigns the same Player
        // object.
        String targetName = (target == player) ? "yourself" : target.getName();
        // Integer division gives 80 ticks = 4 and 120 ticks = 6.
        int durationSeconds = durationTicks / 20;
        player.sendMessage(Messages.parse(
            "<light_purple><bold>🌌 RIFT PRISON!</bold></light_purple> "
            + "<yellow>Rift zone created around <target> for <sec> seconds.</yellow>",
            Placeholder.unparsed("target", targetName),
            Placeholder.unparsed("sec", String.valueOf(durationSeconds))));

        if (target != player) {
            target.sendMessage(Messages.parse(
                "<light_purple><bold>You've been trapped in a RIFT PRISON!</bold></light_purple> "
                + "<yellow>You cannot leave for <sec> seconds.</yellow>",
                Placeholder.unparsed("sec", String.valueOf(durationSeconds))));
        }

        if (charged) {
            player.sendMessage(Messages.parse(
                "<light_purple>Empowered! Duration extended, charges consumed.</light_purple>"));
        }

        // Schedule collapse effects
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The passive task also removes expired entries. Collapse effects play only if this
            // task still finds its own prison for the target here; a recast prison stays.
            boolean removed = activePrisons.remove(targetUuid, prison);
            // A prison whose world has unloaded is still removed, just without effects.
            if (removed && center.getWorld() != null) {
                // Ring burst on collapse
                Particle.DustOptions collapsePurple = new Particle.DustOptions(Color.fromRGB(180, 50, 230), 1.2f);
                Particle.DustOptions fadePurple = new Particle.DustOptions(Color.fromRGB(120, 0, 180), 0.8f);
                // Ring at the prison edge
                for (int i = 0; i < 30; i++) {
                    // 30 points put one every 12 degrees around the ring.
                    double angle = i * 2 * Math.PI / 30;
                    double dx = Math.cos(angle) * RIFT_PRISON_RADIUS;
                    double dz = Math.sin(angle) * RIFT_PRISON_RADIUS;
                    for (double y : new double[]{0.2, 1.5, 3.0}) {
                        center.getWorld().spawnParticle(Particle.DUST, center.clone().add(dx, y, dz), 2, 0.1, 0.3, 0.1, 0.05, collapsePurple);
                        center.getWorld().spawnParticle(Particle.END_ROD, center.clone().add(dx, y, dz), 1, 0.1, 0.3, 0.1, 0.02);
                    }
                }
                // Central burst
                center.getWorld().spawnParticle(Particle.DRAGON_BREATH, center.clone().add(0, 1, 0), 40, RIFT_PRISON_RADIUS * 0.5, 1.0, RIFT_PRISON_RADIUS * 0.5, 0.02);
                center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 1, 0), 30, RIFT_PRISON_RADIUS * 0.7, 1.0, RIFT_PRISON_RADIUS * 0.7, 0, fadePurple);
                center.getWorld().playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 0.4f, 1.8f);
                center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 0.3f, 1.5f);
            }
        }, durationTicks);
    }

    // ── Event Handlers ────────────────────────────────────────────────────────

    /**
     * Spatial Tear: When a player with the spatial tear window hits another player,
     * apply the tear debuff. Then when the tear victim takes their next hit from a player,
     * they take +10% extra damage.
     * Also: Rift charge gain on landing melee hits (with Riftpiercer wielder).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct player melee and player-dealt damage get past here. Projectile hits have a
        // non-player damager.
        if (!(event.getDamager() instanceof Player)) return;
        Player attacker = (Player) event.getDamager();
        ItemStack mainHand = attacker.getInventory().getItemInMainHand();
        boolean isRiftpiercer = customItems.isRiftpiercerSword(mainHand);

        // Sneak-attacking with the Riftpiercer casts Rift Prison instead of dealing damage
        if (isRiftpiercer && attacker.isSneaking()
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            // The sneak hit deals no damage, and the return below skips charge gain and Spatial
            // Tear for that hit.
            event.setCancelled(true);
            triggerRiftPrison(attacker);
            return;
        }

        // ── Spatial Tear damage boost ──
        if (event.getEntity() instanceof Player) {
            UUID victimUuid = event.getEntity().getUniqueId();
            // This boost is checked before the tear is applied further down. The hit that applies
            // a tear therefore never spends it in the same event; only a later hit does.
            if (hasSpatialTear(victimUuid)) {
                double original = event.getDamage();
                // With a 10% boost, 8.0 damage becomes 8.8. Any player hitting the victim spends
                // the tear, not only the Riftpiercer wielder.
                event.setDamage(original * (1.0 + SPATIAL_TEAR_DAMAGE_BOOST));
                clearSpatialTear(victimUuid);
                event.getEntity().sendMessage(Messages.parse(
                    "<light_purple>Spatial Tear consumed! You took +10% damage.</light_purple>"));
            }
        }

        // ── Rift charge gain on landing hit with Riftpiercer ──
        if (isRiftpiercer && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            if (event.getEntity() instanceof Player) {
                int charges = getCharges(attacker);
                // At 10 charges further hits add nothing and show no actionbar update.
                if (charges < MAX_RIFT_CHARGES) {
                    setCharges(attacker, charges + 1);
                    // Charge feedback on actionbar
                    int newCharges = charges + 1;
                    String chargeBar = buildChargeBar(newCharges);
                    attacker.sendActionBar(Messages.parse(
                        "<light_purple>Rift Charges: <white>" + chargeBar + " " + newCharges + "/" + MAX_RIFT_CHARGES + "</white></light_purple>"));
                    // The threshold message fires only on the exact hit that reaches 5. Hits from
                    // 6 to 9 only update the actionbar.
                    if (newCharges == CHARGED_THRESHOLD) {
                        attacker.sendMessage(Messages.parse(
                            "<light_purple><bold>✨ CHARGED! Your next ability is empowered!</bold></light_purple>"));
                        attacker.playSound(attacker.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.6f, 1.2f);
                    } else if (newCharges == MAX_RIFT_CHARGES) {
                        attacker.sendMessage(Messages.parse(
                            "<light_purple><bold>MAX CHARGES! Unleash your ability!</bold></light_purple>"));
                        attacker.playSound(attacker.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 0.8f);
                    }
                }
            }

            // ── Apply Spatial Tear to target if within the window ──
            if (hasSpatialTearWindow(attacker) && event.getEntity() instanceof Player) {
                // This is reached only for Riftpiercer melee hits (ENTITY_ATTACK) on players.
                Player victim = (Player) event.getEntity();
                applySpatialTear(victim);
                // The window is spent on the first qualifying hit, so one dash tears at most one
                // victim.
                clearSpatialTearWindow(attacker);
                attacker.sendMessage(Messages.parse(
                    "<light_purple>Spatial Tear applied! Next hit deals +10% damage.</light_purple>"));
                victim.sendMessage(Messages.parse(
                    "<light_purple>You've been afflicted with Spatial Tear! +10% damage from next hit.</light_purple>"));
                // Purple tearing particle on victim
                victim.getWorld().spawnParticle(Particle.DUST, victim.getLocation().add(0, 1, 0),
                    12, 0.4, 0.6, 0.4, 0, new Particle.DustOptions(Color.fromRGB(180, 0, 220), 1.0f));
            }
        }
    }

    /**
     * Builds 10 cells, filled for each charge held. For example, 3 charges fill the first three
     * cells.
     */
    private String buildChargeBar(int charges) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < MAX_RIFT_CHARGES; i++) {
            if (i < charges) sb.append("█");
            else sb.append("░");
        }
        return sb.toString();
    }

    /**
     * Prevent players from leaving active Rift Prison zones they're trapped in.
     * We check if a player's horizontal (X/Z) distance from the prison center exceeds the radius
     * and they are in the trapped set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null) return;
        // Movement that only turns the head or changes height exits here, so jumping never counts
        // as crossing the wall.
        if (from.getX() == to.getX() && from.getZ() == to.getZ()) return; // no horizontal movement

        for (RiftPrison prison : activePrisons.values()) {
            // Expired prisons can linger in the map for up to 4 ticks until the passive task
            // removes them, so they are skipped here.
            if (prison.isExpired() || prison.center.getWorld() == null) continue;
            if (!player.getWorld().equals(prison.center.getWorld())) continue;
            // The caster is never held, even inside another caster's prison keyed to a different
            // target.
            if (prison.isCaster(player.getUniqueId())) continue; // caster can always leave

            // The from and to positions are both judged against this prison's fixed center.
            boolean wasInside = prison.isInside(from);
            boolean nowInside = prison.isInside(to);

            // A player trapped in several prisons is checked in map order, and the first prison
            // that acts ends the handler.
            if (prison.isTrapped(player.getUniqueId())) {
                // They are confirmed trapped — prevent exit
                if (wasInside && !nowInside) {
                    // Cancelling returns the player to the from position, which the check above
                    // found inside.
                    event.setCancelled(true);
                    return;
                }
                if (!wasInside && !nowInside) {
                    // Completely outside somehow — teleport back
                    Location back = prison.center.clone();
                    // Height is kept from the player so they are not dropped to the center's Y.
                    // Facing comes from the center location.
                    back.setY(player.getLocation().getY());
                    player.teleport(back);
                    player.sendMessage(Messages.parse("<light_purple>The rift pulls you back in!</light_purple>"));
                    return;
                }
            } else {
                // First entry — record them as trapped once they cross boundary
                if (!wasInside && nowInside) {
                    // A player only becomes trapped by walking in across the wall. Someone who is
                    // already inside at cast time, other than the target, stays free until they
                    // step out and back in.
                    prison.addTrapped(player.getUniqueId());
                    player.sendMessage(Messages.parse(
                        "<light_purple>You entered a Rift Prison! You cannot leave until it collapses.</light_purple>"));
                }
            }
        }
    }

    // ── Passive Task ────────────────────────────────────────────────────────

    /**
     * 4-tick task that:
     * 1. Shows charge-level particle effects around Riftpiercer holders.
     * 2. Updates Rift Prison visuals (animated purple wall ring) and buffs casters inside their prison.
     * 3. Removes expired Rift Prisons.
     */
    private final class PassiveTask extends BukkitRunnable {

        @Override
        public void run() {
            // Show charge visuals for Riftpiercer holders
            for (Player player : Bukkit.getOnlinePlayers()) {
                ItemStack mainHand = player.getInventory().getItemInMainHand();
                if (!customItems.isRiftpiercerSword(mainHand)) continue;
                int charges = getCharges(player);
                // Holders with no charges get no aura.
                if (charges == 0) continue;

                Location handLoc = player.getLocation().add(0, 1.2, 0)
                    .add(player.getLocation().getDirection().multiply(0.5));
                Particle.DustOptions purple = new Particle.DustOptions(Color.fromRGB(150, 0, 200), 0.8f);
                Particle.DustOptions brightPurple = new Particle.DustOptions(Color.fromRGB(200, 50, 255), 1.0f);

                // For example, 5 charges give 3 dust and 3 portal particles, and 10 charges give 6
                // dust and 5 portal particles.
                if (charges >= 1) player.getWorld().spawnParticle(Particle.DUST, handLoc, 1 + charges / 2, 0.2, 0.3, 0.2, 0, purple);
                if (charges >= 3) player.getWorld().spawnParticle(Particle.PORTAL, handLoc, 2 + charges / 3, 0.2, 0.3, 0.2, 0.1);
                if (charges >= CHARGED_THRESHOLD) {
                    player.getWorld().spawnParticle(Particle.END_ROD, handLoc, 1, 0.2, 0.3, 0.2, 0.02);
                    player.getWorld().spawnParticle(Particle.DRAGON_BREATH, handLoc, 1, 0.2, 0.3, 0.2, 0);
                    player.getWorld().spawnParticle(Particle.DUST, handLoc, 2, 0.2, 0.3, 0.2, 0, brightPurple);
                }
                if (charges >= MAX_RIFT_CHARGES) {
                    // Max charged — strong aura
                    player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0),
                        4, 0.5, 0.8, 0.5, 0, brightPurple);
                    player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0),
                        2, 0.4, 0.6, 0.4, 0.03);
                }
            }

            // Animate Rift Prison zones
            long currentTick = Bukkit.getCurrentTick();
            for (RiftPrison prison : activePrisons.values()) {
                if (prison.isExpired() || prison.center.getWorld() == null) continue;
                // Using the global tick means every prison animates in phase, and the wall turns
                // 0.075 rad per tick.
                double time = currentTick * 0.15;
                int wallPoints = 24;
                Particle.DustOptions wallPurple = new Particle.DustOptions(Color.fromRGB(160, 0, 220), 1.2f);
                Particle.DustOptions wallBright = new Particle.DustOptions(Color.fromRGB(210, 80, 255), 1.5f);
                Particle.DustOptions wallDeep = new Particle.DustOptions(Color.fromRGB(80, 0, 140), 0.9f);

                // Outer ring — spinning vertical bars
                for (int i = 0; i < wallPoints; i++) {
                    double angle = time * 0.5 + i * 2 * Math.PI / wallPoints;
                    double dx = Math.cos(angle) * prison.radius;
                    double dz = Math.sin(angle) * prison.radius;
                    for (double y : new double[]{0.0, 0.75, 1.5, 2.25, 3.0}) {
                        Location wallLoc = prison.center.clone().add(dx, y, dz);
                        prison.center.getWorld().spawnParticle(Particle.DUST, wallLoc, 1, 0.05, 0.05, 0.05, 0, wallPurple);
                        if (i % 3 == 0) {
                            prison.center.getWorld().spawnParticle(Particle.END_ROD, wallLoc, 1, 0.05, 0.1, 0.05, 0.02);
                        }
                    }
                }

                // Top and bottom rings — faster rotation, bright
                for (int i = 0; i < wallPoints; i++) {
                    double angle = time * 0.8 + i * 2 * Math.PI / wallPoints;
                    double dx = Math.cos(angle) * prison.radius;
                    double dz = Math.sin(angle) * prison.radius;
                    prison.center.getWorld().spawnParticle(Particle.DUST, prison.center.clone().add(dx, 3.0, dz),
                        2, 0.05, 0.0, 0.05, 0, wallBright);
                    prison.center.getWorld().spawnParticle(Particle.DUST, prison.center.clone().add(dx, 0.1, dz),
                        2, 0.05, 0.0, 0.05, 0, wallBright);
                }

                // Rotating vertical columns of end rods on the wall — gives a cylindrical "energy wall" look
                int arcCount = 4;
                for (int i = 0; i < arcCount; i++) {
                    double angle = time * 1.5 + i * 2 * Math.PI / arcCount;
                    double dx = Math.cos(angle) * prison.radius;
                    double dz = Math.sin(angle) * prison.radius;
                    for (double y = 0.2; y <= 3.0; y += 0.3) {
                        // The y loop gives about 10 points from 0.2 up to 2.9.
                        prison.center.getWorld().spawnParticle(Particle.END_ROD,
                            prison.center.clone().add(dx, y, dz), 1, 0.02, 0.05, 0.02, 0.0);
                        prison.center.getWorld().spawnParticle(Particle.DUST,
                            prison.center.clone().add(dx, y, dz), 1, 0.02, 0.0, 0.02, 0, wallBright);
                    }
                }

                // PORTAL particles circling along the wall
                for (int i = 0; i < 12; i++) {
                    double angle = time * 2.0 + i * 2 * Math.PI / 12;
                    double dx = Math.cos(angle) * prison.radius;
                    double dz = Math.sin(angle) * prison.radius;
                    prison.center.getWorld().spawnParticle(Particle.PORTAL,
                        prison.center.clone().add(dx, 1.5, dz), 4, 0.2, 0.6, 0.2, 0.15);
                }

                // Inner floor ring — counter-rotating dark dust
                for (int i = 0; i < wallPoints; i++) {
                    double angle = -time * 0.6 + i * 2 * Math.PI / wallPoints;
                    double r = prison.radius * 0.7;
                    double dx = Math.cos(angle) * r;
                    double dz = Math.sin(angle) * r;
                    prison.center.getWorld().spawnParticle(Particle.DUST,
                        prison.center.clone().add(dx, 0.1, dz), 1, 0.05, 0.0, 0.05, 0, wallDeep);
                }

                // DRAGON_BREATH swirls inside the zone
                for (int i = 0; i < 6; i++) {
                    double angle = time * 0.3 + i * 2 * Math.PI / 6;
                    // This factor ranges from -0.1 to 0.7 of the radius (about -0.5 to 3.5 blocks
                    // at radius 5). A negative value places the point on the opposite side of the
                    // center.
                    double r = prison.radius * (0.3 + 0.4 * Math.sin(time + i));
                    double dx = Math.cos(angle) * r;
                    double dz = Math.sin(angle) * r;
                    // The height ranges from 0.5 to 2.5 blocks above the center.
                    double y = 0.5 + Math.abs(Math.sin(time * 0.7 + i)) * 2.0;
                    prison.center.getWorld().spawnParticle(Particle.DRAGON_BREATH,
                        prison.center.clone().add(dx, y, dz), 2, 0.1, 0.1, 0.1, 0.02);
                }

                // High-speed END_ROD points orbiting close to the center
                for (int i = 0; i < 8; i++) {
                    double angle = time * 3.0 + i * 2 * Math.PI / 8;
                    double r = 0.8;
                    double dx = Math.cos(angle) * r;
                    double dz = Math.sin(angle) * r;
                    double y = 1.0 + Math.sin(time * 2.0 + i) * 0.5;
                    prison.center.getWorld().spawnParticle(Particle.END_ROD,
                        prison.center.clone().add(dx, y, dz), 1, 0.05, 0.05, 0.05, 0);
                    prison.center.getWorld().spawnParticle(Particle.DUST,
                        prison.center.clone().add(dx, y, dz), 1, 0.05, 0.05, 0.05, 0, wallBright);
                }

                // Buff the Rift Prison caster while they stand inside their own prison
                if (prison.casterUuid != null) {
                    Player caster = Bukkit.getPlayer(prison.casterUuid);
                    // The buff applies only to the caster, and only inside their own prison.
                    if (caster != null && caster.isOnline() && prison.isInside(caster.getLocation())) {
                        // These 60-tick effects are refreshed every 4 ticks, so they last up to 3
                        // s after the caster steps out. Amplifier 1 is Speed II, and 0 is level I.
                        caster.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 1, false, false, true));
                        caster.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 0, false, false, true));
                        caster.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60, 0, false, false, true));

                        // Small aura on the caster themselves
                        Particle.DustOptions casterAura = new Particle.DustOptions(Color.fromRGB(200, 80, 255), 1.0f);
                        caster.getWorld().spawnParticle(Particle.DUST,
                            caster.getLocation().add(0, 1, 0),
                            3, 0.3, 0.6, 0.3, 0, casterAura);
                        caster.getWorld().spawnParticle(Particle.END_ROD,
                            caster.getLocation().add(0, 1, 0),
                            1, 0.3, 0.6, 0.3, 0.02);
                    }
                }
            }

            // Expire old prisons
            activePrisons.entrySet().removeIf(e -> e.getValue().isExpired());
        }
    }

    // ── Inner RiftPrison class ────────────────────────────────────────────────

    /**
     * Tracks an active Rift Prison zone: location, radius, expiry, and which players are trapped.
     */
    private static final class RiftPrison {
        final Location center;
        final double radius;
        final long expiryTick;
        /** The player the prison was cast on. */
        final UUID targetUuid;
        /** The player who cast the prison (never trapped by it). */
        final UUID casterUuid;
        /** Players who have entered and are trapped (cannot leave until prison expires). */
        final Set<UUID> trappedPlayers;

        RiftPrison(Location center, double radius, long expiryTick,
                   UUID targetUuid, UUID casterUuid) {
            this.center = center;
            this.radius = radius;
            this.expiryTick = expiryTick;
            this.targetUuid = targetUuid;
            this.casterUuid = casterUuid;
            // This is a concurrent set because the move handler adds to it while the passive task
            // reads the same prison.
            this.trappedPlayers = ConcurrentHashMap.newKeySet();
            // The target is automatically trapped unless they cast it on themselves
            if (casterUuid == null || !casterUuid.equals(targetUuid)) {
                // A self-cast prison traps nobody at first; only players who walk in later are
                // added.
                trappedPlayers.add(targetUuid);
            }
        }

        boolean isExpired() {
            // A strict greater-than means the prison is still active on its expiry tick itself.
            return Bukkit.getCurrentTick() > expiryTick;
        }

        /**
         * Returns true if the given location is within this prison's radius (horizontal check only).
         */
        boolean isInside(Location loc) {
            // A location with no world, or one in a different world from the center, is never
            // inside.
            if (loc.getWorld() == null || center.getWorld() == null) return false;
            if (!loc.getWorld().equals(center.getWorld())) return false;
            double dx = loc.getX() - center.getX();
            double dz = loc.getZ() - center.getZ();
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            // This checks horizontal distance only, with the boundary counted as inside. For
            // example, dx 3 and dz 4 give 5.0, which is inside at radius 5, at any height.
            return horizontalDist <= radius;
        }

        boolean isTrapped(UUID uuid) {
            return trappedPlayers.contains(uuid);
        }

        boolean isCaster(UUID uuid) {
            return casterUuid != null && casterUuid.equals(uuid);
        }

        /** Only adds players who are NOT the caster (so casters can always leave). */
        void addTrapped(UUID uuid) {
            // This keeps the caster out of the set even when a self-cast prison sees them cross
            // the boundary.
            if (casterUuid != null && casterUuid.equals(uuid)) return;
            trappedPlayers.add(uuid);
        }
    }
}

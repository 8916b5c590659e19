package com.prirarex.manager;

import com.prirarex.PriraRex;
import com.prirarex.util.Messages;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Marked for Judgment ability orchestrator.
 *
 * <p>Allows a player to <strong>mark</strong> another entity (the "hunted").
 * For the configured duration (10 seconds by default):</p>
 * <ul>
 *   <li>Dust particles around the hunted entity</li>
 *   <li>Marker gets Speed I while within 64 blocks</li>
 *   <li>Killing the hunted within the window triggers <strong>Hunter's Verdict</strong>
 *       — rewards the killer</li>
 *   <li>If timer expires, marker gets Slowness for 3 seconds ("Judgment Failed")</li>
 *   <li>If hunted dies for any reason, mark is silently cleared</li>
 * </ul>
 *
 * <p>Thread safety: all state mutation happens on the main thread.
 * The particle task iterates {@code activeMarks} — a {@link ConcurrentHashMap}
 * to prevent ConcurrentModificationException if a mark is removed mid-iteration.</p>
 *
 * <p>Each mark holds a strong reference to the target {@link LivingEntity};
 * the particle task removes marks once they expire or become invalid.</p>
 */
public final class MarkedForJudgmentManager {

    // ────────────────────────────────────────────────────────────────
    //  Constants
    // ────────────────────────────────────────────────────────────────

    /** Mark duration: 10 seconds = 200 ticks. */
    public static final long MARK_DURATION_TICKS = 200L;

    /** Particle refresh interval: every 5 ticks. */
    public static final long PARTICLE_INTERVAL_TICKS = 5L;

    // ────────────────────────────────────────────────────────────────
    //  Active mark record
    // ────────────────────────────────────────────────────────────────

    /**
     * Represents an active mark.
     *
     * @param markerUuid  the marking player's UUID
     * @param targetUuid  the hunted entity's UUID
     * @param expiryTick  the server tick when the mark expires
     * @param targetRef   strong reference to the target entity
     */
    private record Mark(
            UUID markerUuid,
            UUID targetUuid,
            long expiryTick,
            LivingEntity targetRef
    ) {}

    // ────────────────────────────────────────────────────────────────
    //  Fields
    // ────────────────────────────────────────────────────────────────

    private final PriraRex plugin;

    /**
     * Active marks: key = marker UUID → mark record.
     * ≤ 1 active mark per marker player (gated by activeMarks.containsKey()).
     */
    private final ConcurrentHashMap<UUID, Mark> activeMarks = new ConcurrentHashMap<>();

    /** Single repeating task handle for the particle effect loop. */
    private int particleTaskId = -1;

    // ────────────────────────────────────────────────────────────────
    //  Constructor
    // ────────────────────────────────────────────────────────────────

    public MarkedForJudgmentManager(PriraRex plugin) {
        this.plugin = plugin;
    }

    // ────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ────────────────────────────────────────────────────────────────

    /**
     * Starts the repeating particle task.
     * Idempotent: won't start a second task if already running.
     */
    public void start() {
        // -1 means no task is scheduled, so a second start() is a no-op.
        if (particleTaskId != -1) return;

        // A delay of 0 runs the first pass right away; after that it runs every 5 ticks.
        particleTaskId = new ParticleTask().runTaskTimer(
                plugin, 0L, PARTICLE_INTERVAL_TICKS
        ).getTaskId();

        plugin.getLogger().info("[PriraRex] MarkedForJudgmentManager started.");
    }

    /**
     * Stops the repeating particle task and clears all active marks.
     */
    public void stop() {
        if (particleTaskId != -1) {
            Bukkit.getScheduler().cancelTask(particleTaskId);
            particleTaskId = -1;
        }
        // Pending expiry timers still fire after this, but they find no mark and return without
        // penalty.
        activeMarks.clear();
    }

    // ────────────────────────────────────────────────────────────────
    //  Mark API
    // ────────────────────────────────────────────────────────────────

    /**
     * Marks a target for the given marker.
     *
     * @param marker the player activating the ability (must be online)
     * @param target the entity to mark (can be a player or mob)
     * @return {@code true} if the mark was applied, {@code false} if rejected
     */
    public boolean markTarget(Player marker, LivingEntity target) {
        // Gate: requires Hunter's Verdict Ability 2
        if (plugin.getBloodwakeManager() != null
                && !plugin.getBloodwakeManager().isVerdictAbility2Unlocked(marker)) {
            // The message shows how many Hunter's Verdict kills the player has so far.
            int kills = plugin.getBloodwakeManager().getVerdictKills(marker);
            marker.sendMessage(Messages.parse(
                    "<red>Marked for Judgment unlocks at <yellow>5 player kills</yellow> " +
                    "with Hunter's Verdict. You have <white><count></white>.</red>",
                    Placeholder.unparsed("count", String.valueOf(kills))
            ));
            marker.playSound(marker.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            return false;
        }

        UUID markerUuid = marker.getUniqueId();
        UUID targetUuid = target.getUniqueId();

        // ── Guard: already marking someone ──
        if (activeMarks.containsKey(markerUuid)) {
            marker.sendMessage(Messages.parse(
                    "<red>You already have an active mark. Wait for it to expire.</red>"
            ));
            return false;
        }

        // ── Guard: can't mark yourself ──
        if (markerUuid.equals(targetUuid)) {
            marker.sendMessage(Messages.parse("<red>You cannot mark yourself.</red>"));
            return false;
        }

        // ── Register the mark ──
        long markDurationMs = plugin.getConfig().getLong("features.judgment-cooldown-ms", 10000L);
        // Integer division runs before the multiply. 10000 ms gives 10 * 20 = 200 ticks, 2500 ms
        // gives 40 ticks because the half second is dropped, and anything under 1000 ms is raised
        // to the 20-tick floor.
        long markDurationTicks = Math.max(20L, markDurationMs / 1000L * 20L);
        // expiryTick is an absolute server tick, compared against getCurrentTick in the particle
        // task.
        long expiryTick = Bukkit.getCurrentTick() + markDurationTicks;
        // This is always a whole number of seconds, because markDurationTicks is a multiple of 20.
        long markDurationSeconds = markDurationTicks / 20L;
        Mark mark = new Mark(markerUuid, targetUuid, expiryTick, target);
        // The key is the marker, so several markers can each hold a mark on the same target.
        activeMarks.put(markerUuid, mark);

        // ── Notifications ──
        String targetName = (target instanceof Player) ? target.getName() : target.getType().name();

        marker.sendMessage(Messages.parse(
                "<red><bold>⚔ MARKED FOR JUDGMENT!</bold></red> <yellow><target> is hunted for <sec> seconds.</yellow>",
                Placeholder.unparsed("target", targetName),
                Placeholder.unparsed("sec", String.valueOf(markDurationSeconds))
        ));
        marker.sendMessage(Messages.parse("<gray>Kill them before the timer expires for rewards.</gray>"));

        if (target instanceof Player targetPlayer) {
            targetPlayer.sendMessage(Messages.parse(
                    "<red><bold>⚠ YOU HAVE BEEN MARKED!</bold></red> <yellow>You are hunted by <white><hunter></white> for <sec> seconds!</yellow>",
                    Placeholder.unparsed("hunter", marker.getName()),
                    Placeholder.unparsed("sec", String.valueOf(markDurationSeconds))
            ));
            targetPlayer.sendMessage(Messages.parse(
                    "<gray>Ender pearl cooldowns are doubled while marked.</gray>"
            ));
        }

        // ── Initial speed buff ──
        applySpeedBuff(marker);

        // ── Timer: checks if mark still exists after duration ──
        // The particle task drops a mark only when the current tick is strictly past expiryTick.
        // That leaves this timer to apply the Judgment Failed penalty.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Mark current = activeMarks.get(markerUuid);

            // Mark might have been consumed (killed) or replaced
            if (current == null) return;
            // If the marker has since placed another mark, even on the same target, this timer
            // belongs to the old mark and does nothing.
            if (current != mark) return;

            // Mark expired without being consumed — applies "Judgment Failed" punishment
            activeMarks.remove(markerUuid);

            // An offline marker skips the penalty, but the mark is still removed.
            if (marker.isOnline()) {
                marker.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS,
                        60,  // 3 seconds
                        0,   // Slowness I
                        false, true, true  // not ambient, particles, icon
                ));
                marker.sendMessage(Messages.parse(
                        "<red><bold>JUDGMENT FAILED!</bold></red> <yellow>Your target escaped. Slowness for 3 seconds.</yellow>"
                ));
            }

        }, markDurationTicks);

        return true;
    }

    /**
     * Returns {@code true} if the target UUID has an active mark on it.
     */
    public boolean isMarked(UUID targetUuid) {
        // This is a linear scan, and it is true if any marker has this target.
        for (Mark mark : activeMarks.values()) {
            if (mark.targetUuid.equals(targetUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the mark on a target — called when the target dies.
     *
     * @param killerUuid the killer's UUID
     * @param targetUuid the target's UUID
     * @return {@code true} if a mark was consumed (triggers Hunter's Verdict)
     */
    public boolean consumeMark(UUID killerUuid, UUID targetUuid) {
        // Only the killer's own mark counts. Killing a target someone else marked returns false.
        Mark mark = activeMarks.get(killerUuid);
        if (mark == null) return false;
        if (!mark.targetUuid.equals(targetUuid)) return false;

        activeMarks.remove(killerUuid);
        return true;
    }

    /**
     * Delivers <strong>Hunter's Verdict</strong> — the execution reward.
     *
     * <p>Rewards the killer with instant healing and Strength III; if the
     * target was a player, the verdict is announced server-wide.</p>
     *
     * @param killer the player who got the kill
     * @param target the entity that was marked
     */
    public void deliverVerdict(Player killer, LivingEntity target) {
        // Instant heal: +2 hearts (4 HP) — clamped to max health
        double newHealth = Math.min(killer.getHealth() + 4.0, killer.getMaxHealth());
        killer.setHealth(newHealth);

        // Strength III for 5 seconds (100 ticks)
        killer.addPotionEffect(new PotionEffect(
                PotionEffectType.STRENGTH,
                100,   // 5 seconds
                2,     // Strength III (amplifier 2)
                false, true, true
        ));

        // Lightning effect at the target's location — visual only
        target.getWorld().strikeLightningEffect(target.getLocation());

        String targetName = (target instanceof Player) ? target.getName() : target.getType().name();

        // Notifications
        killer.sendMessage(Messages.parse(
                "<gold><bold>⚔ VERDICT DELIVERED!</bold></gold> <yellow>+2 hearts ❤ | Strength III for 5 seconds</yellow>"
        ));
        killer.sendMessage(Messages.parse(
                "<gray>Marked target <white><target></white> has been judged.</gray>",
                Placeholder.unparsed("target", targetName)
        ));

        // Server-wide announcements
        if (target instanceof Player) {
            // The server-wide broadcast happens only for player targets; mobs get only the
            // killer's messages.
            Bukkit.broadcast(Messages.parse(
                    "<dark_red><bold>🗡 \"The hunt begins with a strike. The verdict is delivered with the last.\"</bold></dark_red>"
            ));
            Bukkit.broadcast(Messages.parse(
                    "<gold><hunter></gold> <gray>delivered judgment upon</gray> <red><target></red><gray>.</gray>",
                    Placeholder.unparsed("hunter", killer.getName()),
                    Placeholder.unparsed("target", targetName)
            ));
        }
    }

    // ────────────────────────────────────────────────────────────────
    //  Internal helpers
    // ────────────────────────────────────────────────────────────────

    /**
     * Grants Speed I to the marker for 1.5 seconds.
     * Called from the particle task and the initial mark application.
     */
    private void applySpeedBuff(Player marker) {
        // Thirty ticks outlast several 5-tick refreshes. Once the marker leaves range, Speed wears
        // off within 1.5 seconds.
        marker.addPotionEffect(new PotionEffect(
                PotionEffectType.SPEED,
                30,    // 1.5 seconds — outlasts the 5-tick refresh
                0,     // Speed I (amplifier 0)
                false, false, false  // no ambient, no particles, no icon
        ));
    }

    // ────────────────────────────────────────────────────────────────
    //  Particle task
    // ────────────────────────────────────────────────────────────────

    /**
     * Repeating task that:
     * <ol>
     *   <li>Removes marks past their expiry tick</li>
     *   <li>Spawns dust particles around the target every 5 ticks</li>
     *   <li>Refreshes Speed I for the marker if within 64 blocks of target</li>
     *   <li>Clears marks where the target has died or the marker disconnected</li>
     * </ol>
     */
    private final class ParticleTask extends BukkitRunnable {
        @Override
        public void run() {
            long currentTick = Bukkit.getCurrentTick();

            // The loop copies the marks to an array first, so it walks a fixed set while it
            // removes entries.
            for (Mark mark : activeMarks.values().toArray(new Mark[0])) {
                // Mark has expired — remove it
                if (currentTick > mark.expiryTick) {
                    activeMarks.remove(mark.markerUuid);
                    continue;
                }

                LivingEntity target = mark.targetRef;

                // Target became invalid (died for any reason) — clear mark silently
                if (target == null || target.isDead() || !target.isValid()) {
                    activeMarks.remove(mark.markerUuid);
                    continue;
                }

                // ── Particles around the target ──
                Location legs = target.getLocation().add(0, 1, 0);
                Particle.DustOptions dust = new Particle.DustOptions(
                        Color.fromRGB(220, 20, 60), 1.5f  // crimson red
                );
                target.getWorld().spawnParticle(
                        Particle.DUST, legs, 8,
                        0.4, 0.6, 0.4,     // spread
                        0.0,                // no extra
                        dust
                );

                // ── Refresh Speed I for the marker ──
                Player marker = Bukkit.getPlayer(mark.markerUuid);

                if (marker == null || !marker.isOnline()) {
                    // Marker disconnected — clear mark immediately
                    activeMarks.remove(mark.markerUuid);
                    continue;
                }

                // Only grant speed if marker is in the same world and within 64 blocks
                if (marker.getWorld() == target.getWorld()
                        && marker.getLocation().distance(target.getLocation()) < 64.0) {
                    applySpeedBuff(marker);
                }
            }
        }
    }

    /**
     * Returns the number of active marks (for diagnostics).
     */
    public int getActiveMarkCount() {
        return activeMarks.size();
    }
}

// Stand-in for the Paper server: an entity with health, potion effects and a killer.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

import standin.StandinServer;

public class LivingEntity extends Entity implements ProjectileSource {
    private static final double EYE_HEIGHT = 1.62;

    private double maxHealth = 20.0;
    private double health = maxHealth;
    private int noDamageTicks;
    private boolean invulnerable;
    private Player killer;
    /** Active effects and the tick each one ends on. */
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<PotionEffectType, Integer> effectEnds = new EnumMap<>(PotionEffectType.class);

    public LivingEntity(StandinServer server, EntityType type, String name, UUID uuid, Location location) {
        super(server, type, name, uuid, location);
    }

    public double getHealth() { return health; }

    public void setHealth(double value) {
        if (value < 0 || value > maxHealth) throw new IllegalArgumentException("Health must be 0 to " + maxHealth);
        health = value;
    }

    public double getMaxHealth() { return maxHealth; }

    public Location getEyeLocation() { return getLocation().add(0, EYE_HEIGHT, 0); }

    public int getNoDamageTicks() { return noDamageTicks; }

    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    public boolean isInvulnerable() { return invulnerable; }

    /** The player whose damage killed this entity, or null. */
    public Player getKiller() { return killer; }

    public void damage(double amount, DamageSource source) {
        Entity damager = source.getDirectEntity() != null ? source.getDirectEntity() : source.getCausingEntity();
        hurt(amount, DamageCause.valueOf(source.getDamageType().name()), damager);
    }

    /**
     * Fires the damage event (the by-entity one when there is a damager), lowers health by what
     * the handlers leave, and dies at 0.
     */
    public boolean hurt(double amount, DamageCause cause, Entity damager) {
        if (isDead()) return false;
        EntityDamageEvent event = damager != null
                ? new EntityDamageByEntityEvent(damager, this, cause, amount)
                : new EntityDamageEvent(this, cause, amount);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        health = Math.max(0, health - event.getDamage());
        noDamageTicks = 20;
        server.print(String.format("[damage] %s took %.2f (%s)%s, health %.2f/%.2f", getName(), event.getDamage(),
                cause, damager == null ? "" : " from " + damager.getName(), health, maxHealth));
        if (health <= 0) {
            killer = damager instanceof Player p ? p : null;
            die();
        }
        return true;
    }

    /** Fires the death event, the player one for a player. */
    private void die() {
        setDead(true);
        server.print("[death] " + getName() + (killer != null ? " was killed by " + killer.getName() : " died"));
        server.callEvent(this instanceof Player p ? new PlayerDeathEvent(p) : new EntityDeathEvent(this));
        afterDeath();
    }

    /** A mob leaves the world once dead. */
    protected void afterDeath() {
        remove();
    }

    /** Back to full health with no effects, as after a respawn. */
    protected void restore() {
        health = maxHealth;
        effects.clear();
        effectEnds.clear();
        setFireTicks(0);
        killer = null;
        setDead(false);
    }

    /** A weaker or shorter effect does not replace a stronger one of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect current = getPotionEffect(effect.getType());
        if (current != null && (current.getAmplifier() > effect.getAmplifier()
                || current.getAmplifier() == effect.getAmplifier() && current.getDuration() > effect.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        effectEnds.put(effect.getType(), server.getCurrentTick() + effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        effectEnds.remove(type);
    }

    /** The effect with its remaining duration, or null. */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        PotionEffect effect = effects.get(type);
        return effect == null ? null : effect.withDuration(effectEnds.get(type) - server.getCurrentTick());
    }

    public List<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> active = new ArrayList<>();
        for (PotionEffectType type : effects.keySet()) active.add(getPotionEffect(type));
        return active;
    }

    /** One tick passes: effects run out, fire and damage immunity count down. */
    public void tick(int currentTick) {
        effectEnds.entrySet().removeIf(e -> {
            boolean ended = e.getValue() <= currentTick;
            if (ended) effects.remove(e.getKey());
            return ended;
        });
        if (getFireTicks() > 0) setFireTicks(getFireTicks() - 1);
        if (noDamageTicks > 0) noDamageTicks--;
    }
}

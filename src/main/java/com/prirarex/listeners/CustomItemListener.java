/*
 * Routes clicks made with the plugin's custom items to their abilities. onPlayerInteract first
 * catches sneak plus left-click with a Riftpiercer, checking the event item and then the off hand.
 * Otherwise only right-clicks go on: the held item is classified through CustomItems, the event is
 * cancelled, and sneaking picks the alternate ability. A sneaking Hunter's Blade use goes to
 * triggerMarkedForJudgment, which raytraces for a living target and hands it to the plugin's
 * marked-for-judgment manager. Each ability manager is fetched from the plugin at the moment of
 * use.
 */
package com.prirarex.listeners;

import com.prirarex.PriraRex;
import com.prirarex.items.CustomItems;
import com.prirarex.util.Messages;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

/**
 * Handles click abilities for the plugin's custom items (Hunter's Blade, Wanted Poster,
 * Moonwake, Bloodwake and Riftpiercer swords).
 */
public final class CustomItemListener implements Listener {

    private final PriraRex plugin;
    private final CustomItems customItems;

    public CustomItemListener(PriraRex plugin, CustomItems customItems) {
        this.plugin = plugin;
        this.customItems = customItems;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();
        // Riftpiercer: shift + left click = rift prison
        if ((action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)
                && player.isSneaking()) {
            ItemStack held = event.getItem();
            // A left-click in air with an empty main hand can give a null event item, so the off
            // hand is checked as a fallback.
            if (held == null) held = player.getInventory().getItemInOffHand();
            if (held != null && customItems.isRiftpiercerSword(held)) {
                if (plugin.getRiftpiercerManager() != null) {
                    event.setCancelled(true);
                    plugin.getRiftpiercerManager().triggerRiftPrison(player);
                }
                // Returns even when the Riftpiercer manager is null, so a sneaking left-click with
                // this sword never reaches the right-click handling below.
                return;
            }
        }
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        // An item in the off hand comes in the off hand's own event, so an empty hand ends here.
        ItemStack held = event.getItem();
        if (held == null) return;

        boolean isBlade = customItems.isHunterBlade(held);
        boolean isPoster = customItems.isWantedPoster(held);
        boolean isMoon = customItems.isMoonwakeSword(held);
        boolean isBlood = customItems.isBloodwakeSword(held);
        boolean isRift = customItems.isRiftpiercerSword(held);
        // Items that are not custom leave the event untouched, so their normal use still happens.
        if (!isBlade && !isPoster && !isMoon && !isBlood && !isRift) return;

        // Cancelled before dispatch so the click's default use does not also run alongside the
        // ability.
        event.setCancelled(true);

        // The branch order sets precedence if an item passes more than one check: blade, then
        // Moonwake, Bloodwake, Riftpiercer, and the poster last.
        if (isBlade) {
            if (player.isSneaking()) {
                triggerMarkedForJudgment(player);
            } else {
                customItems.triggerBladeAbility(player);
            }
        } else if (isMoon) {
            if (player.isSneaking()) {
                plugin.getMoonwakeManager().triggerMoonVeil(player);
            } else {
                plugin.getMoonwakeManager().triggerMoonShard(player);
            }
        } else if (isBlood) {
            // The event is already cancelled here, so without a Bloodwake manager the click is
            // consumed with no ability.
            if (plugin.getBloodwakeManager() == null) return;
            if (player.isSneaking()) {
                plugin.getBloodwakeManager().triggerBloodMoonPulse(player);
            } else {
                plugin.getBloodwakeManager().triggerCrimsonOrbit(player);
            }
        } else if (isRift) {
            if (plugin.getRiftpiercerManager() == null) return;
            if (player.isSneaking()) {
                plugin.getRiftpiercerManager().triggerDimensionalSwap(player);
            } else {
                plugin.getRiftpiercerManager().triggerRiftDash(player);
            }
        } else {
            customItems.triggerPosterAbility(player);
        }
    }

    /**
     * Raytraces entities up to 24 blocks along the player's look direction.
     * Hits a LivingEntity → mark it. Hits nothing → error.
     */
    private void triggerMarkedForJudgment(Player player) {
        // The filter excludes the caster, because the ray starts at their own eyes. The 0.5 width
        // lets near misses within that margin still count as hits.
        RayTraceResult result = player.getWorld().rayTraceEntities(
                player.getEyeLocation(),
                player.getEyeLocation().getDirection(),
                24.0,
                0.5,  // ray width
                e -> e instanceof LivingEntity && !e.getUniqueId().equals(player.getUniqueId())
        );

        if (result == null || result.getHitEntity() == null) {
            player.sendMessage(Messages.parse(
                    "<red>No target in your crosshair. Aim at a player or mob within 24 blocks.</red>"));
            return;
        }

        // The pattern binds the hit as a LivingEntity for markTarget.
        if (!(result.getHitEntity() instanceof LivingEntity living)) {
            player.sendMessage(Messages.parse("<red>Invalid target.</red>"));
            return;
        }

        plugin.getMarkedForJudgmentManager().markTarget(player, living);
    }
}

package com.prirarex.listeners;

import com.prirarex.PriraRex;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Handles mob deaths caused by a player: counts Moonwake mob kills and delivers the verdict on a
 * mob the killer marked for judgment. Player deaths belong to PlayerDeathListener.
 */
public final class EntityDeathListener implements Listener {

    private final PriraRex plugin;

    public EntityDeathListener(PriraRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity mob = event.getEntity();
        if (mob instanceof Player) return;
        Player killer = mob.getKiller();
        if (killer == null) return;

        if (plugin.getBloodwakeManager() != null
                && plugin.getCustomItems().isMoonwakeSword(killer.getInventory().getItemInMainHand())) {
            plugin.getBloodwakeManager().handleMoonwakeMobKill(killer);
        }

        if (plugin.getMarkedForJudgmentManager().consumeMark(killer.getUniqueId(), mob.getUniqueId())) {
            plugin.getMarkedForJudgmentManager().deliverVerdict(killer, mob);
        }
    }
}

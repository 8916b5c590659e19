// Stand-in for the Paper server: static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandinServer;

public final class Bukkit {
    private Bukkit() {
    }

    private static StandinServer server() { return StandinServer.get(); }

    public static Logger getLogger() { return server().getLogger(); }

    public static BukkitScheduler getScheduler() { return server().getScheduler(); }

    public static int getCurrentTick() { return server().getCurrentTick(); }

    public static Collection<Player> getOnlinePlayers() { return server().getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server().getPlayer(id); }

    public static Player getPlayerExact(String name) { return server().getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server().getOfflinePlayer(id); }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server().getOfflinePlayerIfCached(name); }

    public static World getWorld(String name) { return server().getWorld(name); }

    public static List<World> getWorlds() { return server().getWorlds(); }

    public static int broadcast(Component message) { return server().broadcast(message); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Size must be 9 to 54, a multiple of 9");
        return new Inventory(holder, size, title);
    }

    public static boolean addRecipe(ShapedRecipe recipe) { return server().addRecipe(recipe); }

    public static boolean removeRecipe(NamespacedKey key) { return server().removeRecipe(key); }
}

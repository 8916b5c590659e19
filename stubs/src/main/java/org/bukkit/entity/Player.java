// Stand-in for the Paper server: a connected (or once connected) player.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.StandinServer;

public class Player extends LivingEntity implements OfflinePlayer {
    private static final int RESPAWN_DELAY_TICKS = 20;

    private boolean online;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;
    private ItemStack cursor;
    private final Map<Material, Integer> cooldownEnds = new EnumMap<>(Material.class);
    private final Set<String> grantedPermissions = new HashSet<>();
    private int respawnTick;

    public Player(StandinServer server, String name, Location location) {
        super(server, EntityType.PLAYER, name, offlineUuid(name), location);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /** A player who has left is no longer in the world until they join again. */
    @Override
    public boolean isValid() { return online && super.isValid(); }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public void grantPermission(String node) { grantedPermissions.add(node); }

    @Override
    public boolean hasPermission(String node) {
        return grantedPermissions.contains(node) || server.permissionDefault(node, op);
    }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneak) { sneaking = sneak; }

    public PlayerInventory getInventory() { return inventory; }

    /** The open window, or null when only the player's own inventory is shown. */
    public InventoryView getOpenInventory() { return openView; }

    /**
     * Null when the cursor is empty here, while Bukkit returns an air item instead.
     */
    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }

    /** Closes any open window first, as the game does. */
    public InventoryView openInventory(Inventory inventory) {
        // No open event is fired here, so no listener can stop the window, unlike Bukkit, which
        // fires an InventoryOpenEvent that can be cancelled.
        closeInventory();
        openView = new InventoryView(this, inventory);
        server.print("[" + getName() + " view] " + server.plain(inventory.getTitle()));
        return openView;
    }

    /** Fires the close event; the item on the cursor goes back to the inventory or drops. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        server.callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
    }

    @Override
    public void sendMessage(Component message) {
        if (online) server.print("[" + getName() + "] " + server.plain(message));
    }

    public void sendActionBar(Component message) {
        if (online) server.print("[" + getName() + " actionbar] " + server.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only counts the sound; the location, volume and pitch are ignored, unlike Bukkit, which
        // plays it to the player.
        if (online) server.countFx("sound " + sound, 1);
    }

    public void setCooldown(Material material, int ticks) {
        cooldownEnds.put(material, server.getCurrentTick() + ticks);
    }

    /** Ticks left before the material can be used again. */
    public int getCooldown(Material material) {
        return Math.max(0, cooldownEnds.getOrDefault(material, 0) - server.getCurrentTick());
    }

    public Map<Material, Integer> getCooldowns() {
        Map<Material, Integer> left = new HashMap<>();
        for (Material m : cooldownEnds.keySet()) {
            int ticks = getCooldown(m);
            if (ticks > 0) left.put(m, ticks);
        }
        return left;
    }

    /** A dead player stays dead for a second, then respawns where they fell. */
    @Override
    protected void afterDeath() {
        // Bukkit keeps a player dead until the client asks to respawn and then fires a respawn
        // event; here the respawn comes by itself after the delay and no event fires.
        respawnTick = server.getCurrentTick() + RESPAWN_DELAY_TICKS;
    }

    @Override
    public void tick(int currentTick) {
        super.tick(currentTick);
        if (isDead() && currentTick >= respawnTick) {
            restore();
            server.print("[standin] " + getName() + " respawned");
        }
    }
}

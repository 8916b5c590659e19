package com.prirarex.listeners;

import com.prirarex.PriraRex;
import com.prirarex.gui.BountyCreateGUI;
import com.prirarex.gui.BountyCreateHolder;
import com.prirarex.gui.BountyListGUI;
import com.prirarex.gui.BountyListHolder;
import com.prirarex.manager.BountyManager;
import com.prirarex.manager.CooldownManager;
import com.prirarex.util.AuditLogger;
import com.prirarex.util.Messages;

import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Central handler for inventory interactions across the plugin's custom GUIs.
 *
 * Covers three interaction profiles:
 * <ol>
 *   <li><b>Bounty creation GUI</b> ({@link BountyCreateHolder}) — GUI where players
 *       place reward items, then confirm or cancel via buttons.</li>
 *   <li><b>Offline pending-return on close</b> — if the placer is offline when the
 *       creation GUI closes unconfirmed, their items are saved as a pending return
 *       through the plugin's storage.</li>
 *   <li><b>Bounty list browser</b> ({@link BountyListHolder}) — read-only paginated view;
 *       all clicks are cancelled, only nav buttons, the close button and entries react.</li>
 * </ol>
 *
 * <h3>Event priority</h3>
 * The click and drag handlers run at {@link EventPriority#HIGHEST}; the close handler
 * runs at {@link EventPriority#MONITOR}.
 *
 * <h3>Shift-click into create GUI</h3>
 * {@link org.bukkit.event.inventory.InventoryAction#MOVE_TO_OTHER_INVENTORY} (shift-click)
 * from the player's own inventory into the creation GUI is handled manually in
 * {@link #handleCreateClick}, moving items only into slots 9-44.
 */
public final class InventoryListener implements Listener {

    private final PriraRex plugin;

    /**
     * @param plugin active plugin instance; used for config, storage, cooldowns
     *               and the bounty manager.
     */
    public InventoryListener(PriraRex plugin) {
        this.plugin = plugin;
    }

    // ─── Click handler ───────────────────────────────────────────────────────────

    /**
     * Routes click events to the correct handler based on which custom holder the
     * top inventory carries.
     *
     * <p>Already-cancelled events are ignored.</p>
     *
     * @param event the raw click event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        // A cancellation by an earlier handler wins. None of these GUIs react to it.
        if (event.isCancelled()) return;

        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() == null) return;

        // Only the holder of the top inventory decides routing. Views with any other holder are
        // left untouched.
        if      (top.getHolder() instanceof BountyCreateHolder h) handleCreateClick(event, h);
        else if (top.getHolder() instanceof BountyListHolder h)   handleListClick(event, h);
    }

    // ─── Drag handler ────────────────────────────────────────────────────────────

    /**
     * Prevents drag interactions (e.g. click-and-drag to paint items across slots)
     * touching the creation GUI unless all affected top slots are input slots.
     *
     * <p>For the list GUI, drag is unconditionally cancelled.</p>
     *
     * @param event the drag event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.isCancelled()) return;
        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() == null) return;

        if (top.getHolder() instanceof BountyCreateHolder holder) {
            // Block drag if any affected slot is inside the top inventory but not an input slot
            for (int rawSlot : event.getRawSlots()) {
                // Raw slots below the top inventory's size belong to the GUI; larger ones are the
                // player's own inventory. In a 54-slot GUI, raw slot 54 is the first player slot.
                // Dragging only within the player's own inventory is therefore always allowed.
                if (rawSlot < top.getSize() && !holder.isInputSlot(rawSlot)) {
                    event.setCancelled(true);
                    return;
                }
            }
        } else if (top.getHolder() instanceof BountyListHolder) {
            event.setCancelled(true); // no item movement allowed in read-only list
        }
    }

    // ─── Close handler ───────────────────────────────────────────────────────────

    /**
     * Safety net for GUI closes that bypass the Confirm/Cancel buttons.
     *
     * <p>This handler:</p>
     * <ol>
     *   <li>Exits early if {@link BountyCreateHolder#isConfirmed()} is {@code true}
     *       — the Confirm or Cancel button path already handled everything.</li>
     *   <li>Clears the input slots immediately (so a second call to this handler
     *       cannot double-return them).</li>
     *   <li>If the placer is still online: returns the items to their inventory and
     *       drops any overflow at their location.</li>
     *   <li>If the placer is offline: saves the items as a pending return; if that
     *       fails, drops them at the player's location.</li>
     * </ol>
     *
     * @param event the inventory close event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // MONITOR priority, so this runs after every other close handler.
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof BountyCreateHolder holder)) return;

        // Already confirmed (or cancelled via the explicit button) — normal path
        if (holder.isConfirmed()) return;

        // The placer comes from the holder, which stays valid when the close is caused by the
        // player quitting.
        Player player = holder.getPlayer();

        // Read the input slots before clearing them to prevent any duplication
        List<ItemStack> items = BountyCreateGUI.readInputItems(inv);
        // With nothing in the input slots, the close is silent: no message and no storage write.
        if (items.isEmpty()) return;

        // After this, the items list is the only copy. A repeated close event finds empty slots
        // and returns nothing.
        BountyCreateGUI.clearInputSlots(inv);

        // False when the close happens because the player disconnected.
        if (!player.isOnline()) {
            // Player is gone: persist items for later return
            try {
                plugin.getStorage().savePendingReturn(player.getUniqueId(), items);
                AuditLogger.log("PENDING_RETURN_SAVED", "player=" + player.getUniqueId() + " items=" + items.size() + " (offline on close)");
            } catch (Exception e) {
                plugin.getLogger().severe("[PriraRex] Failed to save pending return for "
                        + player.getName() + ": " + e.getMessage());
                // Last resort: drop at player's last known location
                for (ItemStack item : items) {
                    // Dropped only when saving fails, at the placer's last location.
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
            }
        } else {
            // Player is still online: give the items back
            ItemStack[] itemArray = items.toArray(new ItemStack[0]);
            // addItem returns what did not fit. The map's keys are indexes into itemArray.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemArray);
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                // On overflow the player gets both this message and the return message below.
                Messages.send(player, "inventory-full");
            }
            player.sendMessage(Messages.deserialize("<yellow>Bounty creation cancelled. Items returned.</yellow>"));
        }
    }

    // ─── Create GUI click logic ───────────────────────────────────────────────────

    /**
     * Classifies the raw slot click and acts accordingly:
     *
     * <ol>
     *   <li><b>Lower inventory (indices ≥ {@code size})</b> — allowed unless the action
     *       is {@link InventoryAction#MOVE_TO_OTHER_INVENTORY} (shift+click), which is
     *       handled manually to route items into slots 9–44.</li>
     *   <li><b>Input slots</b> — all actions pass through unmodified (place,
     *       pick up, swap).</li>
     *   <li><b>Confirm button</b> — calls {@link #handleConfirm}.</li>
     *   <li><b>Cancel button</b> — calls {@link #handleClose} with
     *       {@code silent=false}.</li>
     *   <li><b>Close button</b> — calls {@link #handleClose} with
     *       {@code silent=true}.</li>
     *   <li><b>Border (all other top slots)</b> — always cancelled.</li>
     * </ol>
     *
     * <p>{@link InventoryAction#COLLECT_TO_CURSOR}, the hotbar move/swap actions and
     * {@link InventoryAction#UNKNOWN} are unconditionally blocked.</p>
     */
    private void handleCreateClick(InventoryClickEvent event, BountyCreateHolder holder) {
        Player player = holder.getPlayer();
        int rawSlot = event.getRawSlot();
        Inventory top = event.getView().getTopInventory();
        InventoryAction action = event.getAction();

        // Block collect-to-cursor, hotbar moves/swaps and unknown actions entirely
        if (action == InventoryAction.COLLECT_TO_CURSOR
                || action == InventoryAction.HOTBAR_MOVE_AND_READD
                || action == InventoryAction.HOTBAR_SWAP
                || action == InventoryAction.UNKNOWN) {
            event.setCancelled(true);
            return;
        }

        // Within the top (GUI) inventory
        if (rawSlot < top.getSize()) {
            // Not cancelled, so vanilla handles placing, picking up and swapping here.
            if (holder.isInputSlot(rawSlot)) {
                // Player is placing or removing items in input area — allow natural behavior
                return;
            }

            if (holder.isConfirmSlot(rawSlot)) {
                // Cancelled before the handler runs, so the button item never reaches the cursor.
                event.setCancelled(true);
                handleConfirm(holder, player);
                return;
            }

            if (holder.isCancelSlot(rawSlot)) {
                event.setCancelled(true);
                handleClose(holder, player, false);
                return;
            }

            if (holder.isCloseSlot(rawSlot)) {
                event.setCancelled(true);
                handleClose(holder, player, true);
                return;
            }

            // Border slot — no item interaction
            event.setCancelled(true);
            return;
        }

        // In the player's own inventory
        // Shift-click from player inv → move into the input slots
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // Cancelled so vanilla shift-click routing never runs. The loop below targets raw
            // slots 9–44, so that range must match the GUI's input slots.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;

            // toMove is a copy that tracks the remainder still to place. The clicked stack is only
            // changed through setCurrentItem.
            ItemStack toMove = clicked.clone();
            int originalAmount = clicked.getAmount();

            // Walk the slots in order: place into the first empty slot, or merge into matching partial stacks on the way
            boolean placed = false;
            for (int slot = 9; slot <= 44; slot++) {
                ItemStack existing = top.getItem(slot);
                // The first empty slot takes the whole remainder. Merges only happen in slots
                // before the first empty one.
                if (existing == null || existing.getType() == Material.AIR) {
                    // Empty slot
                    top.setItem(slot, toMove);
                    event.setCurrentItem(null);
                    placed = true;
                    break;
                } else if (existing.isSimilar(toMove) && existing.getAmount() < existing.getMaxStackSize()) {
                    int space = existing.getMaxStackSize() - existing.getAmount();
                    int move = Math.min(space, toMove.getAmount());
                    existing.setAmount(existing.getAmount() + move);
                    top.setItem(slot, existing);
                    if (toMove.getAmount() - move <= 0) {
                        event.setCurrentItem(null);
                        placed = true;
                        break;
                    }
                    toMove.setAmount(toMove.getAmount() - move);
                }
            }

            // No empty slot was found but some items merged. The remainder is written back to the
            // clicked slot; if nothing merged, the source stays as it was.
            if (!placed && toMove.getAmount() < originalAmount) {
                // Partial move happened
                if (toMove.getAmount() <= 0) {
                    event.setCurrentItem(null);
                } else {
                    event.setCurrentItem(toMove);
                }
            }
            return;
        }

        // ALL other clicks on player inventory — allow natural (pick up to cursor to place in GUI)
        // No cancellation needed here
    }

    /**
     * Performs final validation before a bounty is placed, then delegates to
     * {@link com.prirarex.manager.BountyManager#placeBounty} and optionally
     * broadcasts the placement.
     *
     * <p>Steps in order:</p>
     * <ol>
     *   <li>Read items from input slots — reject if empty.</li>
     *   <li>Check total item count against {@code bounty.min-value-diamonds}
     *       (admins with {@code prirarex.admin} are exempt).</li>
     *   <li>Set {@code confirmed = true} on the holder — prevents the close-handler
     *       from double-returning items after {@link Player#closeInventory()} fires.</li>
     *   <li>Call {@link com.prirarex.manager.BountyManager#placeBounty}.</li>
     *   <li>Clear input slots (so they are not returned to the player).</li>
     *   <li>Record the placement in {@link com.prirarex.manager.CooldownManager}
     *       and write an audit log entry.</li>
     *   <li>Send confirmation to placer + optional server broadcast.</li>
     *   <li>Play the configured {@code place-sound}.</li>
     *   <li>Close the inventory.</li>
     * </ol>
     *
     * <p>If {@link com.prirarex.manager.BountyManager#placeBounty} throws, the
     * confirmed flag is reset and items are left in the GUI so the player can retry
     * or cancel normally (the close-handler will return them).</p>
     *
     * @param holder the holder extracted from the open top inventory
     * @param player the player who clicked confirm
     */
    private void handleConfirm(BountyCreateHolder holder, Player player) {
        Inventory inv = holder.getInventory();
        List<ItemStack> items = BountyCreateGUI.readInputItems(inv);

        if (items.isEmpty()) {
            player.sendMessage(Messages.deserialize("<red>You must add at least one item to place a bounty.</red>"));
            return;
        }

        // Min-value check: total item count is used as the value
        long minValue = plugin.getConfig().getLong("bounty.min-value-diamonds", 1);
        long totalItems = items.stream().mapToInt(ItemStack::getAmount).sum();
        if (totalItems < minValue && !player.hasPermission("prirarex.admin")) {
            Messages.send(player, "min-value", Placeholder.unparsed("min", String.valueOf(minValue)));
            return;
        }

        // Set before placeBounty and closeInventory, so the close handler triggered at the end
        // returns nothing.
        holder.setConfirmed(true);

        BountyManager manager = plugin.getBountyManager();
        try {
            manager.placeBounty(
                    holder.getTargetUuid(),
                    holder.getTargetName(),
                    player.getUniqueId(),
                    player.getName(),
                    items);
        } catch (Exception e) {
            // Reset so a later close through Escape or quitting returns the items, which are still
            // in the GUI.
            holder.setConfirmed(false);
            plugin.getLogger().severe("[PriraRex] placeBounty failed: " + e.getMessage());
            e.printStackTrace();
            player.sendMessage(Messages.deserialize("<red>Failed to place bounty. Items returned.</red>"));
            return;
        }

        // Clear the input slots so they are NOT returned
        BountyCreateGUI.clearInputSlots(inv);

        CooldownManager cooldowns = plugin.getCooldownManager();
        cooldowns.recordPlacement(player.getUniqueId());

        // items.size() counts stacks, not individual items.
        AuditLogger.logBountyPlaced(holder.getTargetUuid(), player.getUniqueId(), items.size());

        // show-poster only picks the broadcast key. Both keys receive the poster placeholder.
        boolean showName = plugin.getConfig().getBoolean("display.show-poster", false);
        boolean broadcast = plugin.getConfig().getBoolean("display.broadcast-new-bounty", true);

        Messages.send(player, "bounty-placed",
                Placeholder.unparsed("target", holder.getTargetName()));

        if (broadcast) {
            String key = showName ? "bounty-placed-broadcast-named" : "bounty-placed-broadcast";
            Bukkit.broadcast(Messages.parse(
                    Messages.getRaw(key),
                    Placeholder.unparsed("target", holder.getTargetName()),
                    Placeholder.unparsed("poster", player.getName())
            ));
        }

        // Play place sound
        String soundName = plugin.getConfig().getString("rewards.place-sound", "BLOCK_ENCHANTMENT_TABLE_USE");
        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("[PriraRex] Invalid place-sound: " + soundName);
        }

        // Closed last. The close handler then sees confirmed set and empty input slots.
        player.closeInventory();
    }

    /**
     * Handles the Cancel and X-close button clicks.
     * Sets {@code confirmed = true} (so the close handler ignores this close),
     * reads the current input items, clears the slots, and returns everything to
     * the player via {@link org.bukkit.inventory.PlayerInventory#addItem}. Any
     * overflow is dropped at the player's feet.
     *
     * @param holder the open creation-GUI holder
     * @param player the player cancelling
     * @param silent {@code true} for the X/close button (sends no messages)
     */
    private void handleClose(BountyCreateHolder holder, Player player, boolean silent) {
        // Set first, so the closeInventory call below does not make the close handler return the
        // items a second time.
        holder.setConfirmed(true); // prevent close handler from double-returning

        Inventory inv = holder.getInventory();
        List<ItemStack> items = BountyCreateGUI.readInputItems(inv);

        // Clear the GUI to prevent duplication
        BountyCreateGUI.clearInputSlots(inv);

        if (!items.isEmpty()) {
            ItemStack[] itemArray = items.toArray(new ItemStack[0]);
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemArray);
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                // Silent mode suppresses the message only. Overflow is still dropped.
                if (!silent) Messages.send(player, "inventory-full");
            }
        }

        if (!silent) {
            player.sendMessage(Messages.deserialize("<yellow>Bounty cancelled. Items returned.</yellow>"));
        }
        player.closeInventory();
    }

    // ─── List GUI click logic ─────────────────────────────────────────────────────

    /**
     * Handles all clicks within the read-only bounty list browser.
     *
     * <p>The entire GUI is non-interactive for items; all clicks are cancelled.
     * Functional slots:</p>
     * <ul>
     *   <li><b>Prev</b> — opens the previous page if {@code page > 0}.</li>
     *   <li><b>Next</b> — opens the next page if {@code page < totalPages-1}.</li>
     *   <li><b>Close</b> — closes the inventory.</li>
     *   <li><b>Bounty entry slots</b> — sends a hint to use {@code /bounty claim}
     *       and closes the inventory.</li>
     * </ul>
     *
     * <p>Clicks in the lower inventory are fully cancelled (no-op) to ensure the
     * player's own items are never moved into the GUI.</p>
     *
     * @param event  the click event
     * @param holder the open list-GUI holder (carries page info)
     */
    private void handleListClick(InventoryClickEvent event, BountyListHolder holder) {
        // Every click is cancelled, including clicks in the player's own inventory, before any
        // slot is checked.
        event.setCancelled(true); // Always cancel in list GUI

        Player player = (Player) event.getWhoClicked();
        int rawSlot = event.getRawSlot();
        Inventory top = event.getView().getTopInventory();

        // Lower-inventory clicks stay cancelled but do nothing else.
        if (rawSlot >= top.getSize()) return; // Player inventory — ignore

        if (holder.isPrevSlot(rawSlot)) {
            // Pages are zero-based, so page 0 has no previous page.
            if (holder.getPage() > 0) BountyListGUI.openPage(player, holder.getPage() - 1);
            return;
        }
        if (holder.isNextSlot(rawSlot)) {
            // With 3 total pages the valid pages are 0–2, so Next only works from pages 0 and 1.
            if (holder.getPage() < holder.getTotalPages() - 1)
                BountyListGUI.openPage(player, holder.getPage() + 1);
            return;
        }
        if (holder.isCloseSlot(rawSlot)) {
            player.closeInventory();
            return;
        }

        // Clicking a non-empty entry = show the tracking hint
        if (holder.isEntrySlot(rawSlot)) {
            ItemStack clicked = event.getCurrentItem();
            // Empty entry slots, such as the "(empty)" panes on a short last page, do nothing.
            if (clicked == null || clicked.getType().isAir()
                    || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            // Notify the player they can use /bounty claim to track
            player.sendMessage(Messages.deserialize(
                    "<yellow>Use <white>/bounty claim <player></white> to track this target.</yellow>"));
            player.closeInventory();
        }
    }
}

/*
 * Builds the 54-slot inventory where a player places items to post a bounty on one target, and
 * reads or empties its input area. open creates a BountyCreateHolder first, creates the inventory
 * with that holder as owner, then hands the inventory back to the holder, so the holder can later
 * return the player, the target and this inventory. Row 0 and row 5 are filled with panes and
 * buttons, and slots 9-44 stay empty for input. readInputItems and clearInputSlots use the same
 * 9-44 range that the holder's isInputSlot checks.
 */
package com.prirarex.gui;

import com.prirarex.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds and renders the bounty creation inventory.
 *
 * Layout:
 *   Row 0:    White glass panes (slots 0-8), slot 4 holds the info item
 *   Rows 1-4: Input area (36 slots, slots 9-44)
 *   Row 5:    Separator + controls
 *             Slot 45: Cancel (red concrete)
 *             Slot 49: Confirm (lime concrete)
 *             Slot 53: Close (barrier)
 */
public final class BountyCreateGUI {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private BountyCreateGUI() {}

    /**
     * Opens a fresh bounty creation GUI for the given target.
     */
    public static void open(Player player, UUID targetUuid, String targetName) {
        // The holder has to exist before createInventory, which takes it as owner; setInventory
        // then links the finished inventory back to it.
        BountyCreateHolder holder = new BountyCreateHolder(player, targetUuid, targetName);

        // Placeholder.unparsed inserts the target name as literal text, so MiniMessage tags inside
        // a name are not treated as formatting.
        Component title = Messages.deserialize(
                Messages.getRaw("gui-create-title"),
                Placeholder.unparsed("target", targetName)
        );
        // 54 slots is six rows of nine, matching the 0-53 indices the layout uses.
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // ── Top decoration row (slots 0-8) ───────────────────────────────────
        ItemStack infoGlass = makeDecoration(Material.WHITE_STAINED_GLASS_PANE,
                "<white> </white>");

        // Slot 4 gets the info item, and the other eight slots of row 0 reuse the one white pane
        // built above.
        for (int i = 0; i <= 8; i++) {
            if (i == 4) {
                inv.setItem(i, makeInfoItem(targetName));
            } else {
                inv.setItem(i, infoGlass);
            }
        }

        // ── Separator row (row 5, slots 45-53) ──────────────────────────────
        ItemStack grayBar = makeDecoration(Material.GRAY_STAINED_GLASS_PANE,
                "<dark_gray> </dark_gray>");
        // Slots 45, 49 and 53 get buttons below, so this places panes only at 46, 47, 48, 50, 51
        // and 52.
        for (int i = 46; i <= 52; i++) {
            if (i != 49) {
                inv.setItem(i, grayBar);
            }
        }

        // ── Buttons ──────────────────────────────────────────────────────────
        inv.setItem(45, makeCancelButton());
        inv.setItem(49, makeConfirmButton(targetName));
        inv.setItem(53, makeCloseButton());

        // The inventory opens only after every fixed slot is set, so the player never sees a
        // half-built layout.
        player.openInventory(inv);
    }

    /**
     * Reads all input items from the GUI inventory and returns a list.
     *
     * @param inv The GUI inventory
     * @return Copies of the non-empty items placed in input slots
     */
    public static List<ItemStack> readInputItems(Inventory inv) {
        // If the input area is empty, the result is an empty list, never null.
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 9; slot <= 44; slot++) {
            ItemStack item = inv.getItem(slot);
            // Skips both null and AIR slots, so only real items reach the list.
            if (item != null && item.getType() != Material.AIR) {
                // Cloning detaches the returned stacks from the inventory, so a later
                // clearInputSlots does not change them.
                items.add(item.clone());
            }
        }
        return items;
    }

    /**
     * Clears all input slots.
     */
    public static void clearInputSlots(Inventory inv) {
        // Setting null empties each input slot, and decoration and button slots outside 9-44 are
        // left as they are.
        for (int slot = 9; slot <= 44; slot++) {
            inv.setItem(slot, null);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Item builders
    // ─────────────────────────────────────────────────────────────────────────

    private static ItemStack makeInfoItem(String targetName) {
        // The name comes from gui-info-name with no placeholders, and the target name is filled
        // only into the lore.
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse(Messages.getRaw("gui-info-name")));
        meta.lore(Messages.getLore("gui-info-lore", Placeholder.unparsed("target", targetName)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Lime concrete in slot 49; its lore can reference the target through the target placeholder.
     */
    private static ItemStack makeConfirmButton(String targetName) {
        ItemStack item = new ItemStack(Material.LIME_CONCRETE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse(Messages.getRaw("gui-confirm-name")));
        meta.lore(Messages.getLore("gui-confirm-lore", Placeholder.unparsed("target", targetName)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Red concrete in slot 45, with name and lore taken from message keys that have no
     * placeholders.
     */
    private static ItemStack makeCancelButton() {
        ItemStack item = new ItemStack(Material.RED_CONCRETE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse(Messages.getRaw("gui-cancel-name")));
        meta.lore(Messages.getLore("gui-cancel-lore"));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Unlike the other buttons, its text is inline MiniMessage and not a message key.
     */
    private static ItemStack makeCloseButton() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse("<red><bold>CLOSE</bold></red>"));
        meta.lore(List.of(Messages.parse("<gray>Close without saving.</gray>")));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Decoration panes carry only a display name (here a blank space in a colour), with no lore.
     */
    private static ItemStack makeDecoration(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse(name));
        item.setItemMeta(meta);
        return item;
    }
}

/*
 * Renders a paged list of every active bounty as player heads, 36 per page, with bounties holding
 * the most items first. openPage fetches and sorts the bounties, clamps the requested page into
 * range, and stores the clamped page and the page count in a BountyListHolder that owns the
 * inventory, so they can be read back from it later. Row 0 holds the header, slots 9-44 the heads
 * followed by filler panes, and row 5 the previous, close and next controls. A page arrow appears
 * only when that page exists.
 */
package com.prirarex.gui;

import com.prirarex.PriraRex;
import com.prirarex.manager.BountyManager;
import com.prirarex.models.Bounty;
import com.prirarex.util.Messages;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds and renders the global bounty list inventory.
 *
 * Layout (54 slots):
 *   Row 0 (slots 0-8):   Orange glass panes + header item in slot 4
 *   Rows 1-4 (slots 9-44): Player head entries (36 slots)
 *   Row 5: Gray glass bar
 *     slot 45: Prev page button (gray glass on page 0)
 *     slot 49: Close/exit button
 *     slot 53: Next page button (gray glass on last page)
 */
public final class BountyListGUI {

    /**
     * Four rows of nine, the content slots 9-44.
     */
    private static final int  ENTRIES_PER_PAGE   = 36;       // rows 1-4

    /**
     * Static helpers only; not instantiable.
     */
    private BountyListGUI() {}

    /**
     * Opens the bounty list GUI at page 0.
     */
    public static void open(Player player) {
        // Starts at page 0; openPage would clamp any out-of-range value anyway.
        openPage(player, 0);
    }

    /**
     * Opens the bounty list GUI at a specific page.
     *
     * @param player The player viewing
     * @param page   Zero-indexed page number
     */
    public static void openPage(Player player, int page) {
        // The bounty data is reached through the plugin's static instance.
        PriraRex plugin = PriraRex.getInstance();
        BountyManager manager = plugin.getBountyManager();

        // ── Gather data ──────────────────────────────────────────────────────
        List<Bounty> allBounties = manager.getAllActiveBounties();
        // Sort by item count descending — most-rewarded bounties first
        allBounties.sort(Comparator.comparingInt((Bounty b) -> b.getAllItems().size()).reversed());

        // Counts every active bounty, not just the ones on this page, so the header total covers
        // all pages.
        int totalEntries = allBounties.size();
        // Ceiling division with a floor of 1: 0 bounties gives max(1, 0) = 1 page, 36 gives 1, 37
        // gives ceil(1.03) = 2, so an empty list still renders one page.
        int totalPages   = Math.max(1, (int) Math.ceil((double) totalEntries / ENTRIES_PER_PAGE));

        // Clamp page
        if (page < 0) page = 0;
        // Because totalPages is at least 1, the clamped page always lies in 0..totalPages-1; for
        // example, a request for page 5 with 2 pages becomes page 1.
        if (page >= totalPages) page = totalPages - 1;

        // ── Create holder & inventory ────────────────────────────────────────
        BountyListHolder holder = new BountyListHolder(page, totalPages);

        // The list title takes no placeholders, unlike the creation GUI title.
        Component title = Messages.deserialize(Messages.getRaw("gui-list-title"));
        // The holder is passed as owner so the page numbers travel with this inventory.
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // ── Header row ───────────────────────────────────────────────────────
        ItemStack headerGlass = makeDecoration(Material.ORANGE_STAINED_GLASS_PANE, "<gold> </gold>");
        // Slot 4 gets the header with the overall total, and the other eight slots share one
        // orange pane.
        for (int i = 0; i <= 8; i++) {
            if (i == 4) {
                inv.setItem(i, makeHeaderItem(totalEntries));
            } else {
                inv.setItem(i, headerGlass);
            }
        }

        // ── Entry slots (rows 1-4) ───────────────────────────────────────────
        int startIndex = page * ENTRIES_PER_PAGE;
        // For example, page 1 with 50 bounties gives start 36 and end min(72, 50) = 50, so 14
        // heads fill slots 9-22.
        int endIndex   = Math.min(startIndex + ENTRIES_PER_PAGE, totalEntries);

        // The slot counter runs separately from the list index, because the index starts at
        // startIndex while slots always start at 9.
        int slot = 9;
        for (int i = startIndex; i < endIndex; i++) {
            inv.setItem(slot, makeBountyEntry(allBounties.get(i)));
            slot++;
        }

        // Fill remaining content slots with empty glass
        ItemStack emptySlot = makeDecoration(Material.GRAY_STAINED_GLASS_PANE,
                "<dark_gray>(empty)</dark_gray>");
        // Continues from the first slot after the last head: with 14 heads it fills 23-44, and on
        // a full page slot is already 45, so nothing is added.
        for (; slot <= 44; slot++) {
            inv.setItem(slot, emptySlot);
        }

        // ── Control row (row 5) ──────────────────────────────────────────────
        ItemStack grayBar = makeDecoration(Material.GRAY_STAINED_GLASS_PANE,
                "<dark_gray> </dark_gray>");
        // Leaves 45, 49 and 53 for the prev, close and next controls.
        for (int i = 46; i <= 52; i++) {
            if (i != 49) {
                inv.setItem(i, grayBar);
            }
        }

        // Page 0 has no previous page, so slot 45 gets a plain bar in place of an arrow.
        if (page > 0) {
            inv.setItem(45, makePrevButton(page));
        } else {
            inv.setItem(45, grayBar);
        }

        inv.setItem(49, makeCloseButton());

        // The last page gets a bar in slot 53; with a single page, neither arrow appears.
        if (page < totalPages - 1) {
            inv.setItem(53, makeNextButton(page));
        } else {
            inv.setItem(53, grayBar);
        }

        player.openInventory(inv);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Item builders
    // ─────────────────────────────────────────────────────────────────────────

    private static ItemStack makeBountyEntry(Bounty bounty) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The cast holds because PLAYER_HEAD items carry SkullMeta.
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        // Set skull owner
        OfflinePlayer target = Bukkit.getOfflinePlayer(bounty.getTargetUuid());
        // The owning player decides whose skin the head shows, looked up from the bounty's target
        // UUID.
        meta.setOwningPlayer(target);

        String targetName = bounty.getTargetName();
        // Counts entries in getAllItems, the same measure the sort uses.
        int itemCount     = bounty.getAllItems().size();
        int trackerCount  = bounty.getTrackerCount();

        // Time remaining
        long hoursLeft = Duration.between(Instant.now(), bounty.getExpiresAt()).toHours();
        // toHours truncates, so 90 minutes left shows "1h", while 59 minutes, or an already
        // expired bounty with a negative value, shows "<1h".
        String timeLeft = hoursLeft <= 0 ? "<1h" : hoursLeft + "h";

        // Display name
        meta.displayName(Messages.parse(
                Messages.getRaw("gui-list-entry-name"),
                Placeholder.unparsed("target", targetName)
        ));

        // Lore with placeholders
        meta.lore(Messages.getLore(
                "gui-list-entry-lore",
                Placeholder.unparsed("target",   targetName),
                Placeholder.unparsed("amount",   String.valueOf(itemCount)),
                Placeholder.unparsed("trackers",  String.valueOf(trackerCount)),
                Placeholder.unparsed("time",      timeLeft)
        ));

        // The changes to meta take effect only once it is written back to the head.
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Nether star whose lore shows the total across all pages.
     */
    private static ItemStack makeHeaderItem(int totalEntries) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse("<gold><bold>ACTIVE BOUNTIES</bold></gold>"));
        meta.lore(List.of(
                Messages.parse("<yellow>Total: " + totalEntries + "</yellow>"),
                Messages.parse("<gray>Click a head to track that target.</gray>")
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Pages are zero-indexed internally but shown one-based, so the previous page's label equals
     * currentPage: on page 2 (the third page) it reads "Go to page 2".
     */
    private static ItemStack makePrevButton(int currentPage) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse("<yellow><bold>← PREV PAGE</bold></yellow>"));
        meta.lore(List.of(Messages.parse("<gray>Go to page " + currentPage + "</gray>")));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * One-based number of the next page is currentPage + 2: from page 0 it reads "Go to page 2".
     */
    private static ItemStack makeNextButton(int currentPage) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse("<yellow><bold>NEXT PAGE →</bold></yellow>"));
        meta.lore(List.of(Messages.parse("<gray>Go to page " + (currentPage + 2) + "</gray>")));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Sits in slot 49 and, unlike the creation GUI's close button, has no lore.
     */
    private static ItemStack makeCloseButton() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse("<red><bold>CLOSE</bold></red>"));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same pane builder as the creation GUI, used here for the header, filler and bar panes.
     */
    private static ItemStack makeDecoration(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.parse(name));
        item.setItemMeta(meta);
        return item;
    }
}

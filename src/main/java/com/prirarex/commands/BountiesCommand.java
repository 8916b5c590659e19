/*
 * Handles the /bounties command. A player sender gets the bounty list GUI, and any other sender
 * gets the player-only message. Both paths return true, so Bukkit never prints the command's usage
 * text.
 */
package com.prirarex.commands;

import com.prirarex.PriraRex;
import com.prirarex.gui.BountyListGUI;
import com.prirarex.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /bounties: opens the bounty list GUI at its first page.
 */
public final class BountiesCommand implements CommandExecutor {

    private final PriraRex plugin;

    public BountiesCommand(PriraRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            Messages.send(sender, "player-only");
            return true;
        }
        BountyListGUI.open(player);
        return true;
    }
}

// Stand-in for the Paper server: who runs a command and receives messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String node);

    boolean isOp();

    String getName();
}

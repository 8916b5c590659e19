// Stand-in for the Paper server: a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}

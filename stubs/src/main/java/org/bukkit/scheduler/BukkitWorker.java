// Stand-in for the Paper server: a thread running an async task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitWorker {
    Plugin getOwner();

    Thread getThread();
}

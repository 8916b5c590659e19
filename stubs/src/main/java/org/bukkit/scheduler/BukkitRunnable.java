// Stand-in for the Paper server: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Only runTaskTimer schedules a task here, unlike Paper's class, which also offers runTask and
 * runTaskLater.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        if (task != null) throw new IllegalStateException("This runnable already runs as task " + task.getTaskId());
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("This runnable has no task to cancel");
        task.cancel();
    }
}

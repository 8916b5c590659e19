// Stand-in for the Paper server: runs tasks on the server's tick counter. Async tasks run at the
// next tick on the same thread, so every run is repeatable.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long nextRun;

        Task(int id, Plugin owner, Runnable body, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public void cancel() { cancelTask(id); }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    /** Runs at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    /** Runs at the next tick, on the server thread. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTask(int taskId) { tasks.remove(taskId); }

    public void cancelTasks(Plugin plugin) { tasks.values().removeIf(t -> t.owner == plugin); }

    /** Async tasks never outlive the tick that runs them, so no worker is ever active. */
    public List<BukkitWorker> getActiveWorkers() { return List.of(); }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and cannot schedule a task");
        Task task = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.put(task.id, task);
        return task;
    }

    /** Runs every task due at this tick, oldest due first; timers are rescheduled by their period. */
    public void tick(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.nextRun <= tick) due.add(t);
        due.sort(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (!tasks.containsKey(t.id)) continue;
            if (t.period > 0) t.nextRun = tick + t.period;
            else tasks.remove(t.id);
            try {
                t.body.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "Scheduled task failed: " + t.owner.getName() + " task " + t.id, e);
            }
        }
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks on the server's ticks, 20 a second. The stand-in runs the asynchronous forms on the
 * same thread as the others.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    /** Runs the task after delay ticks. */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    /** Runs the task after delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** Asynchronous form of runTask. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTask(plugin, task);
    }

    /** Asynchronous form of runTaskTimer. */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    /** Cancels every task of the plug-in. */
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.getOwner() == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs the tasks due at this tick; an exception is printed and the others go on. */
    public void tick(long tick) {
        currentTick = tick;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > tick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                task.cancel();
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                Bukkit.getServer().print("[WARN] Task #" + task.getTaskId() + " of " + task.getOwner().getName()
                        + " threw " + t);
                t.printStackTrace(System.out);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}

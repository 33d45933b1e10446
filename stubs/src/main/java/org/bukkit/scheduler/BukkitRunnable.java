// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A task that can cancel itself.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin) {
        return task = Bukkit.getScheduler().runTask(plugin, this);
    }

    /** Runs after delay ticks. */
    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    /** Runs after delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    /** Asynchronous form of runTaskTimer. */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }

    /** Stops the task. */
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    /** @return whether the task was cancelled */
    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task waiting in the scheduler, once or repeatedly.
 */
public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() { return taskId; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }

    /** Stops the task; it does not run again. */
    public void cancel() {
        cancelled = true;
    }
}

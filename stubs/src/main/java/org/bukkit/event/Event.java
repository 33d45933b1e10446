// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event;

/**
 * Something that happened on the server, handed to the listeners that handle its type.
 */
public abstract class Event {
    private boolean cancelled;

    /** @return whether a handler cancelled it; only cancellable events can be */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancels the event, or lets it go on. */
    public void setCancelled(boolean cancel) {
        if (!(this instanceof Cancellable)) {
            throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be cancelled");
        }
        this.cancelled = cancel;
    }
}

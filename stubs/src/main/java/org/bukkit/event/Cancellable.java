// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event;

/**
 * Marks an event whose outcome handlers may cancel.
 */
public interface Cancellable {
}

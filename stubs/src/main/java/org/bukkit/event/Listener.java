// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event;

/**
 * A class whose @EventHandler methods handle events.
 */
public interface Listener {
}

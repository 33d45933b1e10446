// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A player is leaving the server.
 */
public class PlayerQuitEvent extends Event {
    private final Player player;

    /** The event with its parts. */
    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}

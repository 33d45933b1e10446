// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A player has joined the server.
 */
public class PlayerJoinEvent extends Event {
    private final Player player;

    /** The event with its parts. */
    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}

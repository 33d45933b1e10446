// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A player right-clicks an entity.
 */
public class PlayerInteractEntityEvent extends Event implements Cancellable {
    private final Player player;
    private final Entity rightClicked;

    /** The event with its parts. */
    public PlayerInteractEntityEvent(Player player, Entity rightClicked) {
        this.player = player;
        this.rightClicked = rightClicked;
    }

    public Player getPlayer() { return player; }
    public Entity getRightClicked() { return rightClicked; }
}

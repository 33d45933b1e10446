// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * A world has been created or loaded.
 */
public class WorldLoadEvent extends Event {
    private final World world;

    /** The event with its parts. */
    public WorldLoadEvent(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * An entity explodes; the blocks left in blockList() are destroyed.
 */
public class EntityExplodeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Location location;
    private final List<Block> blocks;

    /** The event with its parts. */
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) {
        this.entity = entity;
        this.location = location;
        this.blocks = blocks;
    }

    public Entity getEntity() { return entity; }
    public Location getLocation() { return location; }

    /** @return the blocks the blast destroys; handlers may remove some */
    public List<Block> blockList() { return blocks; }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * An entity picks up an item lying in the world.
 */
public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Item item;

    /** The event with its parts. */
    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() { return entity; }
    public Item getItem() { return item; }
}

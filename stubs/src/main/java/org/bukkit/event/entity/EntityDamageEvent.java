// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * An entity is hurt.
 */
public class EntityDamageEvent extends Event implements Cancellable {
    private final Entity entity;

    /** The event with its parts. */
    public EntityDamageEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}

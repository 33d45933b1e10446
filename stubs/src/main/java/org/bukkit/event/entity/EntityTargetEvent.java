// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A creature picks another entity as its target.
 */
public class EntityTargetEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Entity target;

    /** The event with its parts. */
    public EntityTargetEvent(Entity entity, Entity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() { return entity; }
    public Entity getTarget() { return target; }
}

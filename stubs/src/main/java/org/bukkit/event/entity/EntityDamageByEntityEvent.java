// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * An entity is hurt by another.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    /** The damager hurts the entity. */
    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}

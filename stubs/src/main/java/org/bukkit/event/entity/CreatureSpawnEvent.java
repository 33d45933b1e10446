// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A creature is about to be added to a world. Cancelled, it is not added.
 */
public class CreatureSpawnEvent extends Event implements Cancellable {
    private final Entity entity;
    private final SpawnReason spawnReason;

    /** The event with its parts. */
    public CreatureSpawnEvent(Entity entity, SpawnReason spawnReason) {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    public Entity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return spawnReason; }

    /** @return where it spawns */
    public Location getLocation() { return entity.getLocation(); }

    /** Why a creature spawns. */
    public enum SpawnReason {
        NATURAL, CUSTOM
    }
}

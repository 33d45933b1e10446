// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

import java.util.UUID;

/**
 * Something that stands in a world: a player, villager, armour stand, item or primed TNT.
 */
public abstract class Entity extends Metadatable {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean gravity = true;
    private boolean removed;
    private Vector velocity = new Vector(0, 0, 0);

    protected Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    /** @return the entity's name: its custom name, or its kind */
    public String getName() {
        return customName != null ? customName : type.name();
    }

    /** Moves the entity, into another world too. */
    public boolean teleport(Location target) {
        World from = getWorld();
        location = target.clone();
        if (from != target.getWorld() && !(this instanceof Player)) {
            from.removeEntity(this);
            target.getWorld().addEntity(this);
        }
        return true;
    }

    /** Takes the entity out of its world. */
    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    /** @return whether the entity is still in a loaded world */
    public boolean isValid() {
        return !removed && getWorld().isLoaded();
    }

    @Override
    public String toString() {
        return type + (customName != null ? " '" + customName + "'" : "") + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }
}

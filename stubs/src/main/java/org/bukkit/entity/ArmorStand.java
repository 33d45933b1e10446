// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

import java.util.UUID;

/**
 * An armour stand, used as a floating name.
 */
public class ArmorStand extends Entity {
    private boolean visible = true;
    private boolean marker;
    private boolean small;
    private boolean canPickupItems;

    /** A stand at the location; the world makes it. */
    public ArmorStand(UUID uuid, Location location) {
        super(uuid, EntityType.ARMOR_STAND, location);
    }

    public void setVisible(boolean visible) { this.visible = visible; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public void setSmall(boolean small) { this.small = small; }
    public void setCanPickupItems(boolean canPickup) { this.canPickupItems = canPickup; }
}

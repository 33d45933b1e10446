// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

import java.util.UUID;

/**
 * Lit TNT. The server counts its fuse down each tick and then lets it explode.
 */
public class TNTPrimed extends Entity {
    private int fuseTicks = 80;

    /** Lit TNT at the location; the world makes it. */
    public TNTPrimed(UUID uuid, Location location) {
        super(uuid, EntityType.PRIMED_TNT, location);
    }

    public int getFuseTicks() { return fuseTicks; }
    public void setFuseTicks(int ticks) { this.fuseTicks = ticks; }
}

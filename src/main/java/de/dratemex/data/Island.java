package de.dratemex.data;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An island: a disc of blocks with the given radius (size) around its centre.
 */
public class Island {
    private final String id;
    private final String worldName;
    private final int centerX;
    private final int centerZ;
    private final int size;
    private String name;
    private UUID owner;
    private boolean template;
    private String templateName;
    private long createdAt;
    /**
     * Null until set; getSpawnLocation(World) then falls back to the centre.
     */
    private Location spawnLocation;

    public Island(String id, String worldName, int centerX, int centerZ, int size) {
        this.id = id;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Spawn location in the given world: the stored spawn, or else the centre one block above the
     * highest block there.
     */
    public Location getSpawnLocation(World world) {
        if (spawnLocation != null) {
            Location spawn = spawnLocation.clone();
            spawn.setWorld(world);
            return spawn;
        }
        int y = world.getHighestBlockYAt(centerX, centerZ) + 1;
        return new Location(world, centerX + 0.5, y, centerZ + 0.5);
    }

    /**
     * True when the location is in this island's world and within size blocks of the centre
     * across x and z.
     */
    public boolean isInIsland(Location location) {
        if (location.getWorld() == null || !location.getWorld().getName().equals(worldName)) {
            return false;
        }
        long dx = location.getBlockX() - centerX;
        long dz = location.getBlockZ() - centerZ;
        return dx * dx + dz * dz <= (long) size * size;
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location spawnLocation) {
        this.spawnLocation = spawnLocation;
    }
}

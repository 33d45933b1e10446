// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

import java.util.List;

/**
 * One block of a world: its kind, its metadata and, for a sign, its text. The world keeps the
 * blocks whose state was set; a block it does not keep is air and reads the kept one's state.
 */
public class Block extends Metadatable {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private final String[][] signLines = new String[2][];

    /** The block at x, y, z of the world; the world makes it. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return held().type; }

    /** Sets the block's kind; a sign that stops being one loses its text. */
    public void setType(Material type) {
        Block kept = world.keepBlock(this);
        kept.type = type;
        if (type != Material.OAK_SIGN) {
            kept.signLines[0] = null;
            kept.signLines[1] = null;
        }
    }

    /** @return the block that holds this position's state: the one the world keeps, or this one */
    private Block held() {
        Block kept = world.keptBlock(x, y, z);
        return kept != null ? kept : this;
    }

    String[] getSignLines(int side) {
        return held().signLines[side];
    }

    void setSignLines(int side, String[] lines) {
        world.keepBlock(this).signLines[side] = lines;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        Block kept = world.keepBlock(this);
        if (kept == this) {
            super.setMetadata(key, value);
        } else {
            kept.setMetadata(key, value);
        }
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        Block kept = held();
        return kept == this ? super.getMetadata(key) : kept.getMetadata(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        Block kept = held();
        return kept == this ? super.hasMetadata(key) : kept.hasMetadata(key);
    }

    @Override
    public void removeMetadata(String key, Plugin plugin) {
        Block kept = held();
        if (kept == this) {
            super.removeMetadata(key, plugin);
        } else {
            kept.removeMetadata(key, plugin);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    /** @return the block's position */
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** @return a snapshot of the block: a Sign for a sign */
    public BlockState getState() {
        return type == Material.OAK_SIGN ? new Sign(this) : new BlockState(this);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + type + "}";
    }
}

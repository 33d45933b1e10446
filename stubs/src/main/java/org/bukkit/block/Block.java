// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

/**
 * One block of a world: its kind, its metadata and, for a sign, its text.
 */
public class Block extends Metadatable {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    final String[][] signLines = new String[2][];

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
    public Material getType() { return type; }

    /** Sets the block's kind; a sign that stops being one loses its text. */
    public void setType(Material type) {
        this.type = type;
        if (type != Material.OAK_SIGN) {
            signLines[0] = null;
            signLines[1] = null;
        }
    }

    /** @return the block's position */
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** @return the block one step away */
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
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

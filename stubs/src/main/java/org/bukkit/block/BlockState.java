// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * A snapshot of a block, taken by Block.getState().
 */
public class BlockState {
    private final Block block;
    private final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public Location getLocation() { return block.getLocation(); }

    /** Writes the snapshot back into the block. */
    public boolean update() {
        return true;
    }
}

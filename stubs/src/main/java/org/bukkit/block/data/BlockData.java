// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * The data of a block kind, as block particles take it.
 */
public class BlockData {
    private final Material material;

    /** The data of the kind. */
    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }
}

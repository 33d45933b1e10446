// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A player breaks a block. Cancelled, the block stays; without drops, nothing falls.
 */
public class BlockBreakEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;

    /** The event with its parts. */
    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    private boolean dropItems = true;

    public boolean isDropItems() { return dropItems; }
    public void setDropItems(boolean drop) { this.dropItems = drop; }
}

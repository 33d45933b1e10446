// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A player has placed a block. Cancelled, it is taken back.
 */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final ItemStack itemInHand;

    /** The event with its parts. */
    public BlockPlaceEvent(Block block, Player player, ItemStack itemInHand) {
        this.block = block;
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
}

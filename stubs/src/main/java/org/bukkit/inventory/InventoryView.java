// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * What a player sees when an inventory is open: its title, the inventory on top and their own below.
 */
public class InventoryView {
    private final Player player;
    private final Inventory top;

    /** The view of top, opened by the player. */
    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }

    /** @return the top inventory's title */
    public String getTitle() {
        return top.getTitle();
    }
}

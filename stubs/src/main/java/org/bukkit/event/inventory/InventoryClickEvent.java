// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A player clicks a slot of their open view.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;

    /** The event with its parts. */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }

    /** @return who clicked */
    public Entity getWhoClicked() { return view.getPlayer(); }

    /** @return the inventory the clicked slot belongs to */
    public Inventory getClickedInventory() {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    /** @return the slot's index within its own inventory */
    public int getSlot() {
        int top = view.getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    /** @return the item in the clicked slot, or null */
    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

import java.util.UUID;

/**
 * An item stack lying in the world.
 */
public class Item extends Entity {
    private ItemStack itemStack;
    private int pickupDelay;

    /** The stack lying at the location; the world makes it. */
    public Item(UUID uuid, Location location, ItemStack itemStack) {
        super(uuid, EntityType.DROPPED_ITEM, location);
        this.itemStack = itemStack.clone();
    }

    public ItemStack getItemStack() { return itemStack.clone(); }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory;

import org.bukkit.Material;

import java.util.HashMap;

/**
 * A chest-like grid of item slots, shown under a title.
 */
public class Inventory {
    private final String title;
    protected ItemStack[] slots;

    /** An empty inventory of size slots. */
    public Inventory(String title, int size) {
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** @return the title it is shown under */
    public String getTitle() { return title; }

    /** @return the number of slots */
    public int getSize() { return slots.length; }

    /** @return the item in the slot, or null; a stack used up to nothing is gone */
    public ItemStack getItem(int slot) {
        if (slots[slot] != null && slots[slot].getAmount() <= 0) {
            slots[slot] = null;
        }
        return slots[slot];
    }

    /** Puts the item in the slot; null empties it. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item;
    }

    /** @return a copy of the slot array */
    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) {
            getItem(i);
        }
        return slots.clone();
    }

    /** Empties every slot. */
    public void clear() {
        slots = new ItemStack[slots.length];
    }

    /**
     * Puts the items into similar stacks first, then into empty slots.
     *
     * @return what did not fit, by argument index
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    int moved = Math.min(amount, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    slots[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** @return whether the inventory holds at least amount items of the kind */
    public boolean contains(Material type, int amount) {
        int found = 0;
        for (ItemStack item : slots) {
            if (item != null && item.getType() == type) {
                found += item.getAmount();
            }
        }
        return found >= amount;
    }
}

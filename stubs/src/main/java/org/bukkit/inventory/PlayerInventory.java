// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * A player's 36 slots, four armour slots and the held slot.
 */
public class PlayerInventory extends Inventory {
    private ItemStack[] armor = new ItemStack[4];
    private int heldItemSlot;

    /** An empty player inventory. */
    public PlayerInventory() {
        super("Inventory", 36);
    }

    public void setHeldItemSlot(int slot) { this.heldItemSlot = slot; }

    /** @return the held item, AIR when the hand is empty */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    /** Puts the item into the held slot. */
    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getHelmet() { return armor[3]; }
    public void setHelmet(ItemStack item) { armor[3] = item; }
    public void setChestplate(ItemStack item) { armor[2] = item; }
    public void setLeggings(ItemStack item) { armor[1] = item; }
    public void setBoots(ItemStack item) { armor[0] = item; }

    /** @return boots, leggings, chestplate and helmet */
    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    /** Sets boots, leggings, chestplate and helmet; null takes all off. */
    public void setArmorContents(ItemStack[] items) {
        armor = items == null ? new ItemStack[4] : items.clone();
    }

    /** @return the 36 slots followed by the four armour slots */
    @Override
    public ItemStack[] getContents() {
        ItemStack[] all = new ItemStack[40];
        System.arraycopy(super.getContents(), 0, all, 0, 36);
        System.arraycopy(armor, 0, all, 36, 4);
        return all;
    }

    /** Empties every slot, armour too. */
    @Override
    public void clear() {
        super.clear();
        armor = new ItemStack[4];
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

import java.util.Objects;

/**
 * A number of items of one kind, with optional meta (name, lore, enchantments...).
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    /** One item of the kind. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** A stack of the kind. */
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** @return the largest stack of this kind that fits in a slot */
    public int getMaxStackSize() {
        return type.isBlock() || type == Material.COOKIE || type.name().endsWith("_INGOT") ? 64 : 16;
    }

    /** @return whether meta has been set */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** @return a copy of the meta, a new one of the right kind when none is set */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type.name().startsWith("LEATHER_")) {
            return new LeatherArmorMeta();
        }
        return type == Material.POTION ? new PotionMeta() : new ItemMeta();
    }

    /** Stores a copy of the meta. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Enchants the item at the level. */
    public void addEnchantment(Enchantment enchantment, int level) {
        ItemMeta changed = getItemMeta();
        changed.addEnchant(enchantment, level, false);
        setItemMeta(changed);
    }

    /** @return whether the other stack is of the same kind and meta, whatever its amount */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && amount == other.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        String name = meta != null && meta.hasDisplayName() ? " '" + meta.getDisplayName() + "'" : "";
        return type + " x" + amount + name;
    }
}

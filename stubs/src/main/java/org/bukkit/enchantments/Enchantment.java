// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.enchantments;

/**
 * An enchantment that items can carry.
 */
public final class Enchantment {

    /** Armour takes less damage. */
    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("PROTECTION_ENVIRONMENTAL");
    /** Melee weapons deal more damage. */
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL");
    /** Items wear out slower. */
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY");
    /** Tools mine faster. */
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED");
    /** Bows deal more damage. */
    public static final Enchantment ARROW_DAMAGE = new Enchantment("ARROW_DAMAGE");
    /** Bow arrows knock targets back further. */
    public static final Enchantment ARROW_KNOCKBACK = new Enchantment("ARROW_KNOCKBACK");
    /** Fishing rods catch sooner; the shop uses it only for the glint. */
    public static final Enchantment LURE = new Enchantment("LURE");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    /** @return the constant's name, e.g. "DAMAGE_ALL" */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

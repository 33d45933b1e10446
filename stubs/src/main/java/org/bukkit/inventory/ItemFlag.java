// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory;

/**
 * Parts of an item's tooltip that can be hidden.
 */
public enum ItemFlag {
    /** Hides attribute modifiers such as attack damage. */
    HIDE_ATTRIBUTES,
    /** Hides the enchantment lines. */
    HIDE_ENCHANTS,
    /** Hides the potion effect lines. */
    HIDE_POTION_EFFECTS
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

/**
 * Particles; the stand-in shows none of them.
 */
public enum Particle {
    BLOCK_CRACK,
    CLOUD,
    CRIT,
    DRAGON_BREATH,
    DRIP_WATER,
    ENCHANTMENT_TABLE,
    END_ROD,
    FLAME,
    HEART,
    SOUL_FIRE_FLAME,
    SPELL_WITCH,
    TOTEM,
    VILLAGER_HAPPY
}

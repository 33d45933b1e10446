// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

/**
 * Kinds of entities.
 */
public enum EntityType {
    PLAYER,
    VILLAGER,
    ARMOR_STAND,
    DROPPED_ITEM,
    PRIMED_TNT
}

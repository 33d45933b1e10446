// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.block;

/**
 * What a player did with the mouse.
 */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR,
    PHYSICAL
}

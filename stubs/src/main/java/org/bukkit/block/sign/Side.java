// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block.sign;

/**
 * The two faces of a sign.
 */
public enum Side {
    FRONT,
    BACK
}

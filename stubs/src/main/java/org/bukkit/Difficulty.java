// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

/**
 * A world's difficulty.
 */
public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}

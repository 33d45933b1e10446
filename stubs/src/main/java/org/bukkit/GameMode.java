// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

/**
 * How a player plays.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}

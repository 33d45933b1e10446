// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

/**
 * The kind of terrain a new world gets.
 */
public enum WorldType {
    NORMAL,
    FLAT
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scoreboard;

/**
 * Where on screen an objective is shown.
 */
public enum DisplaySlot {
    /** The list at the right edge of the screen. */
    SIDEBAR
}

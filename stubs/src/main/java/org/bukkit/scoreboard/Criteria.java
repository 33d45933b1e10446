// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scoreboard;

/**
 * What drives an objective's scores.
 */
public enum Criteria {
    /** Scores change only when the plug-in sets them. */
    DUMMY
}

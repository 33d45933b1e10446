// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scoreboard;

/**
 * Hands out scoreboards: the server's main one and fresh ones.
 */
public class ScoreboardManager {

    private final Scoreboard main = new Scoreboard();

    /** Creates the manager with an empty main scoreboard. */
    public ScoreboardManager() {
    }

    /** @return the server's shared scoreboard */
    public Scoreboard getMainScoreboard() {
        return main;
    }

    /** @return a new, empty scoreboard */
    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }
}

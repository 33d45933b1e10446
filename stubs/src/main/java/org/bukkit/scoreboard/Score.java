// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scoreboard;

/**
 * One entry's score in one objective.
 */
public class Score {

    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    /** @return the current score, 0 when unset */
    public int getScore() {
        return objective.scores.getOrDefault(entry, 0);
    }

    /** Sets the score, adding the entry to the board. */
    public void setScore(int score) {
        objective.scores.put(entry, score);
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A set of named objectives, each holding scores for text entries.
 */
public class Scoreboard {

    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    /** Creates an empty scoreboard; use ScoreboardManager.getNewScoreboard. */
    Scoreboard() {
    }

    /**
     * Adds an objective.
     *
     * @throws IllegalArgumentException if the name is already taken
     */
    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("Objective " + name + " already exists");
        }
        Objective objective = new Objective(this, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** @return the objective with that name, or null */
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** @return the objective shown in that slot, or null */
    public Objective getObjective(DisplaySlot slot) {
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == slot) return objective;
        }
        return null;
    }

    /** @return every entry that has a score in any objective */
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (Objective objective : objectives.values()) {
            entries.addAll(objective.scores.keySet());
        }
        return entries;
    }

    /** Removes the entry's scores from all objectives. */
    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) {
            objective.scores.remove(entry);
        }
    }

    void clearSlot(DisplaySlot slot) {
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == slot) objective.slot = null;
        }
    }
}

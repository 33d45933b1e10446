// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A titled list of scores on one scoreboard.
 */
public class Objective {

    private final Scoreboard scoreboard;
    private final String displayName;
    final Map<String, Integer> scores = new LinkedHashMap<>();
    DisplaySlot slot;

    Objective(Scoreboard scoreboard, String displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    /** @return the title shown above the scores */
    public String getDisplayName() {
        return displayName;
    }

    /** Shows this objective in the slot, taking it from any other objective of the board. */
    public void setDisplaySlot(DisplaySlot slot) {
        scoreboard.clearSlot(slot);
        this.slot = slot;
    }

    /** @return the slot this objective is shown in, or null */
    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    /** @return the board this objective belongs to */
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** @return the score handle for the entry (it counts as set once setScore is called) */
    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    /** @return the entries with a score, highest score first (ties by entry text) */
    public List<String> getSortedEntries() {
        List<String> entries = new ArrayList<>(scores.keySet());
        entries.sort(Comparator.<String>comparingInt(scores::get).reversed()
                .thenComparing(Comparator.naturalOrder()));
        return entries;
    }
}

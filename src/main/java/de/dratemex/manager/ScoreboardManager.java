/*
 * Keeps one sidebar scoreboard per player, keyed by UUID, and redraws it from the game, team,
 * tower and shop managers. createScoreboard builds a board with a single dummy objective named
 * "cookie", stores it and draws it. updateScoreboard redraws by wiping every entry and writing the
 * lines again from score 15 downward, so the first line written sits at the top. What is shown
 * depends on the game state: waiting or starting shows team and player counts, running shows time,
 * tower progress and cookie counts, and ending shows a short notice. removeScoreboard and
 * removeAllScoreboards drop the stored boards and put players back on the server's main
 * scoreboard.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.GameState;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager {

    private final DrateMex plugin;
    /**
     * Holds one board per player UUID; an entry exists from createScoreboard until
     * removeScoreboard or removeAllScoreboards drops it.
     */
    private final Map<UUID, Scoreboard> playerScoreboards;

    public ScoreboardManager(DrateMex plugin) {
        this.plugin = plugin;
        this.playerScoreboards = new HashMap<>();
    }

    /**
     * Replaces any earlier board for this player. The board is stored before updateScoreboard is
     * called, so that call finds it and does not come back here. When the server has no scoreboard
     * manager, nothing is stored or drawn.
     */
    public void createScoreboard(Player player) {
        org.bukkit.scoreboard.ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return;

        Scoreboard scoreboard = manager.getNewScoreboard();
        Objective objective = scoreboard.registerNewObjective("cookie", Criteria.DUMMY,
                MessageUtil.colorize("&6&l🍪 COOKIE GAME 🍪"));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        playerScoreboards.put(player.getUniqueId(), scoreboard);
        player.setScoreboard(scoreboard);

        updateScoreboard(player);
    }

    public void updateScoreboard(Player player) {
        Scoreboard scoreboard = playerScoreboards.get(player.getUniqueId());
        // A player without a stored board gets one built here, and createScoreboard then draws it,
        // so the early return avoids drawing twice.
        if (scoreboard == null) {
            createScoreboard(player);
            return;
        }

        Objective objective = scoreboard.getObjective("cookie");
        if (objective == null) return;

        // Clear old scores
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }

        GameState state = plugin.getGameManager().getGameState();
        Team team = plugin.getTeamManager().getPlayerTeam(player);

        // Scores count down from 15 so lines appear top to bottom in the order written; the
        // closing credit line takes whatever score remains.
        int line = 15;

        setLine(objective, line--, "&7&m            ");

        if (state == GameState.WAITING || state == GameState.STARTING) {
            setLine(objective, line--, "&fStatus: &eWaiting...");
            setLine(objective, line--, "");
            // Capacity is shown as four players per active team, e.g. 3 active teams give "/12".
            setLine(objective, line--, "&fPlayers: &a" + plugin.getGameManager().getPlayerCount() + "&7/" + (plugin.getTeamManager().getActiveTeamCount() * 4));
            setLine(objective, line--, "");

            if (team != null) {
                setLine(objective, line--, "&fTeam: " + team.getColoredName());
            } else {
                setLine(objective, line--, "&fTeam: &7None");
            }

            if (state == GameState.STARTING) {
                setLine(objective, line--, "");
                setLine(objective, line--, "&eStarting soon...");
            }
        } else if (state == GameState.RUNNING) {
            int elapsed = plugin.getGameManager().getElapsedSeconds();
            String timeStr = formatTime(elapsed);

            setLine(objective, line--, "&f⏱ Game Time: &e" + timeStr);
            setLine(objective, line--, "");

            if (team != null) {
                setLine(objective, line--, "&fTeam: " + team.getColoredName());
                setLine(objective, line--, "&fTower: &a" + team.getCookieTowerProgress() + "%");

                // Progress bar
                String bar = createBar(team.getCookieTowerProgress());
                setLine(objective, line--, bar);

                setLine(objective, line--, "");

                // Show inventory cookies vs tower cookies separately
                int invCookies = countCookiesInInventory(player);
                setLine(objective, line--, "&fYour Cookies: &6" + invCookies);

                // Tower Stock comes from the tower manager by team ID, while Team Bank is the
                // team's own counter, so the two are shown side by side.
                int towerCookies = plugin.getCookieTowerManager().getCookiesDeposited(team.getId());
                long teamCookies = team.getTeamCookies();
                setLine(objective, line--, "&fTower Stock: &e" + towerCookies);
                setLine(objective, line--, "&fTeam Bank: &e" + teamCookies);
            }

            setLine(objective, line--, "");

            // Check if player has Team Progress Tracker upgrade
            boolean hasTracker = plugin.getGameShopManager().hasUpgrade(player, "team_tracker");
            if (hasTracker) {
                setLine(objective, line--, "&7&oTeam Ranking:");

                for (Team t : plugin.getTeamManager().getAllTeams()) {
                    // Lists every other team that has members. When the player has no team, each
                    // team ID is compared against an empty string instead.
                    if (t.getMemberCount() > 0 && !t.getId().equals(team != null ? team.getId() : "")) {
                        String progress = t.getCookieTowerProgress() + "%";
                        setLine(objective, line--, t.getChatColor() + "▪ " + t.getDisplayName() + " &7" + progress);
                    }
                }
            }

        } else if (state == GameState.ENDING) {
            setLine(objective, line--, "&aGame ended!");
        }

        setLine(objective, line--, "&7&m            ");
        setLine(objective, line, "&eDrateMex by ExampleDev");
    }

    private void setLine(Objective objective, int score, String text) {
        String colored = MessageUtil.colorize(text);
        // Ensure unique lines
        Scoreboard sb = objective.getScoreboard();
        // Sidebar entries must be distinct strings. Repeated text, such as blank spacer lines or
        // the two divider lines, gets one more §r reset code per repeat, which is invisible but
        // makes the entry unique.
        while (sb != null && sb.getEntries().contains(colored)) {
            colored += "§r";
        }
        objective.getScore(colored).setScore(score);
    }

    private String createBar(int percent) {
        // Draws ten cells, one per 10 percent. For example, 47 gives filled 4: four green blocks,
        // one gray block at index 4 and five light shade blocks. The & codes are translated later
        // by setLine.
        int filled = percent / 10;
        StringBuilder bar = new StringBuilder("&a");
        for (int i = 0; i < 10; i++) {
            if (i < filled) {
                bar.append("█");
            } else if (i == filled) {
                bar.append("&7█");
            } else {
                bar.append("░");
            }
        }
        return bar.toString();
    }

    private String formatTime(int totalSeconds) {
        // Negative input shows as 0:00. For example, 125 seconds gives 2 minutes and 5 seconds,
        // formatted "2:05".
        if (totalSeconds < 0) totalSeconds = 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    private int countCookiesInInventory(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Only cookie stacks that carry a custom display name are counted, so plain cookies
            // are ignored.
            if (item != null && item.getType() == Material.COOKIE && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                count += item.getAmount();
            }
        }
        return count;
    }

    public void removeScoreboard(Player player) {
        playerScoreboards.remove(player.getUniqueId());
        org.bukkit.scoreboard.ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager != null) {
            player.setScoreboard(manager.getMainScoreboard());
        }
    }

    public void removeAllScoreboards() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeScoreboard(player);
        }
        // Clearing after the loop also discards the boards of players who are no longer online.
        playerScoreboards.clear();
    }

    public void stopTask() {
    }
}

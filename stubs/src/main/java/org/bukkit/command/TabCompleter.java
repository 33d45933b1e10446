// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.command;

import java.util.List;

/**
 * Offers completions for a command's last argument.
 */
public interface TabCompleter {

    /** @return the completions, or null for online player names */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

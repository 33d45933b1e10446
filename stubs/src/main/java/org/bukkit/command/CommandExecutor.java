// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.command;

/**
 * Runs a command.
 */
public interface CommandExecutor {

    /** @return false to show the command's usage */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

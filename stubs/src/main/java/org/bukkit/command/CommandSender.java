// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.command;

/**
 * Who runs a command: a player or the console.
 */
public interface CommandSender {

    /** Shows the sender a chat message. */
    void sendMessage(String message);

    /** @return whether the sender holds the permission */
    boolean hasPermission(String permission);

    /** @return the sender's name */
    String getName();

    /** @return whether the sender is an operator */
    boolean isOp();
}

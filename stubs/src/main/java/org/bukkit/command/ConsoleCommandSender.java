// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.command;

import org.bukkit.ChatColor;

import java.io.PrintStream;

/**
 * The server console: it holds every permission and prints what it is sent.
 */
public class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    /** A console printing to out. */
    public ConsoleCommandSender(PrintStream out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[console] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean isOp() { return true; }
}

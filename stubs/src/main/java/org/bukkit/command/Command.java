// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A command a plug-in declares in plugin.yml, with its aliases, executor and tab completer.
 */
public class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    /** A command with its aliases and usage text. */
    public Command(String name, List<String> aliases, String usage) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }
}

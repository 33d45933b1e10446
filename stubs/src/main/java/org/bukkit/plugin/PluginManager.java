// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.plugin;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads plug-ins, keeps their commands and permissions, and hands events to their listeners.
 */
public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    /**
     * Creates the plug-in that plugin.yml names from the class loader, with its commands and
     * permissions.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader, File pluginsFolder)
            throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = (Class<? extends JavaPlugin>) Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()));
        description.getCommands().forEach((name, settings) -> {
            Map<String, Object> map = settings == null ? Map.of() : settings;
            Object aliases = map.get("aliases");
            List<String> aliasList = aliases instanceof List<?> list ? (List<String>) list
                    : aliases == null ? List.of() : List.of(aliases.toString());
            Command command = new Command(name, aliasList, String.valueOf(map.getOrDefault("usage", "/" + name)));
            commands.put(name.toLowerCase(), command);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        description.getPermissions().forEach((name, settings) ->
                permissionDefaults.put(name, settings == null ? "op" : settings.getOrDefault("default", "op")));
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    /** @return the plug-in of this name, or null */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** @return every loaded plug-in */
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Enables the plug-in; an exception while enabling disables it again. */
    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            System.out.println("[SEVERE] Error enabling " + plugin.getName() + ": " + t);
            t.printStackTrace(System.out);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in, cancelling its tasks and dropping its listeners. */
    public void disablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            System.out.println("[SEVERE] Error disabling " + plugin.getName() + ": " + t);
            t.printStackTrace(System.out);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** @return the command of this name or alias, or null */
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** @return whether plugin.yml gives the permission to players who are not operators */
    public boolean isDefaultPermission(String permission) {
        Object value = permissionDefaults.get(permission);
        return "true".equals(String.valueOf(value)) || "not op".equals(value);
    }

    /** Registers each @EventHandler method of the listener for its parameter's event type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.settings().priority()));
    }

    /** Hands the event to every handler of its type or a supertype, LOWEST to MONITOR. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || (handler.settings().ignoreCancelled() && event.isCancelled())) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().print("[SEVERE] Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace(System.out);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs a command line (without the slash) as the sender; an unknown command is reported. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (!command.getExecutor().onCommand(sender, command, parts[0], args)) {
                sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
            }
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            t.printStackTrace(System.out);
        }
        return true;
    }

    /** @return the completions of the line's last word; a line ending in a space completes an empty word */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" +", -1);
        Command command = getCommand(parts[0]);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = null;
        if (command != null && command.getTabCompleter() != null) {
            result = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
        }
        if (result == null) {
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            result = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }
}

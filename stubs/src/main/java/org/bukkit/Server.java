// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The game server: worlds, online players, plug-ins, scheduler and ticks. It starts with the world
 * "world" in its folder.
 */
public class Server {
    private final File container;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console;
    private long currentTick;

    /** A server in the folder, printing to out; it becomes the one Bukkit serves. */
    public Server(File container, PrintStream out) {
        this.container = container;
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    /** Prints a line on the server's output. */
    public void print(String line) {
        out.println(line);
    }

    public File getWorldContainer() { return container; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public long getCurrentTick() { return currentTick; }

    /** @return the loaded worlds, the first one first */
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** @return the loaded world of this name, or null */
    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** @return the world, loaded from its folder or made new; loading fires WorldLoadEvent */
    public World createWorld(WorldCreator creator) {
        World world = worlds.get(creator.name());
        if (world == null) {
            world = new World(creator.name(), new File(container, creator.name()));
            worlds.put(creator.name(), world);
            pluginManager.callEvent(new WorldLoadEvent(world));
        }
        return world;
    }

    /** Unloads a world, saving it first if asked; refused for the first world or one with players. */
    public boolean unloadWorld(World world, boolean save) {
        if (getWorlds().indexOf(world) <= 0 || !world.getPlayers().isEmpty()) {
            return false;
        }
        if (save) {
            world.save();
        }
        world.setLoaded(false);
        worlds.remove(world.getName());
        return true;
    }

    /** @return the online players */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /** @return the online player of this name, else the first whose name starts with it, or null */
    public Player getPlayer(String name) {
        Player found = null;
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (found == null && player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                found = player;
            }
        }
        return found;
    }

    /** @return the online player with this UUID, or null */
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /** @return the entity or online player with this UUID, or null */
    public Entity getEntity(UUID uuid) {
        if (players.containsKey(uuid)) {
            return players.get(uuid);
        }
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** @return a new inventory of size slots under the title */
    public Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(title, size);
    }

    /**
     * A player joins at the first world's spawn and PlayerJoinEvent fires. A name always gets the
     * same UUID.
     */
    public Player join(String name, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, uuid, op, getWorlds().get(0).getSpawnLocation());
        players.put(uuid, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerQuitEvent fires and the player leaves. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        players.remove(player.getUniqueId());
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, without enabling it. */
    public Plugin loadPlugin(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            return pluginManager.loadPlugin(new PluginDescriptionFile(in), loader, new File(container, "plugins"));
        }
    }

    /** Enables every loaded plug-in. */
    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /** One tick: due tasks run, then primed TNT counts down. */
    public void tick() {
        currentTick++;
        scheduler.tick(currentTick);
        for (World world : getWorlds()) {
            world.tick();
        }
    }

    /** Runs ticks one after another. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Disables the plug-ins, last first, and saves the worlds. */
    public void shutdown() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            if (((JavaPlugin) plugins[i]).isEnabled()) {
                pluginManager.disablePlugin(plugins[i]);
            }
        }
        getWorlds().forEach(World::save);
    }
}

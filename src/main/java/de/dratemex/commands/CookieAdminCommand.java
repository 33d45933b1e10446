/*
 * Handles the admin command and its tab completion for the cookie game by turning the first
 * argument into one private handler per subcommand. Every handler works through managers reached
 * from the shared plugin instance: the game manager for start, stop, lobby and state, the island
 * manager for worlds, islands and templates, the player data manager for cookies, levels and build
 * mode, and the villager manager. Permission is checked once in onCommand before any dispatch, and
 * tab completion applies the same permission. Handlers report results and errors to the sender
 * through MessageUtil instead of throwing. Most handlers validate their arguments first and return
 * early, so nothing changes when input is missing or wrong.
 */
package de.dratemex.commands;

import de.dratemex.DrateMex;
import de.dratemex.data.GameState;
import de.dratemex.data.Island;
import de.dratemex.data.PlayerData;
import de.dratemex.utils.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin command handler for /ca
 */
public class CookieAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Plugin instance passed in by the constructor; every manager and config lookup in this class
     * goes through it.
     */
    private final DrateMex plugin;

    public CookieAdminCommand(DrateMex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the argument count, so a sender without the permission gets the
        // no-permission message even for bare /ca or help.
        if (!sender.hasPermission("cookie.admin")) {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands match case-insensitively, so "/ca START x" works. Unknown names fall through
        // to the help text rather than an error.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "start" -> handleStart(sender, args);
            case "stop" -> handleStop(sender, args);
            case "createworld" -> handleCreateWorld(sender, args);
            case "deleteworld" -> handleDeleteWorld(sender, args);
            case "worlds" -> handleListWorlds(sender);
            case "setlobby" -> handleSetLobby(sender);
            case "createisland" -> handleCreateIsland(sender);
            case "setspawn" -> handleSetSpawn(sender);
            case "saveisland" -> handleSaveIsland(sender, args);
            case "loadtemplate" -> handleLoadTemplate(sender, args);
            case "spawnvillagers" -> handleSpawnVillagers(sender);
            case "setcookies" -> handleSetCookies(sender, args);
            case "addcookies" -> handleAddCookies(sender, args);
            case "setlevel" -> handleSetLevel(sender, args);
            case "buildmode" -> handleBuildMode(sender);
            case "reset" -> handleReset(sender, args);
            case "tp" -> handleTeleport(sender);
            case "help", "?" -> sendHelp(sender);
            default -> sendHelp(sender);
        }

        // Always true, so Bukkit never prints the plugin.yml usage line; every handler prints its
        // own usage or error text instead.
        return true;
    }

    private void handleReload(CommandSender sender) {
        // Reload is delegated to the plugin. The confirmation is sent unconditionally because the
        // call returns nothing to check.
        plugin.reload();
        MessageUtil.send(sender, "&aConfiguration reloaded!");
    }

    private void handleStart(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, "&cUsage: &e/ca start <worldname>");
            MessageUtil.send(sender, "&7Use &e/ca worlds &7to show all worlds.");
            return;
        }

        String worldName = args[1];
        // The world must already be loaded; a name that exists only as a folder on disk gives null
        // and is rejected.
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            MessageUtil.send(sender, "&cThe world '" + worldName + "' does not exist!");
            return;
        }

        // Checked after the world lookup, so a bad world name is reported even while a game runs.
        if (plugin.getGameManager().isGameRunning()) {
            MessageUtil.send(sender, "&cThe game is already running!");
            return;
        }

        // Set the active cookie world
        plugin.getIslandManager().setActiveCookieWorld(worldName);

        // The active cookie world is set on the line before, so the chosen world is already
        // selected when startGame is called.
        plugin.getGameManager().startGame();
        MessageUtil.send(sender, "&a&l\u2713 &aGame in world '&e" + worldName + "&a' started!");
    }

    private void handleStop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, "&cUsage: &e/ca stop <worldname>");
            MessageUtil.send(sender, "&7Use &e/ca worlds &7to show all worlds.");
            return;
        }

        String worldName = args[1];
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            MessageUtil.send(sender, "&cThe world '" + worldName + "' does not exist!");
            return;
        }

        // The running check comes before the world comparison. This keeps the more general "not
        // running" message when no game is active.
        if (!plugin.getGameManager().isGameRunning()) {
            MessageUtil.send(sender, "&cThe game is not running!");
            return;
        }

        // Compares against the island manager's current cookie world. A loaded world that is not
        // that one is refused even though a game is running.
        if (!world.equals(plugin.getIslandManager().getCookieWorld())) {
            MessageUtil.send(sender, "&cThe game is not running in world '" + worldName + "'!");
            return;
        }

        // forceStop is called before resetGame, so the running game is ended first and then its
        // state is reset.
        plugin.getGameManager().forceStop();
        plugin.getGameManager().resetGame();
        MessageUtil.send(sender, "&a&l\u2713 &aGame in world '&e" + worldName + "&a' stopped!");
    }

    private void handleCreateWorld(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, "&cUsage: &e/ca createworld <teams> [worldname]");
            MessageUtil.send(sender, "&7teams: Number of teams (2-8)");
            MessageUtil.send(sender, "&7Example: &e/ca createworld 4");
            return;
        }

        // Parse team count
        int teamCount;
        // Parsing and the 2 to 8 range check share one block. "4" gives 4 teams, "1" and "9" fail
        // the range, and "abc" lands in the catch.
        try {
            teamCount = Integer.parseInt(args[1]);
            if (teamCount < 2 || teamCount > 8) {
                MessageUtil.send(sender, "&cTeam count must be between 2 and 8!");
                return;
            }
        } catch (NumberFormatException e) {
            MessageUtil.send(sender, "&cInvalid team count! Use a number from 2-8.");
            return;
        }

        // The optional third argument names the world; without it the configured world name is
        // used, e.g. "/ca createworld 4" uses the config name.
        String worldName = args.length > 2 ? args[2] : plugin.getConfigManager().getWorldName();

        // A world that is already loaded with that name is refused, so an existing world is never
        // regenerated.
        if (Bukkit.getWorld(worldName) != null) {
            MessageUtil.send(sender, "&cThe world '" + worldName + "' already exists!");
            return;
        }

        MessageUtil.send(sender, "&eCreating Cookie World with &6" + teamCount + " teams&e...");

        // A null result means creation failed. The map generator only runs on a non-null world, so
        // it is never handed a missing world.
        World world = plugin.getIslandManager().createCookieWorld(worldName);

        if (world != null) {
            // Generate default map layout with the requested team count
            plugin.getMapGenerator().generateDefaultMap(world, teamCount);

            // The rest is guidance text only; it tells the admin how to add a join sign or a lobby
            // and changes no state.
            MessageUtil.send(sender, "");
            MessageUtil.send(sender, "&a&l\u2713 Cookie World created!");
            MessageUtil.send(sender, "");
            MessageUtil.send(sender, "&7World: &e" + worldName);
            MessageUtil.send(sender, "&7Teams: &e" + teamCount);
            MessageUtil.send(sender, "");
            MessageUtil.send(sender, "&6&l\u25ac\u25ac\u25ac CREATE JOIN SIGN \u25ac\u25ac\u25ac");
            MessageUtil.send(sender, "&7Place a sign and write in the first line:");
            MessageUtil.send(sender, "");
            MessageUtil.send(sender, "&f&l[Cookie]");
            MessageUtil.send(sender, "");
            MessageUtil.send(sender, "&7or use the command: &e/ca setlobby");
            MessageUtil.send(sender,
                    "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        } else {
            MessageUtil.send(sender, "&cError creating the world!");
        }
    }

    private void handleDeleteWorld(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, "&cUsage: &e/ca deleteworld <worldname>");
            MessageUtil.send(sender, "&7Use &e/ca worlds &7to show all worlds.");
            return;
        }

        String worldName = args[1];
        // Only loaded worlds can be deleted through this command, because the lookup goes through
        // Bukkit rather than the file system.
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            MessageUtil.send(sender, "&cThe world '" + worldName + "' does not exist!");
            return;
        }

        // Teleport all players to default world
        World defaultWorld = Bukkit.getWorlds().get(0);
        // Players must leave before unloading, because a world that still has players cannot be
        // unloaded. They go to the spawn of the first world in the server's list.
        for (Player player : world.getPlayers()) {
            player.teleport(defaultWorld.getSpawnLocation());
            MessageUtil.send(player, "&eYou were teleported because the world is being deleted.");
        }

        // Unload world; never delete the folder of a world that is still loaded
        MessageUtil.send(sender, "&eUnloading world...");
        // The false argument unloads without saving the world's chunks. On failure the method
        // returns before any file is touched.
        if (!Bukkit.unloadWorld(world, false)) {
            MessageUtil.send(sender, "&cThe world could not be unloaded!");
            return;
        }

        // Delete world folder
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        if (worldFolder.exists()) {
            deleteFolder(worldFolder);
            MessageUtil.send(sender, "&a&l\u2713 &aWorld '" + worldName + "' was deleted!");
        } else {
            MessageUtil.send(sender, "&cWorld folder could not be found.");
        }
    }

    /**
     * Deletes depth-first: files and subfolders are removed before their parent, because a
     * directory can only be deleted once it is empty.
     */
    private void deleteFolder(File folder) {
        // listFiles returns null for a non-directory or on an I/O error. In that case only a
        // delete of the path itself is attempted.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    private void handleListWorlds(CommandSender sender) {
        MessageUtil.sendRaw(sender, "");
        MessageUtil.sendRaw(sender, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac Cookie Worlds \u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        MessageUtil.sendRaw(sender, "");

        // Numbers only the matching worlds: with worlds [world, cookie_a, cookie_b] the lines read
        // "1. cookie_a" and "2. cookie_b", and the total is 2.
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            // A world counts as a cookie world only by its "cookie_" name prefix; tab completion
            // for deleteworld uses the same test.
            if (world.getName().startsWith("cookie_")) {
                count++;
                int players = world.getPlayers().size();
                MessageUtil.sendRaw(sender, "&e" + count + ". &f" + world.getName() + " &8(&7" + players + " players&8)");
            }
        }

        // A zero count shows how to create a world instead of an empty list with a total of 0.
        if (count == 0) {
            MessageUtil.sendRaw(sender, "&7No Cookie worlds found.");
            MessageUtil.sendRaw(sender, "&7Create one with: &e/ca createworld <teams>");
        } else {
            MessageUtil.sendRaw(sender, "");
            MessageUtil.sendRaw(sender, "&7Total: &e" + count + " world(s)");
            MessageUtil.sendRaw(sender, "&7Delete: &e/ca deleteworld <name>");
        }

        MessageUtil.sendRaw(sender, "");
        MessageUtil.sendRaw(sender,
                "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }

    private void handleSetLobby(CommandSender sender) {
        if (sender instanceof Player player) {
            // The full location is stored, including world and facing direction. The message shows
            // block coordinates only.
            Location loc = player.getLocation();
            plugin.getGameManager().setLobbyLocation(loc);

            MessageUtil.send(sender, "&a&l\u2713 &aLobby spawn set!");
            MessageUtil.send(sender, "&7Position: &e" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
            MessageUtil.send(sender, "&7World: &e" + loc.getWorld().getName());
            MessageUtil.send(sender, "");
            MessageUtil.send(sender, "&7Players will spawn here until the game starts.");
        } else {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("player-only"));
        }
    }

    private void handleCreateIsland(CommandSender sender) {
        MessageUtil.send(sender, "&eCreating main island...");

        // Creation is delegated to the island manager, and a null result is treated as failure.
        Island island = plugin.getIslandManager().createMainIsland();

        if (island != null) {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("island-created"));
        } else {
            MessageUtil.send(sender, "&cError creating the island!");
        }
    }

    private void handleSetSpawn(CommandSender sender) {
        if (sender instanceof Player player) {
            Island island = plugin.getIslandManager().getMainIsland();

            // A main island has to exist before its spawn can be set; create it first with
            // createisland.
            if (island == null) {
                MessageUtil.send(sender, "&cNo main island found!");
                return;
            }

            // The same location is written to the island and to the world spawn. saveIsland is
            // called afterwards so the updated spawn is persisted.
            island.setSpawnLocation(player.getLocation());

            // Also set world spawn
            player.getWorld().setSpawnLocation(player.getLocation());

            plugin.getIslandManager().saveIsland(island);
            MessageUtil.send(sender, "&aSpawn set to your position!");
        } else {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("player-only"));
        }
    }

    private void handleSaveIsland(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, "&cUsage: /ca saveisland <name>");
            return;
        }

        String templateName = args[1];
        // The island is looked up on the main thread, before the async task starts, and the lambda
        // then captures that reference.
        Island island = plugin.getIslandManager().getMainIsland();

        if (island == null) {
            MessageUtil.send(sender, "&cNo main island found!");
            return;
        }

        MessageUtil.send(sender, "&eSaving island as template... (This may take a while)");

        // saveTemplate runs off the main thread so a long save does not stall the server. The
        // confirmation is scheduled back onto the main thread with runTask, where Bukkit API calls
        // belong.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getIslandManager().saveTemplate(templateName, island);
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageUtil.send(sender, plugin.getConfigManager().getMessage("island-saved"));
            });
        });
    }

    private void handleLoadTemplate(CommandSender sender, String[] args) {
        // Only a player can run this, because the template is placed at the sender's current
        // location.
        if (sender instanceof Player player) {
            if (args.length < 2) {
                MessageUtil.send(sender, "&cUsage: /ca loadtemplate <name>");
                return;
            }

            String templateName = args[1];
            MessageUtil.send(sender, "&eLoading template...");

            // The loaded message is sent straight after loadTemplate returns, with no result
            // checked in between.
            plugin.getIslandManager().loadTemplate(templateName, player.getLocation());
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("island-loaded"));
        } else {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("player-only"));
        }
    }

    private void handleSpawnVillagers(CommandSender sender) {
        // Villager respawning is entirely up to the villager manager; this handler only confirms.
        plugin.getVillagerManager().respawnVillagers();
        MessageUtil.send(sender, "&aVillagers have been respawned!");
    }

    private void handleSetCookies(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(sender, "&cUsage: /ca setcookies <player> <amount>");
            return;
        }

        // Bukkit.getPlayer finds only online players, so data of an offline player cannot be
        // changed here.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            MessageUtil.send(sender, "&cPlayer not found!");
            return;
        }

        try {
            // The amount is parsed before any data lookup, so an invalid number leaves no new
            // PlayerData behind. Any long is accepted, including negatives.
            long amount = Long.parseLong(args[2]);
            PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(target);
            // Replaces the balance, unlike addcookies, which passes the amount to addCookies.
            // Setting 100 gives 100 whatever the player had before.
            data.setCookies(amount);

            MessageUtil.send(sender, "&aCookies of &e" + target.getName() + "&a set to &6" + amount + "&a!");
        } catch (NumberFormatException e) {
            MessageUtil.send(sender, "&cInvalid number!");
        }
    }

    private void handleAddCookies(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(sender, "&cUsage: /ca addcookies <player> <amount>");
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            MessageUtil.send(sender, "&cPlayer not found!");
            return;
        }

        try {
            // Parsed as a long, like setcookies. A negative value such as "-50" parses fine and is
            // handed to addCookies as is.
            long amount = Long.parseLong(args[2]);
            PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(target);
            data.addCookies(amount);

            MessageUtil.send(sender, "&6" + amount + " Cookies &aadded to player &e" + target.getName() + "&a!");
        } catch (NumberFormatException e) {
            MessageUtil.send(sender, "&cInvalid number!");
        }
    }

    private void handleSetLevel(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(sender, "&cUsage: /ca setlevel <player> <level>");
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            MessageUtil.send(sender, "&cPlayer not found!");
            return;
        }

        try {
            // Parsed as an int. A value past the int range such as "3000000000" throws and is
            // reported as an invalid number.
            int level = Integer.parseInt(args[2]);
            PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(target);
            data.setLevel(level);

            MessageUtil.send(sender, "&aLevel of &e" + target.getName() + "&a set to &6" + level + "&a!");
        } catch (NumberFormatException e) {
            MessageUtil.send(sender, "&cInvalid number!");
        }
    }

    private void handleBuildMode(CommandSender sender) {
        if (sender instanceof Player player) {
            // Needs a second permission on top of cookie.admin, so an admin without the edit
            // permission still gets refused here.
            if (!player.hasPermission("cookie.island.edit")) {
                MessageUtil.send(sender, plugin.getConfigManager().getMessage("no-permission"));
                return;
            }

            // Only the RUNNING state blocks the toggle; any other game state allows build mode.
            if (plugin.getGameManager().getGameState() == GameState.RUNNING) {
                MessageUtil.send(sender, "&cBuild mode can only be enabled when the game is not running!");
                return;
            }

            PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(player);
            // Toggles the stored flag, so calling the command twice returns the player to where
            // they started.
            boolean newMode = !data.isBuildMode();
            data.setBuildMode(newMode);

            if (newMode) {
                MessageUtil.send(sender, plugin.getConfigManager().getMessage("build-mode-enabled"));
                // Game mode is set before flight. allowFlight must be true before setFlying(true),
                // or Bukkit throws.
                player.setGameMode(GameMode.CREATIVE);
                player.setAllowFlight(true);
                player.setFlying(true);
            } else {
                MessageUtil.send(sender, plugin.getConfigManager().getMessage("build-mode-disabled"));
                player.setGameMode(GameMode.SURVIVAL);
                // When disabling, flying is stopped before flight is disallowed, the reverse of
                // the enabling order.
                player.setFlying(false);
                player.setAllowFlight(false);
            }
        } else {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("player-only"));
        }
    }

    private void handleReset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, "&cUsage: /ca reset <player>");
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            MessageUtil.send(sender, "&cPlayer not found!");
            return;
        }

        // Removing first and then calling getOrCreate gives the player fresh default data. Without
        // the removal, the old object would just be returned.
        plugin.getPlayerDataManager().removePlayerData(target.getUniqueId());
        plugin.getPlayerDataManager().getOrCreatePlayerData(target);

        MessageUtil.send(sender, "&aData has been reset!");
    }

    private void handleTeleport(CommandSender sender) {
        if (sender instanceof Player player) {
            // The destination is whatever the island manager treats as the spawn; this handler
            // only forwards the player and confirms.
            plugin.getIslandManager().teleportToSpawn(player);
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("teleported"));
        } else {
            MessageUtil.send(sender, plugin.getConfigManager().getMessage("player-only"));
        }
    }

    /**
     * The help text lists the subcommands by hand, so a subcommand added to the switch also has to
     * be added here to show up.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtil.sendRaw(sender, "");
        MessageUtil.sendRaw(sender, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac Cookie Admin \u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        MessageUtil.sendRaw(sender, "");
        MessageUtil.sendRaw(sender, "&e/ca reload &8- &7Reload configuration");
        MessageUtil.sendRaw(sender, "&e/ca start &8- &7Start game");
        MessageUtil.sendRaw(sender, "&e/ca stop &8- &7Stop game");
        MessageUtil.sendRaw(sender, "&e/ca createworld <teams> [name] &8- &7Create cookie world (2-8 teams)");
        MessageUtil.sendRaw(sender, "&e/ca deleteworld <name> &8- &7Delete cookie world");
        MessageUtil.sendRaw(sender, "&e/ca worlds &8- &7Show all cookie worlds");
        MessageUtil.sendRaw(sender, "&e/ca setlobby &8- &7Set lobby spawn");
        MessageUtil.sendRaw(sender, "&e/ca createisland &8- &7Create main island");
        MessageUtil.sendRaw(sender, "&e/ca setspawn &8- &7Set spawn");
        MessageUtil.sendRaw(sender, "&e/ca saveisland <name> &8- &7Save island as template");
        MessageUtil.sendRaw(sender, "&e/ca loadtemplate <name> &8- &7Load template");
        MessageUtil.sendRaw(sender, "&e/ca spawnvillagers &8- &7Respawn villagers");
        MessageUtil.sendRaw(sender, "&e/ca setcookies <player> <amount> &8- &7Set cookies");
        MessageUtil.sendRaw(sender, "&e/ca addcookies <player> <amount> &8- &7Add cookies");
        MessageUtil.sendRaw(sender, "&e/ca setlevel <player> <level> &8- &7Set level");
        MessageUtil.sendRaw(sender, "&e/ca buildmode &8- &7Toggle build mode");
        MessageUtil.sendRaw(sender, "&e/ca reset <player> &8- &7Reset player data");
        MessageUtil.sendRaw(sender, "&e/ca tp &8- &7Teleport to cookie spawn");
        MessageUtil.sendRaw(sender, "");
        MessageUtil.sendRaw(sender,
                "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Starts empty and is always returned, so Bukkit gets a list even when nothing matches.
        List<String> completions = new ArrayList<>();

        // Without the admin permission nothing is suggested, which keeps subcommand names hidden
        // from other players.
        if (!sender.hasPermission("cookie.admin")) {
            return completions;
        }

        // The first argument offers every subcommand name except the "?" alias.
        if (args.length == 1) {
            completions.addAll(Arrays.asList(
                "reload", "start", "stop", "createworld", "deleteworld", "worlds", "setlobby",
                "createisland", "setspawn", "saveisland", "loadtemplate", "spawnvillagers",
                "setcookies", "addcookies", "setlevel", "buildmode", "reset", "tp", "help"
            ));
        } else if (args.length == 2) {
            // Only the listed subcommands get second-argument hints. start and stop fall into
            // default and suggest nothing, even though they take a world name.
            switch (args[0].toLowerCase()) {
                case "setcookies", "addcookies", "setlevel", "reset" -> {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        completions.add(player.getName());
                    }
                }
                case "deleteworld" -> {
                    for (World world : Bukkit.getWorlds()) {
                        if (world.getName().startsWith("cookie_")) {
                            completions.add(world.getName());
                        }
                    }
                }
                default -> {
                }
            }
        }

        // Filters by case-insensitive prefix of the argument being typed: "st" keeps start and
        // stop, and an empty argument keeps every entry.
        String input = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(input));

        return completions;
    }
}

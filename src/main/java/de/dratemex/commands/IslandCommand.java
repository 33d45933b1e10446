/*
 * Handles the /island command around a single main island held by the island manager. onCommand
 * rejects non-player senders, teleports to the main island when no argument is given, and
 * otherwise dispatches the lowercased first argument, falling back to help. Teleport and info read
 * the main island; create, save, setspawn and edit are each gated by a cookie.island permission
 * and change the island, its templates, the world spawn or the player's build mode. The help text
 * and tab completions show the gated subcommands only to senders holding the matching permission.
 */
package de.dratemex.commands;

import de.dratemex.DrateMex;
import de.dratemex.data.Island;
import de.dratemex.data.PlayerData;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /island command handler
 */
public class IslandCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Plugin instance through which handlers reach the island, game, config and player-data
     * managers.
     */
    private final DrateMex plugin;
    
    public IslandCommand(DrateMex plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.sendRaw(sender, plugin.getConfigManager().getMessage("player-only"));
            return true;
        }
        
        // A bare /island behaves like /island tp.
        if (args.length == 0) {
            // Teleport to main island
            handleTeleport(player);
            return true;
        }
        
        switch (args[0].toLowerCase()) {
            case "tp", "teleport", "go" -> handleTeleport(player);
            case "spawn" -> handleSpawn(player);
            case "info" -> handleInfo(player);
            case "create" -> handleCreate(player, args);
            case "save" -> handleSave(player, args);
            case "setspawn" -> handleSetSpawn(player);
            case "edit", "build" -> handleEdit(player);
            case "help", "?" -> sendHelp(player);
            default -> sendHelp(player);
        }
        
        return true;
    }
    
    /**
     * Unlike /cookie play, this path needs no permission, teleports to the main island first and
     * only then adds the player to the game; players already playing are not added twice.
     */
    private void handleTeleport(Player player) {
        Island island = plugin.getIslandManager().getMainIsland();
        
        if (island == null) {
            MessageUtil.send(player, "&cNo island found!");
            return;
        }
        
        // Teleport to island
        plugin.getIslandManager().teleportToIsland(player, island);
        MessageUtil.send(player, plugin.getConfigManager().getMessage("teleported"));
        
        // Add player to game if not already
        if (!plugin.getGameManager().isPlaying(player)) {
            plugin.getGameManager().addPlayer(player);
        }
    }
    
    /**
     * Works for any player, in the game or not, unlike /cookie spawn, which requires joining
     * first.
     */
    private void handleSpawn(Player player) {
        plugin.getIslandManager().teleportToSpawn(player);
        MessageUtil.send(player, plugin.getConfigManager().getMessage("teleported"));
    }
    
    /**
     * Prints the main island's stored fields; the template line appears only when the island is
     * flagged as a template.
     */
    private void handleInfo(Player player) {
        Island island = plugin.getIslandManager().getMainIsland();
        
        if (island == null) {
            MessageUtil.send(player, "&cNo island found!");
            return;
        }
        
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l▬▬▬▬▬▬ Island Info ▬▬▬▬▬▬");
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&7Name: &e" + island.getName());
        MessageUtil.sendRaw(player, "&7ID: &e" + island.getId());
        MessageUtil.sendRaw(player, "&7World: &e" + island.getWorldName());
        MessageUtil.sendRaw(player, "&7Size: &e" + island.getSize() + " blocks");
        // Only the X and Z of the centre are shown.
        MessageUtil.sendRaw(player, "&7Position: &e" + island.getCenterX() + ", " + island.getCenterZ());
        
        if (island.isTemplate()) {
            MessageUtil.sendRaw(player, "&7Template: &a" + island.getTemplateName());
        }
        
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }
    
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("cookie.island.create")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }
        
        // Creation is refused while a main island exists, so this subcommand never replaces one;
        // the message points to /ca createisland for that.
        if (plugin.getIslandManager().getMainIsland() != null) {
            MessageUtil.send(player, "&cA main island already exists!");
            MessageUtil.send(player, "&7Use &e/ca createisland &7to recreate it.");
            return;
        }
        
        MessageUtil.send(player, "&eCreating island...");
        // A null result from createMainIsland is treated as failure and reported instead of the
        // created message.
        Island island = plugin.getIslandManager().createMainIsland();
        
        if (island != null) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("island-created"));
        } else {
            MessageUtil.send(player, "&cError creating the island!");
        }
    }
    
    private void handleSave(Player player, String[] args) {
        if (!player.hasPermission("cookie.island.save")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }
        
        // The template name is the second argument, or "default" when none is given, so "/island
        // save" and "/island save default" target the same template.
        String templateName = args.length > 1 ? args[1] : "default";
        
        Island island = plugin.getIslandManager().getMainIsland();
        if (island == null) {
            MessageUtil.send(player, "&cNo island found!");
            return;
        }
        
        MessageUtil.send(player, "&eSaving island as template '" + templateName + "'...");
        plugin.getIslandManager().saveTemplate(templateName, island);
        MessageUtil.send(player, plugin.getConfigManager().getMessage("island-saved"));
    }
    
    private void handleSetSpawn(Player player) {
        if (!player.hasPermission("cookie.island.edit")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }
        
        Island island = plugin.getIslandManager().getMainIsland();
        if (island == null) {
            MessageUtil.send(player, "&cNo island found!");
            return;
        }
        
        // The main island's spawn and the current world's spawn are both moved to the player's
        // position, and saveIsland is then called so the island's new spawn goes through the
        // island manager's save path.
        island.setSpawnLocation(player.getLocation());
        
        // Update world spawn
        player.getWorld().setSpawnLocation(player.getLocation());
        
        plugin.getIslandManager().saveIsland(island);
        MessageUtil.send(player, "&aSpawn set to your position!");
    }
    
    private void handleEdit(Player player) {
        if (!player.hasPermission("cookie.island.edit")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }
        
        // Toggle build mode
        PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(player);
        // Build mode is a flag on the player's PlayerData, created on demand if missing, and each
        // call flips it.
        boolean newMode = !data.isBuildMode();
        data.setBuildMode(newMode);
        
        if (newMode) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("build-mode-enabled"));
            MessageUtil.send(player, "&7Du kannst jetzt die Insel bearbeiten!");
            
            // Enable creative-like abilities
            player.setAllowFlight(true);
            // Flight is allowed before setFlying(true), because Bukkit rejects turning on flight
            // for a player who is not allowed to fly.
            player.setFlying(true);
        } else {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("build-mode-disabled"));
            // When disabling, flying stops before flight is disallowed, the reverse of the
            // enabling order.
            player.setFlying(false);
            player.setAllowFlight(false);
        }
    }
    
    private void sendHelp(Player player) {
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l▬▬▬▬▬▬ Insel Hilfe ▬▬▬▬▬▬");
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&e/island &8- &7Teleportiere zur Insel");
        MessageUtil.sendRaw(player, "&e/island spawn &8- &7Teleportiere zum Spawn");
        MessageUtil.sendRaw(player, "&e/island info &8- &7Zeige Insel-Informationen");
        
        // Gated entries appear only with the same permissions that the handlers check.
        if (player.hasPermission("cookie.island.create")) {
            MessageUtil.sendRaw(player, "&e/island create &8- &7Erstelle eine neue Insel");
        }
        
        if (player.hasPermission("cookie.island.edit")) {
            MessageUtil.sendRaw(player, "&e/island edit &8- &7Build mode umschalten");
            MessageUtil.sendRaw(player, "&e/island setspawn &8- &7Spawn setzen");
        }
        
        if (player.hasPermission("cookie.island.save")) {
            MessageUtil.sendRaw(player, "&e/island save [name] &8- &7Insel als Template speichern");
        }
        
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the first argument has completions, and gated subcommands are added just when the
        // sender holds their permission; aliases such as teleport, go and build are accepted by
        // onCommand but not offered here.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("tp", "spawn", "info", "help"));
            
            if (sender.hasPermission("cookie.island.create")) {
                completions.add("create");
            }
            if (sender.hasPermission("cookie.island.edit")) {
                completions.add("edit");
                completions.add("setspawn");
            }
            if (sender.hasPermission("cookie.island.save")) {
                completions.add("save");
            }
        }
        
        // Prefix filtering ignores case, so "s" leaves spawn and, for a sender with edit and save
        // permissions, setspawn and save.
        String input = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(input));
        
        return completions;
    }
}

/*
 * Handles the /cookie command for players: onCommand rejects non-player senders, shows help when
 * no subcommand or an unknown one is given, and otherwise dispatches the lowercased first argument
 * to a handler. Handlers work through the plugin's managers: the game manager tracks who is
 * playing, the island manager teleports, the player-data manager supplies and saves PlayerData,
 * and the config manager supplies messages and sounds. Joining, leaving and spawn teleporting
 * depend on the game manager's playing state, while stats and the leaderboard only read stored
 * data. onTabComplete offers subcommands and, after stats, online player names filtered by the
 * typed prefix.
 */
package de.dratemex.commands;

import de.dratemex.DrateMex;
import de.dratemex.data.PlayerData;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main /cookie command handler
 */
public class CookieCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Plugin instance through which every handler reaches the config, game, island, player-data
     * and upgrade managers.
     */
    private final DrateMex plugin;
    
    public CookieCommand(DrateMex plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the player-only message, since every subcommand
        // needs a Player to message, teleport or look up data for.
        if (!(sender instanceof Player player)) {
            MessageUtil.sendRaw(sender, plugin.getConfigManager().getMessage("player-only"));
            return true;
        }
        
        if (args.length == 0) {
            // Show help
            sendHelp(player);
            return true;
        }
        
        // Subcommands match case-insensitively, so "/cookie PLAY" reaches handleJoin; each pair of
        // aliases shares one handler and unrecognised words fall back to help.
        switch (args[0].toLowerCase()) {
            case "play", "join" -> handleJoin(player);
            case "leave", "quit" -> handleLeave(player);
            case "stats", "info" -> handleStats(player, args);
            case "top", "leaderboard" -> handleLeaderboard(player);
            case "spawn" -> handleSpawn(player);
            case "help", "?" -> sendHelp(player);
            default -> sendHelp(player);
        }
        
        // Returning true in every branch keeps Bukkit from printing the plugin.yml usage text,
        // because problems are already reported through chat messages.
        return true;
    }
    
    /**
     * Requires cookie.play and refuses players already in the game, so a second /cookie play
     * neither re-adds nor re-teleports them.
     */
    private void handleJoin(Player player) {
        if (!player.hasPermission("cookie.play")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }
        
        if (plugin.getGameManager().isPlaying(player)) {
            MessageUtil.send(player, "&cYou are already playing!");
            return;
        }
        
        // Add to game and teleport
        plugin.getGameManager().addPlayer(player);
        // Playing state is checked again after addPlayer, and if the game manager did not register
        // the player the join stops here without teleport, welcome or sound.
        if (!plugin.getGameManager().isPlaying(player)) return;
        plugin.getIslandManager().teleportToSpawn(player);
        
        // Welcome effects
        MessageUtil.send(player, "&aWelcome to Cookie Game mode!");
        MessageUtil.sendTitle(player, "&6&lCookie Game", "&eHave fun collecting!", 10, 60, 10);
        
        // The configured teleport sound may be null, in which case the join finishes silently.
        org.bukkit.Sound sound = plugin.getConfigManager().getSound("teleport");
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1f, 1f);
        }
    }
    
    /**
     * Only players currently in the game can leave; they are removed from the game before their
     * data is saved, and are then sent to the spawn of the first loaded world.
     */
    private void handleLeave(Player player) {
        if (!plugin.getGameManager().isPlaying(player)) {
            MessageUtil.send(player, "&cYou are not playing in Cookie mode!");
            return;
        }
        
        // Save data and remove from game
        plugin.getGameManager().removePlayer(player);
        plugin.getPlayerDataManager().savePlayerData(player);
        
        // Teleport to main world spawn
        if (Bukkit.getWorlds().get(0) != null) {
            player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
        }
        
        MessageUtil.send(player, "&eDu hast den Cookie Modus verlassen.");
    }
    
    private void handleStats(Player player, String[] args) {
        // With no second argument the sender sees their own stats; a name given as the second
        // argument is looked up among online players instead.
        Player target = player;
        
        // Check for other player's stats
        if (args.length > 1) {
            target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                MessageUtil.send(player, "&cPlayer not found!");
                return;
            }
        }
        
        // An online target can still have no PlayerData, which is reported rather than printing
        // empty stats.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(target);
        if (data == null) {
            MessageUtil.send(player, "&cNo data found for this player!");
            return;
        }
        
        // Send stats in a nice format
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l▬▬▬▬▬▬ Cookie Stats ▬▬▬▬▬▬");
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&7Spieler: &e" + target.getName());
        MessageUtil.sendRaw(player, "&7Cookies: &6" + MessageUtil.formatNumber(data.getCookies()));
        MessageUtil.sendRaw(player, "&7Gesammelt: &6" + MessageUtil.formatNumber(data.getTotalCookiesCollected()));
        MessageUtil.sendRaw(player, "&7Level: &a" + data.getLevel());
        // The multiplier is shown with two decimals, so 1.5 prints as x1.50.
        MessageUtil.sendRaw(player, "&7Multiplier: &bx" + String.format("%.2f", data.getCookieMultiplier()));
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&7Upgrades:");
        
        // Four fixed upgrade ids are listed in this order, each with its display name from the
        // upgrade manager and the target's level in it.
        for (String upgrade : Arrays.asList("cookie-multiplier", "speed-boost", "auto-collector", "cookie-rain")) {
            int level = data.getUpgradeLevel(upgrade);
            String name = plugin.getUpgradeManager().getUpgradeName(upgrade);
            MessageUtil.sendRaw(player, "  &8- &e" + name + ": &fLevel " + level);
        }
        
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }
    
    private void handleLeaderboard(Player player) {
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l▬▬▬▬ Cookie Leaderboard ▬▬▬▬");
        MessageUtil.sendRaw(player, "");
        
        // Get top players
        List<PlayerData> allData = new ArrayList<>(
                plugin.getPlayerDataManager().getAllPlayerData().values());
        
        // values() is copied into a new list so it can be sorted; comparing b to a puts higher
        // lifetime totals first, so totals 500, 1200, 800 become 1200, 800, 500.
        allData.sort((a, b) -> Long.compare(b.getTotalCookiesCollected(), a.getTotalCookiesCollected()));
        
        int rank = 1;
        for (PlayerData data : allData) {
            // Only the first ten entries are printed; the rank counter doubles as the stop
            // condition.
            if (rank > 10) break;
            
            // Ranks 1 to 3 get their own colour codes and all later ranks share one.
            String color = switch (rank) {
                case 1 -> "&6";  // Gold
                case 2 -> "&7";  // Silver
                case 3 -> "&c";  // Bronze
                default -> "&f";
            };
            
            MessageUtil.sendRaw(player, color + "#" + rank + " &e" + data.getPlayerName() + 
                    " &8- &6" + MessageUtil.formatNumber(data.getTotalCookiesCollected()) + " Cookies");
            rank++;
        }
        
        // An empty list prints nothing in the loop, so this notice is the only body line in that
        // case.
        if (allData.isEmpty()) {
            MessageUtil.sendRaw(player, "&7No data available yet.");
        }
        
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }
    
    private void handleSpawn(Player player) {
        if (!plugin.getGameManager().isPlaying(player)) {
            MessageUtil.send(player, "&cYou must join the game first!");
            return;
        }
        
        plugin.getIslandManager().teleportToSpawn(player);
        MessageUtil.send(player, plugin.getConfigManager().getMessage("teleported"));
    }
    
    /**
     * Lists every subcommand with no permission checks, including /cookieshop, which is handled by
     * its own command.
     */
    private void sendHelp(Player player) {
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l▬▬▬▬▬▬ Cookie Help ▬▬▬▬▬▬");
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&e/cookie play &8- &7Join the game");
        MessageUtil.sendRaw(player, "&e/cookie leave &8- &7Leave the game");
        MessageUtil.sendRaw(player, "&e/cookie stats [player] &8- &7Show statistics");
        MessageUtil.sendRaw(player, "&e/cookie top &8- &7Show leaderboard");
        MessageUtil.sendRaw(player, "&e/cookie spawn &8- &7Teleport to spawn");
        MessageUtil.sendRaw(player, "&e/cookieshop &8- &7Open the shop");
        MessageUtil.sendRaw(player, "");
        MessageUtil.sendRaw(player, "&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the first argument completes to subcommands and only the second argument after
        // stats completes to online player names; any other position starts from an empty list.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("play", "leave", "stats", "top", "spawn", "help"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }
        }
        
        // The last argument is the one being typed, and case-insensitive prefix matching trims the
        // list, so "s" keeps stats and spawn while "st" keeps only stats.
        String input = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(input));
        
        return completions;
    }
}

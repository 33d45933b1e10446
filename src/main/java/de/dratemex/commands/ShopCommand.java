/*
 * Opens the cookie shop for players: non-player senders get the player-only message, players
 * without cookie.shop get the no-permission message, and everyone else is passed to the shop
 * manager's main shop.
 */
package de.dratemex.commands;

import de.dratemex.DrateMex;
import de.dratemex.utils.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /cookieshop command
 */
public class ShopCommand implements CommandExecutor {
    
    private final DrateMex plugin;
    
    public ShopCommand(DrateMex plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.sendRaw(sender, plugin.getConfigManager().getMessage("player-only"));
            return true;
        }
        
        if (!player.hasPermission("cookie.shop")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        
        // Open shop
        plugin.getShopManager().openMainShop(player);
        
        // Always returns true so Bukkit never adds its usage text.
        return true;
    }
}

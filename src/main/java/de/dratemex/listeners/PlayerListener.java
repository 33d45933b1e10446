package de.dratemex.listeners;

import de.dratemex.DrateMex;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles players joining and leaving the server and picking up cookies.
 */
public class PlayerListener implements Listener {

    private final DrateMex plugin;

    public PlayerListener(DrateMex plugin) {
        this.plugin = plugin;
    }

    /**
     * Makes sure the player has data, applies their upgrades again and, when configured, sends
     * them to the cookie spawn.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getPlayerDataManager().getOrCreatePlayerData(player);
        plugin.getUpgradeManager().applyAllUpgrades(player);

        if (plugin.getConfigManager().isSpawnOnJoin()) {
            plugin.getIslandManager().teleportToSpawn(player);
        }
    }

    /**
     * Takes a leaving player out of the game and saves their data.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (plugin.getGameManager().isPlaying(player)) {
            plugin.getGameManager().removePlayer(player);
        }
        plugin.getPlayerDataManager().savePlayerData(player);
    }

    /**
     * Counts cookie items picked up by a player in the game, one tick later, once they are in the
     * inventory.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCookiePickup(EntityPickupItemEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!plugin.getGameManager().isPlaying(player)) return;

        ItemStack item = event.getItem().getItemStack();
        if (item.getType() == Material.COOKIE) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getGameManager().onCookiePickup(player, item.getAmount()));
        }
    }
}

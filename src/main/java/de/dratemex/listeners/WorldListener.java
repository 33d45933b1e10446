/*
 * Enforces rules for the cookie world: limits which blocks players may break, passes tower block
 * breaks to the tower manager, blocks non-custom creature spawns and the start of rain, and logs
 * loads of worlds whose names begin with cookie_. Block breaking uses the island manager's world
 * test, while the spawn, weather and chunk handlers compare the world name with the configured
 * name.
 */
package de.dratemex.listeners;

import de.dratemex.DrateMex;
import de.dratemex.data.PlayerData;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;

public class WorldListener implements Listener {
    
    private final DrateMex plugin;
    
    public WorldListener(DrateMex plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Checks run in order and the first match wins: tower blocks break without drops after the
     * tower manager is told, frame blocks cannot be broken, and anything else needs build mode
     * unless it is a gold block. Example: a player without build mode breaking stone is cancelled,
     * breaking a gold block goes through with its drops.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        
        if (!plugin.getIslandManager().isInCookieWorld(player)) {
            return;
        }
        
        if (plugin.getCookieTowerManager().isTowerBlock(block.getLocation())) {
            plugin.getCookieTowerManager().onTowerBlockBreak(player, block.getLocation());
            event.setDropItems(false);
            return;
        }
        
        if (plugin.getCookieTowerManager().isTowerFrame(block.getLocation())) {
            event.setCancelled(true);
            return;
        }
        
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // A player with no data record is treated the same as one with build mode off.
        if (data == null || !data.isBuildMode()) {
            // Only gold blocks are breakable for non-builders
            if (block.getType() != Material.GOLD_BLOCK) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.NORMAL)
    public void onWorldLoad(WorldLoadEvent event) {
        World world = event.getWorld();
        String worldName = world.getName();
        
        if (worldName.startsWith("cookie_") || worldName.equals("cookie_world")) {
            plugin.getLogger().info("Cookie world loaded: " + worldName);
        }
    }
    
    /**
     * In the configured world only CUSTOM spawn reasons survive, so natural, spawner or egg spawns
     * are cancelled; other worlds are untouched.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        World world = event.getLocation().getWorld();
        if (world == null) return;
        
        String worldName = world.getName();
        String cookieWorldName = plugin.getConfigManager().getWorldName();
        
        if (worldName.equals(cookieWorldName)) {
            if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onWeatherChange(WeatherChangeEvent event) {
        World world = event.getWorld();
        String worldName = world.getName();
        String cookieWorldName = plugin.getConfigManager().getWorldName();
        
        if (worldName.equals(cookieWorldName)) {
            // toWeatherState is true when rain is starting, so only the switch to rain is
            // cancelled and a change back to clear weather goes through.
            if (event.toWeatherState()) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.NORMAL)
    public void onChunkLoad(ChunkLoadEvent event) {
        World world = event.getWorld();
        String worldName = world.getName();
        
        String cookieWorldName = plugin.getConfigManager().getWorldName();
        if (worldName.equals(cookieWorldName)) {
        }
    }
}

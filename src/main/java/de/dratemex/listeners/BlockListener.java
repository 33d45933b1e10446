package de.dratemex.listeners;

import de.dratemex.DrateMex;
import de.dratemex.data.GameState;
import de.dratemex.data.PlayerData;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Block Listener - Handles block-related events
 */
public class BlockListener implements Listener {

    private final DrateMex plugin;

    public BlockListener(DrateMex plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower priorities, so the setCancelled(false) calls here override their
     * cancellations.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        if (!plugin.getIslandManager().isInCookieWorld(player)) return;

        // Allow breaking player-placed wool
        if (block.hasMetadata("player_placed")) {
            event.setCancelled(false);
            event.setDropItems(false);
            block.removeMetadata("player_placed", plugin);
            return;
        }

        // Wool always breakable during the game
        if (plugin.getGameManager().getGameState() == GameState.RUNNING
                && block.getType().name().endsWith("_WOOL")) {
            event.setCancelled(false);
            event.setDropItems(false);
            return;
        }

        // A missing record counts as not being in build mode.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        Material cookieBlock = plugin.getConfigManager().getCookieBlock();

        // Handle cookie block
        if (block.getType() == cookieBlock) {
            // Outside RUNNING only build mode allows this; the bypass permission does not.
            if (plugin.getGameManager().getGameState() != GameState.RUNNING
                    && (data == null || !data.isBuildMode())) {
                event.setCancelled(true);
                MessageUtil.send(player, "&cThe game is not running!");
                return;
            }

            // Vanilla breaking is cancelled and the block is cleared by hand; game logic runs
            // while the block still has its cookie type.
            event.setCancelled(true);
            event.setDropItems(false);
            plugin.getGameManager().onBlockBreak(player, block);

            block.setType(Material.AIR);
            return;
        }

        // Prevent breaking machines
        if (plugin.getMachineManager().isMachine(block.getLocation())) {
            event.setCancelled(true);
            MessageUtil.send(player, "&cMachines cannot be broken!");
            return;
        }

        // Tower block - lasse Events direkt zur Tower-Logik durch
        if (plugin.getCookieTowerManager().isTowerBlock(block.getLocation())) {
            String towerTeamId = plugin.getCookieTowerManager().getTowerTeamAt(block.getLocation());
            Team playerTeam = plugin.getTeamManager().getPlayerTeam(player);

            // Eigener Tower, kein Team oder keine laufende Runde - kann nicht abgebaut werden
            // (die Meldung zum eigenen Tower sendet die Tower-Logik)
            if (playerTeam == null || plugin.getGameManager().getGameState() != GameState.RUNNING
                    || playerTeam.getId().equals(towerTeamId)) {
                event.setCancelled(true);
            }
            // Feindlicher Tower - der Abbau geht durch, die Tower-Logik hat ihn schon gezählt
            return;
        }

        // During the game, nothing else is breakable.
        // Admins (cookie.bypass) can break everything.
        if (plugin.getGameManager().getGameState() == GameState.RUNNING
                && !player.hasPermission("cookie.bypass")) {
            event.setCancelled(true);
            return;
        }

        // Everything else: must be in build mode or have bypass; the tower frame stays even for bypass
        if (data == null || !data.isBuildMode()) {
            if (!player.hasPermission("cookie.bypass")) {
                event.setCancelled(true);
            } else if (!plugin.getCookieTowerManager().isTowerFrame(block.getLocation())) {
                event.setCancelled(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();

        if (!plugin.getIslandManager().isInCookieWorld(player)) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);

        // Allow wool placement during game
        if (plugin.getGameManager().getGameState() == GameState.RUNNING) {
            Material placed = event.getBlock().getType();
            if (placed.name().endsWith("_WOOL")) {
                // Mark as player-placed so it can be broken
                event.getBlock().setMetadata("player_placed", 
                    new org.bukkit.metadata.FixedMetadataValue(plugin, player.getName()));
                return;
            }
            // TNT placement
            if (placed == Material.TNT) {
                event.setCancelled(true);
                Location loc = event.getBlock().getLocation();
                loc.getBlock().setType(Material.AIR);
                // Consume TNT from hand
                org.bukkit.inventory.ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand.getAmount() > 1) {
                    hand.setAmount(hand.getAmount() - 1);
                } else {
                    player.getInventory().setItemInMainHand(null);
                }
                // Spawn primed TNT
                org.bukkit.entity.TNTPrimed tnt =
                    loc.getWorld().spawn(loc.add(0.5, 0.5, 0.5), org.bukkit.entity.TNTPrimed.class);
                // 80 ticks is 4 seconds at 20 ticks per second.
                tnt.setFuseTicks(80);
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_TNT_PRIMED, 1f, 1f);
                return;
            }
            // Allow admins to place other blocks
            if (!player.hasPermission("cookie.bypass")) {
                event.setCancelled(true);
                return;
            }
        }

        // Check if player is in build mode or has bypass permission
        if (data == null || !data.isBuildMode()) {
            if (!player.hasPermission("cookie.bypass")) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMachinePlacement(PlayerInteractEvent event) {
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK &&
            event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR) return;

        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();

        // Check for machine item in hand (NETHER_STAR with Right-Click in name)
        org.bukkit.inventory.ItemStack item = event.getItem();
        if (item != null && item.getType() == Material.NETHER_STAR && 
            item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            
            String name = item.getItemMeta().getDisplayName();
            if (name.contains("Right-Click")) {
                // Cancelled before the other checks, so the star is never used normally, even when
                // placement is refused.
                event.setCancelled(true);

                if (!plugin.getIslandManager().isInCookieWorld(player)) {
                    MessageUtil.send(player, "&cYou must be in the Cookie World!");
                    return;
                }

                if (plugin.getGameManager().getGameState() != GameState.RUNNING) {
                    MessageUtil.send(player, "&cMachines can only be placed during the game!");
                    return;
                }

                if (clicked == null) {
                    MessageUtil.send(player, "&cKlicke auf einen Block um die Maschine zu platzieren!");
                    return;
                }

                // Platziere Maschine auf dem geklickten Block
                if (plugin.getMachineManager().placeMachine(player, clicked.getLocation().add(0, 1, 0), item)) {
                    item.setAmount(item.getAmount() - 1);
                }
                return;
            }
        }

        // Right-click machine to upgrade
        if (event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK && clicked != null) {
            if (plugin.getMachineManager().isMachine(clicked.getLocation())) {
                event.setCancelled(true);
                plugin.getMachineManager().openUpgradeMenu(player, clicked.getLocation());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(org.bukkit.event.entity.EntityExplodeEvent event) {
        // Runs only in the world named cookie_world.
        if (!event.getLocation().getWorld().getName().equals("cookie_world")) return;

        // Nur Wolle und Gold-Blöcke in der Explosionsliste behalten
        java.util.Iterator<Block> iterator = event.blockList().iterator();
        while (iterator.hasNext()) {
            Block block = iterator.next();
            Material type = block.getType();

            // Wolle-Blöcke behalten und gespeicherte Metadaten bereinigen
            if (type.name().endsWith("_WOOL")) {
                if (block.hasMetadata("player_placed")) {
                    block.removeMetadata("player_placed", plugin);
                }
                continue;
            }

            // Treffer an einem Turm registrieren
            if (type == Material.GOLD_BLOCK) {
                if (plugin.getCookieTowerManager().isTowerBlock(block.getLocation())) {
                    String teamId = plugin.getCookieTowerManager().getTowerTeamAt(block.getLocation());
                    if (teamId != null) {
                        // Treffschaden durch Explosion (kein Spieler-Owner)
                        plugin.getCookieTowerManager().damageTower(null, teamId, 1);
                    }
                }
                continue;
            }
            // Alle anderen Blöcke vor der Explosion schützen.
            iterator.remove();
        }
    }
}

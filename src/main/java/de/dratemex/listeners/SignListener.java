/*
 * Manages lobby join signs. Players with cookie.admin can create one by writing "[cookie]" or
 * "[cookiejoin]" on the first line and a world name on the second. The sign is then registered
 * with the plugin's SignManager by its block location and its text is rewritten for display.
 * Right-clicks and breaks on a sign are checked against that same location-keyed registry, so
 * click handling and removal only apply to registered signs.
 */
package de.dratemex.listeners;

import de.dratemex.DrateMex;
import de.dratemex.utils.MessageUtil;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SignListener implements Listener {

    private final DrateMex plugin;

    public SignListener(DrateMex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        String firstLine = event.getLine(0);
        String secondLine = event.getLine(1);

        // If the first line is null, the event is ignored.
        if (firstLine == null) return;

        // Check for [cookie] or [cookiejoin] sign
        if (!firstLine.equalsIgnoreCase("[cookie]") && !firstLine.equalsIgnoreCase("[cookiejoin]")) {
            return;
        }

        // Check permission
        if (!player.hasPermission("cookie.admin")) {
            MessageUtil.send(player, "&cYou do not have permission to create join signs!");
            // The sign change is cancelled and an error message is sent.
            event.setCancelled(true);
            return;
        }

        // Parse world name from line 2
        String targetWorld = null;
        if (secondLine != null && !secondLine.isEmpty()) {
            // Brackets are stripped and the result is trimmed, so "[ arena ]" becomes "arena". A
            // line made only of brackets or spaces ends up empty and is rejected below.
            targetWorld = secondLine.replace("[", "").replace("]", "").trim();
        }

        if (targetWorld == null || targetWorld.isEmpty()) {
            MessageUtil.send(player, "&cYou must specify the world name in line 2!");
            MessageUtil.send(player, "&7Format: Line 1: &e[cookie]");
            MessageUtil.send(player, "&7        Line 2: &e[world_name]");
            event.setCancelled(true);
            return;
        }

        // Valid join sign - register it
        if (plugin.getSignManager().createJoinSign(event.getBlock().getLocation(), targetWorld)) {
            MessageUtil.send(player, "&aJoin sign for world '&e" + targetWorld + "&a' created!");
            // Replace the text on the sign with formatted display
            event.setLine(0, MessageUtil.colorize("&8[&6Cookie&8]"));
            event.setLine(1, MessageUtil.colorize("&e" + targetWorld));
            event.setLine(2, MessageUtil.colorize("&aWarten..."));
            // The initial status shows a count of zero and a capacity of sixteen.
            event.setLine(3, MessageUtil.colorize("&70/16"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSignClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        // Checking the block state first skips the registry lookup for ordinary blocks.
        if (!(block.getState() instanceof Sign)) return;

        // Check if it's a registered join sign
        if (plugin.getSignManager().isJoinSign(block.getLocation())) {
            // The click is cancelled before the handler runs, so the sign's normal interaction is
            // suppressed and only the join logic runs.
            event.setCancelled(true);
            plugin.getSignManager().handleSignClick(event.getPlayer(), block.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSignBreak(BlockBreakEvent event) {
        Block block = event.getBlock();

        if (!(block.getState() instanceof Sign)) return;

        // Only registered join signs are protected. Ordinary signs break normally.
        if (plugin.getSignManager().isJoinSign(block.getLocation())) {
            Player player = event.getPlayer();

            // Check permission
            if (!player.hasPermission("cookie.admin")) {
                MessageUtil.send(player, "&cYou cannot destroy this sign!");
                event.setCancelled(true);
                return;
            }

            // Remove the sign from registry
            plugin.getSignManager().removeJoinSign(block.getLocation());
            MessageUtil.send(player, "&eJoin sign removed.");
        }
    }
}

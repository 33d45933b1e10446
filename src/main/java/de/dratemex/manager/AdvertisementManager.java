package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The plug-in's own promotion lines. A premium setup (general.premium) sends none of them.
 */
public class AdvertisementManager {

    // 5 Minuten in Ticks
    private static final long INTERVAL_TICKS = 20L * 60 * 5;

    private final DrateMex plugin;

    public AdvertisementManager(DrateMex plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the repeating promotion to every online player. The premium flag is read on each run,
     * so a reload takes effect.
     */
    public void startAdvertising() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getConfigManager().isPremium()) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                MessageUtil.send(player, "&7Cookie Game &8- &7FREE Plugin by &bcookieplugins.example "
                        + "&8| &7Play with us on &eplay.example");
            }
        }, INTERVAL_TICKS, INTERVAL_TICKS);
    }

    /**
     * Send a short line to a player who joined the game.
     */
    public void sendJoinAd(Player player) {
        if (plugin.getConfigManager().isPremium()) return;
        MessageUtil.send(player, "&7Enjoy the Cookie Game! &8FREE Plugin by &bcookieplugins.example");
    }

    /**
     * Send a short line to the players of a round that starts.
     */
    public void sendGameStartAd() {
        if (plugin.getConfigManager().isPremium()) return;
        plugin.getGameManager().broadcast("&7Good luck! More Cookie Game on &eplay.example");
    }

    /**
     * Send a short line to the players of a round that ended.
     */
    public void sendGameEndAd() {
        if (plugin.getConfigManager().isPremium()) return;
        plugin.getGameManager().broadcast("&7Thanks for playing! Get this plugin FREE at &bcookieplugins.example");
    }
}

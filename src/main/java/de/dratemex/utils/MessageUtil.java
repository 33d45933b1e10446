package de.dratemex.utils;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Chat helpers: '&' colour codes, the configured prefix, titles and action bars.
 */
public final class MessageUtil {

    /**
     * Kept with its '&' codes; ConfigManager and DrateMex.reload set it.
     */
    private static String prefix = "";

    private MessageUtil() {
    }

    /**
     * Set the prefix put in front of every message sent with send.
     */
    public static void setPrefix(String newPrefix) {
        prefix = newPrefix != null ? newPrefix : "";
    }

    /**
     * Turn '&' colour codes into the server's colour codes.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Send a coloured message with the prefix.
     */
    public static void send(CommandSender sender, String message) {
        sender.sendMessage(colorize(prefix + message));
    }

    /**
     * Send a coloured message without the prefix.
     */
    public static void sendRaw(CommandSender sender, String message) {
        sender.sendMessage(colorize(message));
    }

    /**
     * Show a coloured title and subtitle; times are in ticks.
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(colorize(title), colorize(subtitle), fadeIn, stay, fadeOut);
    }

    /**
     * Show a coloured line in the player's action bar.
     */
    public static void sendActionBar(Player player, String message) {
        player.sendActionBar(colorize(message));
    }

    /**
     * Group a number by thousands, e.g. 1234567 becomes "1,234,567".
     */
    public static String formatNumber(long number) {
        return String.format(Locale.ENGLISH, "%,d", number);
    }
}

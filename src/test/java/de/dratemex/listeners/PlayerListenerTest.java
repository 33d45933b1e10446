package de.dratemex.listeners;

import de.dratemex.PluginTest;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerListenerTest extends PluginTest {

    private String startRound() {
        return run("join Alice", "join Bob", "Alice /cookie play", "Bob /cookie play", "wait 620");
    }

    @Test
    void cookiesPickedUpInTheGameCount() {
        startRound();
        World world = player("Alice").getWorld();
        world.getBlockAt(1, 64, 0).setType(Material.BROWN_GLAZED_TERRACOTTA);
        String out = run("break Alice 1 64 0", "pickup Alice", "look Alice");
        assertTrue(out.contains("[Alice action bar] 🍪 ") && out.contains(" Cookies | Bring to tower!"), out);
        assertTrue(out.contains("COOKIE x1 'Cookie'"), out);
        assertEquals(1, plugin.getPlayerDataManager().getPlayerData(player("Alice")).getCookies());
    }

    @Test
    void quitInRunningGameOfTwoEndsItAndJoinGoesToSpawn() {
        startRound();
        File file = new File(plugin.getDataFolder(), "playerdata/" + player("Bob").getUniqueId() + ".yml");
        String out = run("quit Bob", "Alice /cookie spawn");
        assertTrue(out.contains("[Alice] Not enough players! Game ending..."), out);
        assertTrue(out.contains("[Alice] Cookie » You must join the game first!"), out);
        assertEquals("world", player("Alice").getWorld().getName());
        assertTrue(file.exists());
        run("join Bob");
        assertEquals("cookie_world", player("Bob").getWorld().getName());
    }
}

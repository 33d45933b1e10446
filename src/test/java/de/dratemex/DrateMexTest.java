/*
 * Checks that a server restart in the same folder brings the plug-in's data back, and that the
 * periodic save writes player files.
 */
package de.dratemex;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrateMexTest extends PluginTest {

    @Test
    void disableStopsGameAndDataAndIslandsLoadAgain() throws Exception {
        run("join Alice op", "/ca addcookies Alice 250", "/ca setlevel Alice 3", "/ca createisland",
                "/ca start cookie_world");
        DrateMex before = plugin;
        // Shutting down must stop the old instance's game, and the new instance must read Alice's
        // cookies, level and main island back from disk.
        restart();
        assertFalse(before.getGameManager().isGameRunning());
        String out = run("join Alice", "Alice /cookie stats", "Alice /cookie top", "Alice /island info");
        assertTrue(out.contains("[Alice] Cookies: 250\n[Alice] Gesammelt: 250\n[Alice] Level: 3"), out);
        assertTrue(out.contains("[Alice] #1 Alice - 250 Cookies"), out);
        assertTrue(out.contains("[Alice] ID: main"), out);
    }

    @Test
    void autoSaveWritesPlayerDataEveryFiveMinutes() throws Exception {
        run("join Alice", "/ca addcookies Alice 250");
        File file = new File(plugin.getDataFolder(), "playerdata/" + player("Alice").getUniqueId() + ".yml");
        // 6000 ticks is 20 × 60 × 5, five minutes: after 5999 ticks no file exists yet, and one
        // more tick writes it.
        run("wait 5999");
        assertFalse(file.exists());
        run("wait 1");
        assertTrue(Files.readString(file.toPath()).contains("cookies: 250"));
    }
}

/*
 * Exercises the /island command against a cookie world whose main island is built either by the
 * admin command or by /island create. The tests check teleports, island info, block layout,
 * template saving, spawn persistence over a restart, build mode, and help and completion filtered
 * by permission. Most tests call smallIslands first, and the info test shows the result is a
 * 12-block island. After creation they wait 25 ticks before reading blocks or files. Alice is
 * allowed to create, save and set the spawn and Bob is not, as the refusal messages show.
 * Assertions read both the chat transcript and files under the plugin folder.
 */
package de.dratemex.commands;

import de.dratemex.PluginTest;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IslandCommandTest extends PluginTest {

    @Test
    void teleportPutsPlayerOnIslandAndIntoGame() throws Exception {
        smallIslands();
        // Before any island exists the teleport reports that none is found, so the rest of the
        // test depends on the createisland step that follows.
        assertTrue(run("Alice /island go").contains("[Alice] Cookie » No island found!"));
        run("/ca createisland", "wait 25", "Alice /cookie play", "tp Alice 50 70 50");
        // Alice stands at 50 70 50 beforehand, so the look proves she was moved to the island
        // spawn at 0 69 0; Bob's teleport alias must also add him to the game.
        String out = run("Alice /island", "look Alice", "Bob /island teleport");
        assertTrue(out.contains("[Alice] Cookie » You have been teleported!\n[look] Alice in cookie_world at 0 69 0"),
                out);
        assertTrue(plugin.getGameManager().isPlaying(player("Bob")));
        var island = plugin.getIslandManager().getMainIsland();
        Location onIt = player("Alice").getLocation();
        assertTrue(island.isInIsland(onIt));
        // A point 200 blocks east of the spawn lies outside the 12-block island, so isInIsland
        // must reject it.
        assertFalse(island.isInIsland(onIt.add(200, 0, 0)));
    }

    @Test
    void spawnTeleportsWithoutJoining() throws Exception {
        smallIslands();
        run("/ca createisland", "wait 25");
        String out = run("Bob /island spawn", "look Bob");
        assertTrue(out.contains("[look] Bob in cookie_world at 0 69 0"), out);
        assertFalse(plugin.getGameManager().isPlaying(player("Bob")));
    }

    @Test
    void infoShowsMainIsland() throws Exception {
        smallIslands();
        run("/ca createisland");
        String out = run("Alice /island info");
        for (String line : new String[] {"Name: Cookie Island", "ID: main", "World: cookie_world", "Size: 12 blocks",
                "Position: 0, 0"}) {
            assertTrue(out.contains("[Alice] " + line), out);
        }
    }

    @Test
    void createBuildsPlatformAndCookieBlocksOnce() throws Exception {
        smallIslands();
        assertTrue(run("Bob /island create").contains("[Bob] Cookie » You do not have permission to do that!"));
        assertTrue(run("Alice /island create").contains("[Alice] Cookie » Island created!"));
        String out = run("wait 25", "block 0 63 0 cookie_world", "block 0 61 0 cookie_world",
                "block 0 59 0 cookie_world", "count GRASS_BLOCK -13 63 -13 13 63 13 cookie_world",
                "count BROWN_GLAZED_TERRACOTTA -7 64 -7 7 64 7 cookie_world");
        assertTrue(out.contains("GRASS_BLOCK\n") && out.contains("DIRT") && out.contains("STONE"), out);
        // The grass count scans -13..13 at y 63, and 441 is 21 by 21, a square reaching 10 blocks
        // from the centre; the terracotta count only has to be non-zero to show the cookie blocks
        // were placed.
        assertTrue(out.contains("GRASS_BLOCK: 441") && !out.contains("TERRACOTTA: 0"), out);
        // A second create is refused because the main island already exists.
        assertTrue(run("Alice /island create").contains("A main island already exists!"));
    }

    @Test
    void saveWritesTemplateFile() throws Exception {
        smallIslands();
        assertTrue(run("Alice /island save").contains("No island found!"));
        run("/ca createisland", "wait 25");
        assertTrue(run("Bob /island save x").contains("You do not have permission"));
        assertTrue(run("Alice /island save").contains("[Alice] Cookie » Island saved!"));
        run("Alice /island save Mine");
        String file = Files.readString(new File(folder, "plugins/DrateMex/templates/Mine.yml").toPath());
        // Template lines hold x,y,z,material, and a stone entry at x 12, y 59 shows that the save
        // reaches the island edge and its lower layers.
        assertTrue(file.contains("0,63,0,GRASS_BLOCK") && file.contains("12,59,0,STONE"), file);
        // A save with no name writes default.yml, and Bob's refused save named x must not leave a
        // file behind.
        assertTrue(new File(folder, "plugins/DrateMex/templates/default.yml").exists());
        assertFalse(new File(folder, "plugins/DrateMex/templates/x.yml").exists());
    }

    @Test
    void setSpawnIsKeptOverRestart() throws Exception {
        smallIslands();
        assertTrue(run("Alice /island setspawn").contains("No island found!"));
        run("/ca createisland", "wait 25", "tp Alice 3 64 -4 cookie_world");
        assertTrue(run("Bob /island setspawn").contains("You do not have permission"));
        assertTrue(run("Alice /island setspawn").contains("[Alice] Cookie » Spawn set to your position!"));
        // The world spawn moves at once and the island file records x 3.0, so after the restart
        // the spawn can only come back from that file.
        assertEquals(3, server.getWorld("cookie_world").getSpawnLocation().getBlockX());
        assertTrue(Files.readString(new File(folder, "plugins/DrateMex/islands/main.yml").toPath())
                .contains("x: 3.0"));
        restart();
        // Bob must join again after the restart, and the size and spawn read back match the values
        // stored before it.
        String out = run("join Bob", "Bob /island info", "Bob /island spawn", "look Bob");
        assertTrue(out.contains("[Bob] Size: 12 blocks"), out);
        assertTrue(out.contains("[look] Bob in cookie_world at 3 64 -4"), out);
    }

    @Test
    void editTogglesBuildModeAndFlight() {
        // Alice joins as op; Bob lacks the permission, so edit is refused for him.
        assertTrue(run("join Alice op", "join Bob", "Bob /island edit").contains("You do not have permission"));
        Player alice = player("Alice");
        assertTrue(run("Alice /island build").contains("[Alice] Cookie » Build mode enabled!"));
        // Enabling build mode marks the player data and turns flight on; the edit alias toggles it
        // off again and must clear the allow-flight flag as well.
        assertTrue(plugin.getPlayerDataManager().getPlayerData(alice).isBuildMode() && alice.isFlying());
        assertTrue(run("Alice /island edit").contains("[Alice] Cookie » Build mode disabled!"));
        assertFalse(plugin.getPlayerDataManager().getPlayerData(alice).isBuildMode() || alice.getAllowFlight());
    }

    @Test
    void helpAndCompletionFollowPermissions() {
        String out = run("join Alice op", "join Bob", "Alice /island what", "Bob /island help", "/island",
                "tab Alice /island s", "tab Bob /island s", "tab Alice /island save d");
        assertTrue(out.contains("[Alice] /island save [name] - Insel als Template speichern"), out);
        assertTrue(out.contains("[Bob] /island info - Zeige") && !out.contains("[Bob] /island create"), out);
        assertTrue(out.contains("[console] Only players can use this command!"), out);
        // Completing "s" lists spawn, setspawn and save for Alice but only spawn for Bob, and
        // "save d" offers nothing because the name is free text.
        assertTrue(out.contains("[tab] spawn, setspawn, save\n[tab] spawn\n[tab] \n"), out);
    }
}

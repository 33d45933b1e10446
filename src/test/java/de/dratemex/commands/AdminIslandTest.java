/*
 * Runs the island subcommands of /ca as console lines on a server with radius-12 islands, then
 * checks the blocks, files and positions each one leaves behind. Bob is not an operator, so his
 * attempts exercise the permission check, and console attempts exercise the player-only checks.
 * Every test first hits the refusals: no permission, wrong sender, missing name and no main island
 * yet.
 */
package de.dratemex.commands;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminIslandTest extends PluginTest {

    @Test
    void createIslandBuildsMainIslandForAdminsOnly() throws Exception {
        smallIslands();
        assertTrue(run("Bob /ca createisland").contains("[Bob] Cookie » You do not have permission to do that!"));
        assertTrue(run("/ca createisland").contains("[console] Cookie » Island created!"));
        String out = run("wait 25", "count GRASS_BLOCK -13 63 -13 13 63 13 cookie_world");
        // A radius-12 disc holds 441 block columns with dx² + dz² ≤ 144: 25 at dx 0, 23 each at dx
        // ±1 to ±4, down to 1 at dx ±12. So the -13..13 box covers the whole top layer.
        assertTrue(out.contains("GRASS_BLOCK: 441"), out);
        assertTrue(new File(folder, "plugins/DrateMex/islands/main.yml").exists());
    }

    @Test
    void setSpawnMovesIslandSpawn() throws Exception {
        smallIslands();
        assertTrue(run("/ca setspawn").contains("[console] Cookie » Only players can use this command!"));
        assertTrue(run("Alice /ca setspawn").contains("No main island found!"));
        run("/ca createisland", "tp Alice 5 64 6 cookie_world");
        assertTrue(run("Alice /ca setspawn").contains("[Alice] Cookie » Spawn set to your position!"));
        String out = run("Bob /island spawn", "look Bob");
        // Bob's island spawn comes from the stored position, not the centre. The island file keeps
        // it as a double, hence x: 5.0.
        assertTrue(out.contains("[look] Bob in cookie_world at 5 64 6"), out);
        String file = Files.readString(new File(folder, "plugins/DrateMex/islands/main.yml").toPath());
        assertTrue(file.contains("x: 5.0"), file);
    }

    @Test
    void saveIslandWritesTemplateLater() throws Exception {
        smallIslands();
        String out = run("/ca saveisland", "/ca saveisland t");
        assertTrue(out.contains("Usage: /ca saveisland <name>") && out.contains("No main island found!"), out);
        run("/ca createisland", "wait 25");
        assertTrue(run("/ca saveisland t", "wait 2").contains("[console] Cookie » Island saved!"));
        String file = Files.readString(new File(folder, "plugins/DrateMex/templates/t.yml").toPath());
        // The centre's top grass block shows up in the saved template as 0,63,0.
        assertTrue(file.contains("0,63,0,GRASS_BLOCK"), file);
    }

    @Test
    void loadTemplatePlacesBlocksAtPlayer() throws Exception {
        smallIslands();
        String out = run("/ca loadtemplate t", "Alice /ca loadtemplate");
        assertTrue(out.contains("[console] Cookie » Only players") && out.contains("Usage: /ca loadtemplate <name>"),
                out);
        run("/ca createisland", "wait 25", "Alice /island save t", "tp Alice 100 90 -50 cookie_world");
        assertTrue(run("Alice /ca loadtemplate t", "wait 2").contains("[Alice] Cookie » Island loaded!"));
        out = run("count GRASS_BLOCK 87 63 -63 113 63 -37 cookie_world",
                "count STONE 87 59 -63 113 60 -37 cookie_world");
        assertTrue(out.contains("GRASS_BLOCK: 441") && out.contains("STONE: 882"), out);
    }

    @Test
    void tpSendsPlayerToIslandSpawn() throws Exception {
        smallIslands();
        assertTrue(run("/ca tp").contains("[console] Cookie » Only players can use this command!"));
        run("/ca createisland");
        String out = run("Alice /ca tp", "look Alice");
        assertTrue(out.contains("[Alice] Cookie » You have been teleported!"), out);
        assertTrue(out.contains("[look] Alice in cookie_world at 0 69 0"), out);
        assertFalse(plugin.getGameManager().isPlaying(player("Alice")));
    }
}

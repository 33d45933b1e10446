/*
 * Covers join signs: an op writes a sign with a cookie tag on the first line and the target world
 * on the second, and the plugin rewrites it into a status display. Using the sign moves a player
 * into that world's game. The first test appends a sign entry for an unloaded world to signs.yml
 * before a restart, to show that loading skips it. The second test checks the refusals for a
 * missing permission, an empty world name, an unknown world and a running game.
 */
package de.dratemex.listeners;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SignTest extends PluginTest {

    @Test
    void joinSignJoinsShowsTheStatusAndSurvivesARestart() throws Exception {
        String out = run("/ca createworld 2", "join Alice op", "join Bob", "tp Alice 5 64 5 world",
                "tp Bob 6 64 5 world", "sign Alice 1 64 1 [cookie]|cookie_world", "wait 40", "block 1 64 1",
                "use Bob 1 64 1", "look Bob");
        assertTrue(out.contains("[Alice] Cookie » Join sign for world 'cookie_world' created!"), out);
        // After the 40-tick wait the sign shows the waiting state and 0/8 players; after the
        // restart the same sign reads 0/16.
        assertTrue(out.contains("[block] 1 64 1 OAK_SIGN [[Cookie], Waiting..., 0/8, cookie_world]"), out);
        assertTrue(out.contains("[Bob] Cookie » You joined the game in world 'cookie_world'!"), out);
        assertTrue(out.contains("[look] Bob in cookie_world"), out);
        // a saved sign in a world that is not loaded is skipped
        Files.writeString(new File(plugin.getDataFolder(), "signs.yml").toPath(),
                "  gone:\n    location: gone,1,64,1\n    target-world: cookie_world\n", StandardOpenOption.APPEND);
        restart();
        // Alice breaks the restored sign, which removes it. A sign with plain text is not a join
        // sign, so using it must neither join her nor throw.
        out = run("join Alice op", "tp Alice 5 64 5 world", "wait 40", "block 1 64 1", "break Alice 1 64 1",
                "sign Alice 1 64 1 x", "use Alice 1 64 1");
        assertTrue(out.contains("[block] 1 64 1 OAK_SIGN [[Cookie], Waiting..., 0/16, cookie_world]"), out);
        assertTrue(out.contains("[Alice] Cookie » Join sign removed."), out);
        assertTrue(!out.contains("You joined the game") && !out.contains(" threw "), out);
    }

    @Test
    void signsAreRefusedAndGuarded() {
        String out = run("/ca createworld 2", "join Alice op", "join Bob", "tp Alice 5 64 5 world",
                "tp Bob 6 64 5 world", "sign Bob 1 64 1 [cookie]|cookie_world", "block 1 64 1",
                "sign Alice 2 64 1 [Cookie]|[]", "sign Alice 3 64 1 [cookie]|nowhere", "use Bob 3 64 1",
                "wait 40", "block 3 64 1", "break Bob 3 64 1", "block 3 64 1",
                "sign Alice 4 64 1 [cookiejoin]|[cookie_world]", "/ca start cookie_world", "use Bob 4 64 1");
        // Without permission the text is cleared and the sign stays blank.
        assertTrue(out.contains("[Bob] Cookie » You do not have permission to create join signs!\n"
                + "[block] 1 64 1 OAK_SIGN [, , , ]"), out);
        assertTrue(out.contains("[Alice] Cookie » You must specify the world name in line 2!"), out);
        assertTrue(out.contains("[Bob] Cookie » The world 'nowhere' does not exist!"), out);
        // A sign for a missing world is still kept and shows Not ready, and a bracketed [] counts
        // as no world name. Both the lower-case tag and the bracketed cookiejoin form are
        // accepted.
        assertTrue(out.contains("[block] 3 64 1 OAK_SIGN [[Cookie], Not ready, 0/8, nowhere]"), out);
        assertTrue(out.contains("[Bob] Cookie » You cannot destroy this sign!\n[block] 3 64 1 OAK_SIGN"), out);
        assertTrue(out.contains("[Bob] Cookie » The game is already running!"), out);
    }
}

/*
 * Checks the promotional chat lines sent on join, at round start, at round end and on a timer. It
 * also checks that a premium flag in config.yml, read after a restart, suppresses all of them.
 */
package de.dratemex.manager;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdvertisementManagerTest extends PluginTest {

    private static final String[] LINES = {
        "[Alice] Cookie » Enjoy the Cookie Game! FREE Plugin by cookieplugins.example",
        "[Bob] Good luck! More Cookie Game on play.example",
        "[Alice] Thanks for playing! Get this plugin FREE at cookieplugins.example",
        "[Carol] Cookie » Cookie Game - FREE Plugin by cookieplugins.example | Play with us on play.example"
    };

    /** Joins, starts and ends a round (a full tower), then waits for the periodic line. */
    private String round() {
        // The 620-tick wait lets the countdown start the round.
        String out = run("join Alice", "join Bob", "join Carol", "Alice /cookie play", "Bob /cookie play", "wait 620");
        // A full tower of 100 ends the round, and the 6000-tick wait that follows covers the
        // periodic line.
        plugin.getTeamManager().getPlayerTeam(player("Alice")).setCookieTowerProgress(100);
        return out + run("wait 20", "wait 6000");
    }

    @Test
    void joinStartEndAndPeriodicLines() {
        String out = round();
        for (String line : LINES) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    void premiumSetupSendsNoLines() throws Exception {
        // The appended flag only takes effect once the restart reloads the configuration.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "\ngeneral:\n  premium: true\n", StandardOpenOption.APPEND);
        restart();
        String out = round();
        assertTrue(out.contains("GAME OVER!"), out);
        for (String line : LINES) {
            assertFalse(out.contains(line), line);
        }
    }
}

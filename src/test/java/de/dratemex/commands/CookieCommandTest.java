/*
 * Drives the /cookie command through scripted players and console input from the shared plugin
 * test base, and checks the chat lines each subcommand sends and the state it leaves behind. Each
 * test builds its scenario with run, which returns the collected output as one string for the
 * assertions to search. That string is also passed as the failure message, so a failing test
 * prints the whole transcript. The tests cover help and the console refusal, joining with team
 * gear and the countdown, leaving with saved player data, stats and the top list, the in-game
 * spawn teleport and tab completion.
 */
package de.dratemex.commands;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CookieCommandTest extends PluginTest {

    @Test
    void helpIsShownToPlayersAndConsoleIsRefused() {
        String out = run("join Alice", "Alice /cookie", "Alice /cookie foo", "/cookie help");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: the help line appears twice, once for the bare command and once
        // for the unknown "foo" argument, while the console's help request adds none.
        assertEquals(2, out.split("\\[Alice] /cookie play - Join the game", -1).length - 1, out);
        assertTrue(out.contains("[console] Only players can use this command!"), out);
    }

    @Test
    void playEquipsAndStartsCountdownAndRefusesSecondJoin() {
        // Alice's second play is refused before Bob joins, and Bob's join brings the count to two,
        // which both prints 2/16 and starts the countdown.
        String out = run("join Alice", "join Bob", "Alice /cookie play", "Alice /cookie play",
                "Bob /cookie play", "look Alice");
        assertTrue(out.contains("[Alice] Cookie » You were assigned to Team Red!"), out);
        assertTrue(out.contains("[Alice] Cookie » You are already playing!"), out);
        assertTrue(out.contains("[Alice] Bob joined the game! (2/16)"), out);
        assertTrue(out.contains("[Alice] Enough players! Countdown starting..."), out);
        assertTrue(out.contains("LEATHER_HELMET x1 'Red Helmet'") && out.contains("Starter Sword"), out);
        assertTrue(out.contains("[look] sidebar: 🍪 COOKIE GAME 🍪"), out);
        // Bob leaving drops the count below what the countdown needs, and the 700-tick wait
        // confirms that no round began after the stop.
        out = run("Bob /cookie leave", "wait 700");
        assertTrue(out.contains("[Alice] Not enough players! Countdown stopped."), out);
        assertFalse(plugin.getGameManager().isGameRunning());
    }

    @Test
    void playDuringARoundIsRefusedOnly() {
        // Carl is first moved to a fixed spot, so the later look proves that the refused play did
        // not teleport him.
        run("join Bob", "join Carl", "Bob /cookie play", "/ca start cookie_world", "tp Carl 5 70 5 world");
        String out = run("Carl /cookie play", "look Carl");
        assertTrue(out.contains("[Carl] Cookie » The game is already running!"), out);
        assertFalse(out.contains("Welcome"), out);
        assertTrue(out.contains("[look] Carl in world at 5 70 5"), out);
    }

    @Test
    void leaveSavesDataAndSendsToFirstWorld() {
        String out = run("join Alice", "Alice /cookie leave", "Alice /cookie play", "Alice /cookie leave");
        assertTrue(out.contains("[Alice] Cookie » You are not playing in Cookie mode!"), out);
        assertTrue(out.contains("[Alice] Cookie » Du hast den Cookie Modus verlassen."), out);
        assertEquals("world", player("Alice").getWorld().getName());
        File file = new File(plugin.getDataFolder(), "playerdata/" + player("Alice").getUniqueId() + ".yml");
        assertTrue(file.exists());
    }

    @Test
    void statsOfSelfAndOnlinePlayerAndUnknownName() {
        String out = run("join Alice", "join Bob", "/ca addcookies Bob 42", "Alice /cookie stats",
                "Alice /cookie info Bob", "Alice /cookie stats Nobody");
        assertTrue(out.contains("[Alice] Spieler: Alice"), out);
        assertTrue(out.contains("[Alice] Spieler: Bob\n[Alice] Cookies: 42"), out);
        assertTrue(out.contains("[Alice] Cookie » Player not found!"), out);
    }

    @Test
    void topListsTenBestByCookiesCollected() {
        // Eleven players get 1 to 11 cookies. P1 is then set to 999, but the list ranks by cookies
        // collected, so P11 comes first, P2 is tenth and P1 drops out as eleventh.
        for (int i = 1; i <= 11; i++) {
            run("join P" + i, "/ca addcookies P" + i + " " + i);
        }
        String out = run("/ca setcookies P1 999", "P1 /cookie top");
        assertTrue(out.contains("[P1] #1 P11 - 11 Cookies"), out);
        assertTrue(out.contains("[P1] #10 P2 - 2 Cookies"), out);
        assertFalse(out.contains("P1 -") || out.contains("No data"), out);
    }

    @Test
    void spawnOnlyForPlayersInTheGame() {
        String out = run("join Alice", "Alice /cookie spawn", "Alice /cookie play",
                "tp Alice 100 70 100 world", "Alice /cookie spawn");
        assertTrue(out.contains("[Alice] Cookie » You must join the game first!"), out);
        assertTrue(out.contains("[Alice] Cookie » You have been teleported!"), out);
        assertEquals("cookie_world", player("Alice").getWorld().getName());
    }

    @Test
    void tabCompletesSubcommandsAndPlayerNames() {
        String out = run("join Alice", "join Bob", "tab Alice /cookie S", "tab Alice /cookie stats b",
                "tab Alice /cookie top b");
        // Each tab request prints one line: a capital S still completes to stats and spawn, "stats
        // b" offers Bob, and top takes no name, so its line is empty.
        assertTrue(out.endsWith("[tab] stats, spawn\n[tab] Bob\n[tab] \n"), out);
    }
}

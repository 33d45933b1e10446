/*
 * Runs each /ca admin subcommand as console lines and checks the printed chat, titles, block
 * counts, entity lists and files. Arena tests build the two-team world cookie_a, queue Bob with
 * /cookie play, then start, stop or delete it. The last tests feed wrong arguments, senders and
 * player names and count each refusal.
 */
package de.dratemex.commands;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CookieAdminCommandTest extends PluginTest {

    /**
     * Names the missing fragment and prints the whole output, so a failure shows what the server
     * did print.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        Path config = new File(plugin.getDataFolder(), "config.yml").toPath();
        // Console messages come from config.yml, so after changing the text on disk and reloading,
        // setlobby's refusal must print the new wording.
        Files.writeString(config, Files.readString(config).replace("Only players", "Nur Spieler"));
        has(run("/ca reload", "/ca setlobby"), "[console] Cookie » Configuration reloaded!",
                "[console] Cookie » Nur Spieler can use this command!");
    }

    @Test
    void startSendsThePlayersToTheirTeamSpawns() {
        // Bob queues before the start, and the start puts him on a team spawn at x 0.50, z -59.50
        // in cookie_a.
        run("/ca createworld 2 cookie_a", "join Bob", "Bob /cookie play");
        has(run("/ca start cookie_a", "look Bob"), "[console] Cookie » ✓ Game in world 'cookie_a' started!",
                "[Bob title] 🍪 START! 🍪", "[look] Bob in cookie_a at 0.50 64 -59.50");
    }

    @Test
    void stopEndsTheRoundAndLetsPlayersJoinAgain() {
        run("/ca createworld 2 cookie_a", "join Bob", "Bob /cookie play", "/ca start cookie_a");
        // After the stop, the world is restored and Bob is back in the main world at 0 64 0, free
        // to queue again.
        String out = run("/ca stop cookie_a", "look Bob", "Bob /cookie play");
        has(out, "[console] Cookie » ✓ Game in world 'cookie_a' stopped!", "[INFO] [DrateMex] World restored: cookie_a",
                "[look] Bob in world at 0 64 0", "[Bob] Bob joined the game!");
    }

    @Test
    void refusedStartLeavesTheOtherArenaAlone() {
        run("/ca createworld 2 cookie_a", "/ca createworld 2 cookie_b", "join Bob", "Bob /cookie play",
                "/ca start cookie_b");
        // The start is refused while cookie_b runs. Stopping cookie_b must then restore only that
        // world, and cookie_a keeps its 64 blue glass blocks.
        String out = run("/ca start cookie_a", "/ca stop cookie_b",
                "count BLUE_STAINED_GLASS -3 64 52 3 74 58 cookie_a");
        has(out, "[console] Cookie » The game is already running!", "[INFO] [DrateMex] World restored: cookie_b",
                "[count] BLUE_STAINED_GLASS: 64");
        assertFalse(out.contains("World restored: cookie_a"), out);
    }

    @Test
    void startDuringTheCountdownEndsIt() {
        run("join Alice", "join Bob", "Alice /cookie play", "Bob /cookie play", "wait 100");
        String out = run("/ca start cookie_world", "wait 601");
        // Splitting on a phrase gives two parts when it occurs once. So there is exactly one start
        // and one backup, and the next 601 ticks bring no countdown message.
        assertEquals(2, out.split("Cookie Game started").length, out);
        assertEquals(2, out.split("World backup created").length, out);
        assertFalse(out.contains("Game starts in"), out);
    }

    @Test
    void createWorldBuildsArenaBasesShopsAndPaths() {
        String out = run("/ca createworld 2 cookie_a",
                "count SEA_LANTERN -14 62 -14 14 62 14 cookie_a", "block 0 61 0 cookie_a",
                "block 0 75 -55 cookie_a", "count BLUE_STAINED_GLASS -3 64 52 3 74 58 cookie_a",
                "block 0 63 -70 cookie_a", "block 0 63 40 cookie_a", "block 2 63 -41 cookie_a",
                "entities cookie_a");
        has(out, "[console] Cookie » ✓ Cookie World created!", "Cookie-Spawner platziert: 5",
                "[count] SEA_LANTERN: 4", "[block] 0 61 0 BEACON",
                "[block] 0 75 -55 GLOWSTONE", "[count] BLUE_STAINED_GLASS: 64",
                "[block] 0 63 -70 IRON_BLOCK", "[block] 0 63 40 GOLD_BLOCK", "[block] 2 63 -41 STONE_BRICK_WALL",
                "VILLAGER '🍪 Cookie Shop' at 2 64 -77", "VILLAGER '⚔ Premium Shop' at 0 64 -77",
                "VILLAGER '💰 Deposit' at -1 64 -77", "VILLAGER '⚙ Machines' at 2 64 77");
        // Nine parts means eight villagers in total.
        assertEquals(9, out.split("VILLAGER").length, out);
    }

    @Test
    void deleteWorldMovesPlayersOutAndRemovesTheFolder() {
        run("/ca createworld 2 cookie_a", "join Bob", "tp Bob 5 70 5 cookie_a");
        // Bob stands in cookie_a, so he is told and moved to the main world. Afterwards only
        // cookie_world is listed and the folder is gone.
        has(run("/ca deleteworld cookie_a", "look Bob", "/ca worlds"),
                "[Bob] Cookie » You were teleported because the world is being deleted.",
                "[console] Cookie » ✓ World 'cookie_a' was deleted!", "[look] Bob in world ",
                "[console] 1. cookie_world (0 players)", "[console] Total: 1 world(s)");
        assertFalse(new File(folder, "cookie_a").exists());
    }

    @Test
    void worldsListsOnlyCookieWorlds() {
        // cookie_world is only listed once a player has joined, and the default world called world
        // never is.
        has(run("/ca worlds"), "[console] No Cookie worlds found.");
        String out = run("join Alice", "/ca worlds");
        has(out, "[console] 1. cookie_world (1 players)", "[console] Total: 1 world(s)");
        assertFalse(out.contains(" world ("), out);
    }

    @Test
    void setLobbyIsWhereJoiningPlayersGo() {
        run("join Alice op", "join Bob", "tp Alice 3 80 4 world", "sign Alice 9 64 9 [cookie]|cookie_world",
                "tp Bob 9 65 11 world");
        // Bob uses the join sign for cookie_world and lands on the spot 3 80 4 that Alice stored
        // with setlobby.
        has(run("Alice /ca setlobby", "use Bob 9 64 9", "look Bob"),
                "[Alice] Cookie » ✓ Lobby spawn set!", "[look] Bob in world at 3 80 4");
    }

    @Test
    void spawnVillagersReplacesTheConfiguredVillagers() {
        run("join Alice", "/ca spawnvillagers", "wait 20");
        String out = run("/ca spawnvillagers", "wait 20", "entities cookie_world");
        has(out, "[console] Cookie » Villagers have been respawned!", "VILLAGER 'Item Shop' at 8 ",
                "VILLAGER 'Upgrade Shop' at -8 ");
        // Five parts means four villagers after the second run, so the first run's villagers were
        // replaced, not added to.
        assertEquals(5, out.split("VILLAGER").length, out);
    }

    @Test
    void setCookiesAddCookiesAndSetLevelChangeTheStats() {
        run("join Bob");
        // Setting 500 and adding 25 gives 525.
        has(run("/ca setcookies Bob 500", "/ca addcookies Bob 25", "/ca setlevel Bob 7", "Bob /cookie stats"),
                "[console] Cookie » Cookies of Bob set to 500!", "[console] Cookie » 25 Cookies added to player Bob!",
                "[console] Cookie » Level of Bob set to 7!", "[Bob] Cookies: 525", "[Bob] Level: 7");
    }

    @Test
    void buildModeTogglesCreativeFlight() {
        run("join Alice op");
        has(run("Alice /ca buildmode", "look Alice"), "[Alice] Cookie » Build mode enabled!",
                "CREATIVE, health 20, walk speed 0.2, may fly, flying");
        String out = run("Alice /ca buildmode", "look Alice");
        has(out, "[Alice] Cookie » Build mode disabled!", "SURVIVAL");
        assertFalse(out.contains("may fly"), out);
    }

    @Test
    void resetGivesAFreshRecord() {
        run("join Bob", "/ca setcookies Bob 500", "/ca setlevel Bob 7");
        // Reset starts the record over at 0 cookies and level 1, although 500 and 7 were set
        // before.
        has(run("/ca reset Bob", "Bob /cookie stats"), "[console] Cookie » Data has been reset!",
                "[Bob] Cookies: 0", "[Bob] Level: 1");
    }

    @Test
    void helpAndTabCompletion() {
        // An unknown subcommand such as what prints the same help as a bare /ca.
        for (String line : new String[] {"/ca", "/ca help", "/ca what"}) {
            has(run(line), "[console] /ca reload - Reload configuration", "[console] /ca tp - Teleport to cookie spawn");
        }
        run("join Alice op", "join Bob");
        // Matching ignores case, so C finds cookie_world and b finds Bob. The default world is not
        // offered for deleteworld, and setlevel offers nothing for its amount. Each \s keeps an
        // empty line's trailing space.
        assertEquals("""
                [tab] start, stop, setlobby, setspawn, saveisland, spawnvillagers, setcookies, setlevel
                [tab] cookie_world
                [tab] Bob
                [tab]\s
                [tab]\s
                """, run("tab Alice /ca s", "tab Alice /ca deleteworld C", "tab Alice /ca reset b",
                "tab Alice /ca deleteworld w", "tab Alice /ca setlevel Bob 1"));
    }

    @Test
    void worldCommandsRefuseBadInput() {
        run("join Alice op");
        String out = run("Alice /ca start", "/ca start nope", "/ca stop", "/ca stop nope", "/ca stop world",
                "/ca createworld", "/ca createworld two", "/ca createworld 1", "/ca createworld 9",
                "/ca createworld 2", "/ca deleteworld", "/ca deleteworld nope", "/ca deleteworld world",
                "/ca start cookie_world", "/ca start cookie_world");
        has(out, "[Alice] Cookie » Usage: /ca start <worldname>", "[console] Cookie » Usage: /ca stop <worldname>",
                "[console] Cookie » The world 'nope' does not exist!", "[console] Cookie » The game is not running!",
                "[console] Cookie » Usage: /ca createworld <teams> [worldname]",
                "[console] Cookie » Invalid team count! Use a number from 2-8.",
                "[console] Cookie » Team count must be between 2 and 8!",
                "[console] Cookie » The world 'cookie_world' already exists!",
                "[console] Cookie » Usage: /ca deleteworld <worldname>",
                "[console] Cookie » The world could not be unloaded!", "[console] Cookie » The game is already running!");
        // does not exist appears three times, for start, stop and deleteworld nope. between 2 and
        // 8 appears twice, for 1 and 9. createworld 2 without a name hits the existing
        // cookie_world.
        assertEquals(4, out.split("does not exist").length, out);
        assertEquals(3, out.split("between 2 and 8").length, out);
        // The refused deleteworld of world must leave the main world's folder in place.
        assertTrue(new File(folder, "world").exists());
        // The first start cookie_world succeeded, so the game is running and build mode is
        // refused.
        has(run("Alice /ca buildmode"), "[Alice] Cookie » Build mode can only be enabled when the game is not running!");
    }

    @Test
    void playerCommandsRefuseBadInput() {
        run("join Bob");
        String out = run("Bob /ca reload", "tab Bob /ca r", "/ca setlobby", "/ca buildmode",
                "/ca setcookies Bob", "/ca addcookies Bob", "/ca setlevel Bob", "/ca reset",
                "/ca setcookies Zed 5", "/ca addcookies Zed 5", "/ca setlevel Zed 5", "/ca reset Zed",
                "/ca setcookies Bob x", "/ca addcookies Bob 1.5", "/ca setlevel Bob 3000000000", "Bob /cookie stats");
        has(out, "[Bob] Cookie » You do not have permission to do that!", "[tab] \n",
                "[console] Cookie » Only players can use this command!",
                "[console] Cookie » Usage: /ca setcookies <player> <amount>",
                "[console] Cookie » Usage: /ca addcookies <player> <amount>",
                "[console] Cookie » Usage: /ca setlevel <player> <level>", "[console] Cookie » Usage: /ca reset <player>",
                "[Bob] Cookies: 0", "[Bob] Level: 1");
        // Only players appears twice, for the console's setlobby and buildmode. Player not found
        // appears four times, for Zed. Invalid number appears three times: x, 1.5 and 3000000000,
        // which is above the int maximum 2147483647. Bob's stats stay at 0 and 1.
        assertEquals(3, out.split("Only players").length, out);
        assertEquals(5, out.split("Player not found!").length, out);
        assertEquals(4, out.split("Invalid number!").length, out);
    }
}

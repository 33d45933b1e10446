/*
 * Calls manager methods directly instead of going through commands. It covers team generators and
 * their upgrades, depositing inventory cookies and buying build speed at the tower, reissuing team
 * armour with the best bought upgrade, and saving the current map as a template. Results are read
 * from the player's last chat line, the team's cookie bank and the generated files.
 */
package de.dratemex.manager;

import de.dratemex.PluginTest;
import de.dratemex.data.Team;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PublicCallsTest extends PluginTest {

    /** @return the last line the player was sent */
    private String last(String name) {
        // Needs at least one received line; an empty list makes get(-1) throw.
        List<String> received = player(name).getReceived();
        return received.get(received.size() - 1);
    }

    @Test
    void aTeamGeneratorProducesEvery2sInARoundAndUpgradesForItsPrice() {
        run("/ca createworld 2", "join Alice", "Alice /cookie play");
        Team red = plugin.getTeamManager().getTeam("red");
        GeneratorManager generators = plugin.getGeneratorManager();
        generators.createGenerator(red, new Location(server.getWorld("cookie_world"), 0, 64, -65));
        String out = run("block 0 64 -65 cookie_world", "entities cookie_world");
        assertTrue(out.contains("BEACON") && out.contains("'Cookie Generator'") && out.contains("'Produktion: 2/2s'"), out);
        // With an empty team bank the upgrade fails and names its 100-cookie price.
        assertFalse(generators.upgradeGenerator(player("Alice")));
        assertEquals("Cookie » Not enough team cookies! (Required: 100)", last("Alice"));
        // Bob's join starts the countdown, and after 599 ticks the round has not begun yet; Bob's
        // upgrade fails because his team has no generator.
        run("join Bob", "Bob /cookie play", "wait 599");
        assertFalse(generators.upgradeGenerator(player("Bob")));
        assertEquals("Cookie » Kein Generator gefunden!", last("Bob"));
        // Nothing is produced before the round, so the bank is still 0; the next 82 ticks start
        // the round and allow one 2-cookie run.
        assertEquals(0, red.getTeamCookies());
        run("wait 82");
        assertEquals(2, red.getTeamCookies());
        // 2 plus 98 is exactly the 100 price, so the bank drops to 0, and the next 40 ticks then
        // add 4 at level 2.
        red.addCookies(98);
        assertTrue(generators.upgradeGenerator(player("Alice")));
        assertEquals("Cookie » Generator auf Level 2 upgegradet!", last("Alice"));
        assertTrue(run("entities cookie_world").contains("'Level: 2'"));
        run("wait 40");
        assertEquals(4, red.getTeamCookies());
    }

    @Test
    void depositingAPlayersCookiesAndBuyingBuildSpeedAtTheTower() {
        run("/ca createworld 2", "join Alice", "join Bob", "join Carol", "Alice /cookie play", "Bob /cookie play");
        CookieTowerManager towers = plugin.getCookieTowerManager();
        Player alice = player("Alice");
        // Carol has joined the server but not the game, so she has no team.
        towers.depositCookiesFromInventory(player("Carol"));
        assertEquals("Cookie » You are not in a team!", last("Carol"));
        towers.depositCookiesFromInventory(alice);
        assertEquals("Cookie » Collect cookies in the center and bring them here!", last("Alice"));
        run("give Alice COOKIE 30");
        // All 30 cookies move from Alice's inventory into the red tower total.
        towers.depositCookiesFromInventory(alice);
        assertTrue(alice.getReceived().contains("Cookie » 30 Cookies deposited!"));
        assertEquals(30, towers.getCookiesDeposited("red"));
        assertEquals(0, plugin.getGameShopManager().countCookies(alice));
        towers.upgradeBuildSpeed(alice);
        assertEquals("Cookie » Not enough team cookies! Cost: 100", last("Alice"));
        Team red = plugin.getTeamManager().getTeam("red");
        // 150 buys the 100-cookie first level and leaves 50. The 1400 added next pays for levels 2
        // to 5, and the fifth call hits the maximum with the bank back at 50, so those four levels
        // cost 1400 in total.
        red.addCookies(150);
        towers.upgradeBuildSpeed(alice);
        assertEquals("Cookie » Build speed improved! (Level 1)", last("Alice"));
        assertEquals(50, red.getTeamCookies());
        assertEquals(1, towers.getBuildSpeedLevel("red"));
        red.addCookies(1400);
        for (int i = 0; i < 5; i++) {
            towers.upgradeBuildSpeed(alice);
        }
        assertEquals("Cookie » Maximum upgrade level reached!", last("Alice"));
        assertEquals(5, towers.getBuildSpeedLevel("red"));
        assertEquals(50, red.getTeamCookies());
    }

    @Test
    void teamArmourIsGivenAgainWithTheBestUpgrade() {
        run("/ca createworld 2", "join Alice", "Alice /cookie play");
        Player alice = player("Alice");
        // The armour is cleared first so the checks show that regiveTeamArmor sets it again:
        // leather at first, and diamond after the iron and diamond upgrades.
        alice.getInventory().setArmorContents(null);
        plugin.getGameManager().regiveTeamArmor(alice);
        assertTrue(run("look Alice").contains("armor 3: LEATHER_HELMET x1 'Red Helmet'"));
        plugin.getGameShopManager().addUpgrade(alice, "iron_armor");
        plugin.getGameShopManager().addUpgrade(alice, "diamond_armor");
        plugin.getGameManager().regiveTeamArmor(alice);
        assertTrue(run("look Alice").contains("armor 3: DIAMOND_HELMET x1 'Red Helmet'"));
    }

    @Test
    void theMapIsSavedAsTemplate() throws Exception {
        // The config is replaced with only an island size of 10 and reloaded before the island is
        // built.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "island:\n  size: 10\n");
        run("/ca reload", "/ca createisland", "wait 25");
        plugin.getGameManager().saveMap();
        String saved = Files.readString(new File(plugin.getDataFolder(), "templates/current_map.yml").toPath());
        assertTrue(saved.contains("name: current_map") && saved.contains("BROWN_GLAZED_TERRACOTTA"), saved);
    }
}

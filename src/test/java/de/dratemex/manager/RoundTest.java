/*
 * Drives whole rounds of the cookie game through scripted console, player and tick commands, then
 * checks chat, titles, blocks, entities and plugin state. Most tests begin with startRound, which
 * sets up the two-team world and runs the countdown. age shifts the game's stored millisecond
 * timestamps back, so time-gated steps such as spawner levels, cookie rain and block respawns
 * happen within the next few ticks. fillRedTower preloads Red's tower so that building it takes a
 * known number of ticks, and count tallies how often a text appears in the output. Time runs in
 * ticks, twenty per second, so "wait 601" is the 30 s countdown plus one tick.
 */
package de.dratemex.manager;

import de.dratemex.PluginTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoundTest extends PluginTest {

    /** Creates a two-team cookie world, lets Alice and Bob join and runs the 30 s countdown. */
    private String startRound() {
        return run("/ca createworld 2", "join Alice", "join Bob", "Alice /cookie play", "Bob /cookie play", "wait 601");
    }

    private World world() {
        return server.getWorld("cookie_world");
    }

    /**
     * Counts non-overlapping occurrences by splitting on the literal text. The limit -1 keeps
     * trailing empty pieces, so "a,b,a" split on "a" gives three pieces and a count of 2; without
     * that limit, a match at the very end would be lost.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Moves the round's wall clocks back, as if that many seconds had passed. */
    @SuppressWarnings("unchecked")
    private void age(int seconds) throws Exception {
        GameManager game = plugin.getGameManager();
        // Reflection reaches the private start time, and lowering it makes the round look older.
        // seconds * 1000L is computed as a long, so large ages cannot overflow int.
        Field start = GameManager.class.getDeclaredField("gameStartTime");
        start.setAccessible(true);
        start.setLong(game, start.getLong(game) - seconds * 1000L);
        // The map read by reflection is the game's own instance, so replaceAll moves every pending
        // respawn time back in place; after age(10), a block due in 10 s is due now.
        Field broken = GameManager.class.getDeclaredField("respawningBlocks");
        broken.setAccessible(true);
        ((Map<Location, Long>) broken.get(game)).replaceAll((l, t) -> t - seconds * 1000L);
    }

    /** Gives Red three builders and a speed level (a block every 25 ticks) and the cookies. */
    private void fillRedTower(int cookies) {
        // The round already spawns one builder per team (the first test counts two "Builder #1"),
        // so two more give Red three. At 10 cookies per gold block, 2500 cookies cover all 250
        // tower blocks and 250 cookies cover 25.
        CookieTowerManager towers = plugin.getCookieTowerManager();
        towers.addBabyBuilder("red");
        towers.addBabyBuilder("red");
        towers.upgradeBuildSpeed("red");
        towers.depositCookies("red", cookies);
    }

    @Test
    void countdownStartsTheRoundAtTheTeamSpawnsWithKitBackupAndBuilders() {
        String out = startRound();
        assertTrue(out.contains("[Alice] Game starts in 30 seconds!"), out);
        assertTrue(out.contains("[Bob title] 1 / The game is starting..."), out);
        assertTrue(out.contains("[Alice title] 🍪 START! 🍪 / Cookies spawn in 20s!"), out);
        assertTrue(plugin.getGameManager().isGameRunning());
        // Red spawns at z -59.5 and Blue at 60.5, on opposite sides of the map centre.
        assertEquals(-59.5, player("Alice").getLocation().getZ());
        assertEquals(60.5, player("Bob").getLocation().getZ());
        out = run("look Bob");
        assertTrue(out.contains("WOODEN_SWORD x1 '⚔ Starter Sword'") && out.contains("LEATHER_HELMET x1 'Blue Helmet'"), out);
        // The world backup is written when the round starts; the reset later restores the world
        // from it.
        assertTrue(new File(plugin.getDataFolder(), "world_backup/region/blocks.txt").exists());
        assertEquals(2, count(run("entities cookie_world"), "Builder #1"));
    }

    @Test
    void cookiesDropAtTheFiveSpawnersFrom20sAndTheSpawnerLevelRises() throws Exception {
        startRound();
        // 399 ticks after the start is just under 20 s, so no cookie has dropped yet. 61 more
        // ticks (23 s in all) put one cookie at each of the five spawners.
        String out = run("wait 399", "entities cookie_world");
        assertFalse(out.contains("Cookie ✦"), out);
        out = run("wait 61", "entities cookie_world");
        assertEquals(5, count(out, "DROPPED_ITEM '✦ Cookie ✦'"), out);
        assertEquals(5, count(out, "ARMOR_STAND '⭐ Level 1 | 6:"), out);
        // Aging by 400 s passes the spawner's level-up time, so the next 20 ticks announce level
        // 2.
        age(400);
        out = run("wait 20", "entities cookie_world");
        assertTrue(out.contains("[Alice] ⬆ SPAWNER LEVEL 2! More cookies spawning now!"), out);
        assertEquals(5, count(out, "⭐⭐ Level 2 | 6:"), out);
    }

    @Test
    void aBrokenCookieBlockDropsCookiesOnlyInARoundAndComesBackAfter10s() throws Exception {
        run("/ca createworld 2", "join Alice", "tp Alice 3 64 1 cookie_world");
        world().getBlockAt(3, 64, 3).setType(Material.BROWN_GLAZED_TERRACOTTA);
        // Outside a round, the break is refused and the block stays in place.
        String out = run("break Alice 3 64 3", "block 3 64 3 cookie_world");
        assertTrue(out.contains("[Alice] Cookie » The game is not running!") && out.contains("BROWN_GLAZED_TERRACOTTA"), out);
        startRound();
        // Efficiency I (x1.25) from the Cookie Shop: 1 cookie rounds up to 2
        run("give Alice COOKIE 75", "entity Alice Cookie Shop", "click Alice 29");
        out = run("tp Alice 3 64 1", "break Alice 3 64 3", "block 3 64 3 cookie_world", "entities cookie_world");
        assertTrue(out.contains("[block] 3 64 3 AIR"), out);
        assertEquals(2, count(out, "DROPPED_ITEM 'Cookie' at 3 64 3"), out);
        // Two seconds later the block is still air. The respawn waits 10 s of wall-clock time,
        // which age(10) supplies before the next check.
        assertTrue(run("wait 40", "block 3 64 3 cookie_world").contains("AIR"));
        age(10);
        assertTrue(run("wait 20", "block 3 64 3 cookie_world").contains("BROWN_GLAZED_TERRACOTTA"));
    }

    @Test
    void pickingUpCookiesCountsForPlayersInTheGame() {
        startRound();
        // Carol joined the server but never entered the round, so her pickup at the centre spawner
        // must not count; Alice picks up there 60 ticks later.
        String out = run("wait 460", "join Carol", "tp Carol 0.5 64 0.5 cookie_world", "pickup Carol",
                "wait 60", "tp Alice 0.5 64 0.5", "pickup Alice", "wait 1");
        assertTrue(out.contains("[Alice action bar] 🍪 1 Cookies | Bring to tower!"), out);
        assertFalse(out.contains("[Carol action bar]"), out);
        assertEquals(1, plugin.getPlayerDataManager().getPlayerData(player("Alice")).getTotalCookiesCollected());
        assertEquals(0, plugin.getPlayerDataManager().getPlayerData(player("Carol")).getTotalCookiesCollected());
    }

    @Test
    void autoCollectorAndCookieRainBringCookiesToThePlayer() throws Exception {
        // Upgrade Shop: Auto Collector level 2 (radius 4), Cookie Rain level 1 (5 cookies every 60 s)
        run("/ca createworld 2", "join Alice", "/ca addcookies Alice 2500", "Alice /cookieshop", "click Alice 31",
                "click Alice 15", "click Alice 15", "click Alice 31");
        world().getBlockAt(3, 64, 3).setType(Material.BROWN_GLAZED_TERRACOTTA);
        startRound();
        // Aging by 60 s makes the first cookie rain due. Alice gets 5 rain cookies plus the
        // block's 1, which the 4-block collector radius draws in: 6 in all.
        age(60);
        // the block's cookie lies 3.5 blocks away, beyond the pickup's 3
        String out = run("tp Alice 3.5 64 0", "break Alice 3 64 3", "wait 20", "pickup Alice", "wait 1");
        assertTrue(out.contains("[Alice action bar] 🍪 6 Cookies"), out);
    }

    @Test
    void theDepositVillagerBuildsTheTowerAndFillsTheTeamBank() {
        startRound();
        // Slot 25 asks for 500 cookies and is refused with 64 held, while slot 11 sends 10 to the
        // tower. After 170 ticks the first gold block stands, and the tower's deposited count is
        // back to 0 because the 10 cookies were spent on that block.
        String out = run("give Alice COOKIE 64", "tp Alice 0 64 -76", "entity Alice Deposit", "click Alice 11",
                "click Alice 25", "click Alice 19", "wait 170", "block -2 64 -57 cookie_world");
        assertTrue(out.contains("[Alice] Cookie » Not enough cookies! (64/500)"), out);
        assertTrue(out.contains("[Alice] Cookie » 10 Cookies to the tower deposited!"), out);
        assertTrue(out.contains("[block] -2 64 -57 GOLD_BLOCK"), out);
        assertEquals(0, plugin.getCookieTowerManager().getCookiesDeposited("red"));
        out = run("click Alice 36", "click Alice 15", "click Alice 20", "click Alice 31");
        assertTrue(out.contains("[Alice] Cookie » 49 Cookies deposited to Team Bank!"), out);
        // 54 is what remains of the 64 cookies after 10 went to the tower.
        assertEquals(54, plugin.getTeamManager().getTeam("red").getTeamCookies());
        // 9 cookies are below the bank's 10-cookie minimum, so this deposit is refused.
        out = run("give Alice COOKIE 9", "wait 1", "click Alice 36", "click Alice 11", "click Alice 31");
        assertTrue(out.contains("[Alice] Cookie » Du brauchst mindestens 10 Cookies!"), out);
    }

    @Test
    void aFullTowerEndsTheRoundAndTheResetRestoresTheWorld() {
        startRound();
        fillRedTower(2500);
        // 250 blocks at one block every 25 ticks take 6250 ticks, so 6300 ticks finish the tower.
        // The tower box from -2,64,-57 to 2,73,-53 holds 5 × 10 × 5 = 250 blocks.
        String out = run("wait 6300");
        assertTrue(out.contains("[Alice title] VICTORY! / Your team won!"), out);
        assertTrue(out.contains("[Bob title] DEFEAT / Red won"), out);
        assertTrue(run("count GOLD_BLOCK -2 64 -57 2 73 -53 cookie_world").contains("GOLD_BLOCK: 250"));
        assertTrue(run("look Bob").contains("Game ended!"));
        // Builders are captured before the reset; Red's three plus Blue's one make the four later
        // checked as removed.
        List<Entity> builders = world().getEntities().stream()
                .filter(e -> String.valueOf(e.getCustomName()).contains("Builder")).toList();
        // Within 200 ticks the world has been restored from the backup: the gold is gone, the
        // glass is back and Alice is out of the game.
        out = run("wait 200", "count GOLD_BLOCK -2 64 -57 2 73 -53 cookie_world",
                "count RED_STAINED_GLASS -3 64 -58 3 74 -52 cookie_world", "look Alice");
        assertTrue(out.contains("[INFO] [DrateMex] World restored: cookie_world"), out);
        assertTrue(builders.size() == 4 && builders.stream().noneMatch(Entity::isValid), builders.toString());
        assertTrue(out.contains("GOLD_BLOCK: 0") && out.contains("RED_STAINED_GLASS: 64"), out);
        assertTrue(out.contains("[look] Alice in world "), out);
        assertFalse(plugin.getGameManager().isPlaying(player("Alice")));
        // A second round in the same world must build a tower again, so the reset has to leave the
        // managers able to run another round.
        out = run("Alice /cookie play", "Bob /cookie play", "wait 601", "give Alice COOKIE 10", "tp Alice 0 64 -76",
                "entity Alice Deposit", "click Alice 11", "click Alice 19", "wait 170", "block -2 64 -57 cookie_world");
        assertTrue(out.contains("[Alice] Cookie » 10 Cookies to the tower deposited!"), out);
        assertTrue(out.contains("[block] -2 64 -57 GOLD_BLOCK"), out);
    }

    @Test
    void leavingARunningRoundResetsTheMapOnceFewerThanTwoPlayersAreLeft() {
        run("/ca createworld 2", "join Carol", "Carol /cookie play");
        startRound();
        // Removing this block lets the later check see RED_WOOL put back by the reset.
        world().getBlockAt(0, 63, -55).setType(Material.AIR);
        // With three players, Carol leaving still leaves two, so the round keeps running.
        assertFalse(run("quit Carol").contains("Not enough players"));
        assertTrue(plugin.getGameManager().isGameRunning());
        UUID uuid = player("Bob").getUniqueId();
        // Bob leaving drops the round to one player, which ends it and resets the map.
        String out = run("quit Bob", "look Alice", "entities cookie_world", "block 0 63 -55 cookie_world");
        assertTrue(out.contains("[Alice] Not enough players! Game ending..."), out);
        assertTrue(out.contains("[look] Alice in world "), out);
        assertEquals(8, count(out, "VILLAGER '"), out);
        assertTrue(out.contains("RED_WOOL"), out);
        assertFalse(plugin.getGameManager().isPlaying(player("Alice")));
        // the quit saved Bob's data; joining again sends him to the cookie spawn
        assertTrue(new File(plugin.getDataFolder(), "playerdata/" + uuid + ".yml").exists());
        // Server.join derives the UUID from the name, so the rejoined Bob matches the saved file.
        run("join Bob");
        assertEquals("cookie_world", player("Bob").getWorld().getName());
    }

    @Test
    void theSidebarFollowsTheRound() {
        // With one queued player the sidebar shows waiting; a second player switches it to
        // "Starting soon...".
        String out = run("/ca createworld 2", "join Alice", "Alice /cookie play", "wait 5", "look Alice");
        assertTrue(out.contains("Status: Waiting...") && out.contains("Players: 1/8") && out.contains("Team: Red"), out);
        assertFalse(out.contains("Starting soon..."), out);
        assertTrue(run("join Bob", "Bob /cookie play", "wait 5", "look Bob").contains("Starting soon..."));
        run("wait 601", "give Alice COOKIE 3");
        // Adding cookies to the team directly fills the bank without a deposit, and the 20 ticks
        // that follow let the sidebar refresh.
        plugin.getTeamManager().getTeam("red").addCookies(7);
        out = run("wait 20", "look Alice");
        assertTrue(out.contains("Tower: 0%") && out.contains("Your Cookies: 0") && out.contains("Team Bank: 7"), out);
        assertFalse(out.contains("Team Ranking:"), out);
        // The ranking line appears only once Alice owns the team_tracker upgrade.
        plugin.getGameShopManager().addUpgrade(player("Alice"), "team_tracker");
        out = run("wait 20", "look Alice");
        assertTrue(out.contains("Team Ranking:") && out.contains("▪ Blue 0%"), out);
    }

    @Test
    void tntBesideATowerWithABuiltLayerLowersItAndTellsTheTeam() {
        startRound();
        fillRedTower(250);
        run("wait 660");
        // 25 built blocks out of 250 are 10 %.
        assertEquals(10, plugin.getTeamManager().getTeam("red").getCookieTowerProgress());
        // The TNT is placed at z -52, next to the tower's face at z -53, and 80 ticks let its fuse
        // run out.
        String out = run("give Bob TNT", "hold Bob 3", "tp Bob 0 64 -50 cookie_world", "place Bob 0 64 -52", "wait 80");
        assertTrue(out.contains("[Alice] Cookie » ⚠ Your tower is under attack! (0%)"), out);
        // No event listener error may be logged while the explosion is handled.
        assertFalse(out.contains("Could not pass event"), out);
        assertEquals(0, plugin.getTeamManager().getTeam("red").getCookieTowerProgress());
        assertTrue(run("count GOLD_BLOCK -2 64 -57 2 73 -53 cookie_world").contains("GOLD_BLOCK: 0"));
    }
}

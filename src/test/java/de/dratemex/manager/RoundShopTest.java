/*
 * Tests the three villager shops of a running round and the team machines by opening each shop
 * with an entity click and choosing inventory slots. The setup runs before each test, starts a
 * two-team round with Alice and Bob, and keeps Alice's player for title and cookie checks. The
 * Cookie Shop charges the cookies in the inventory, and the Premium Shop charges iron gained
 * through the iron spawner. Machines are paid from the team bank, which is filled at the deposit.
 * The last test follows a temple's output over time, the drop of its item when the inventory is
 * full, and the end of its output after a round is restarted.
 */
package de.dratemex.manager;

import de.dratemex.PluginTest;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Cookie Shop, Premium Shop and Machine Shop villagers of a running round. */
class RoundShopTest extends PluginTest {

    /**
     * Set again by the setup before each test.
     */
    private Player alice;

    /** Two players in a two-team cookie world; the 30 s countdown runs out and the round starts. */
    @BeforeEach
    void startRound() {
        run("/ca createworld 2", "join Alice", "join Bob", "Alice /cookie play", "Bob /cookie play", "wait 620");
        alice = player("Alice");
    }

    private String title() {
        // Colour codes are stripped so that titles compare as plain text.
        return ChatColor.stripColor(alice.getOpenInventory().getTitle());
    }

    private int cookies() {
        // Counts the cookie items Alice carries, which the Cookie Shop charges.
        return plugin.getGameShopManager().countCookies(alice);
    }

    @Test
    void cookieShopSellsForInventoryCookies() {
        String out = run("entity Alice Cookie Shop", "click Alice 37");
        // Slot 37 is the Stone Sword for 25, and with no cookies the message shows the price
        // against the 0 owned.
        assertTrue(out.contains("[Alice] Cookie » Not enough cookies! (0/25)"), out);

        run("give Alice COOKIE 40", "entity Alice Cookie Shop");
        assertEquals("🍪 Cookie Shop", title());
        out = run("click Alice 37");
        assertTrue(out.contains("[Alice] Cookie » ✓ Stone Sword purchased!"), out);
        assertTrue(alice.getInventory().contains(Material.STONE_SWORD, 1));
        // 40 minus 25 leaves 15, and the Speed Boost in slot 19 then uses up exactly those 15.
        assertEquals(15, cookies());

        out = run("entity Alice Cookie Shop", "click Alice 19");
        assertTrue(out.contains("Speed Boost enabled!") && alice.hasPotionEffect(PotionEffectType.SPEED), out);
        assertEquals(0, cookies());

        // After 10 cookies are given, the wool from slot 48 matches the team colour and arrives as
        // 16 blocks.
        run("give Alice COOKIE 10", "entity Alice Cookie Shop", "click Alice 48");
        Material wool = plugin.getTeamManager().getPlayerTeam(alice).getWoolMaterial();
        assertTrue(wool.name().endsWith("_WOOL") && alice.getInventory().contains(wool, 16), wool.name());
    }

    @Test
    void cookieShopRulesForUpgradesBuildersAndSpawner() {
        run("give Alice COOKIE 400");
        String out = run("entity Alice Cookie Shop", "click Alice 30");
        assertTrue(out.contains("Du brauchst zuerst Efficiency I!"), out);
        out = run("entity Alice Cookie Shop", "click Alice 29", "entity Alice Cookie Shop", "click Alice 29");
        assertTrue(out.contains("✓ Efficiency I purchased!") && out.contains("You already have this upgrade!"), out);
        assertEquals(1.25, plugin.getGameShopManager().getCookieMultiplier(alice));

        // the round starts with one baby builder per team; three is the limit
        out = run("entity Alice Cookie Shop", "click Alice 46", "entity Alice Cookie Shop", "click Alice 46",
                "entity Alice Cookie Shop", "click Alice 46");
        assertTrue(out.contains("(3/3)") && out.contains("Your team already has 3 builders!"), out);

        out = run("entity Alice Cookie Shop", "click Alice 49", "entity Alice Cookie Shop", "click Alice 49");
        assertTrue(out.contains("Iron spawner activated!") && out.contains("Your iron spawner is already active!"), out);
        // The purchases in this test leave 25 of the 400 cookies given.
        assertEquals(25, cookies());
    }

    @Test
    void premiumShopOpensWithTheIronSpawner() {
        String out = run("entity Alice Premium Shop");
        assertTrue(out.contains("You must first activate the iron spawner!") && !title().contains("Premium"), out);

        // 100 cookies buy the spawner in slot 49, and 200 ticks later Alice holds 1 iron, which
        // opens the Premium Shop.
        run("give Alice COOKIE 100", "entity Alice Cookie Shop", "click Alice 49", "wait 200", "entity Alice Premium Shop");
        assertEquals("⚔ Premium Shop", title());
        assertEquals(1, plugin.getGameShopManager().getPlayerIron(alice));
        out = run("click Alice 20");
        assertTrue(out.contains("Not enough iron! (1/25)"), out);

        // 1 plus 129 makes 130 iron. The helmet, team boost, double cookies and sabotage take 125
        // of it together, leaving the 5 checked after the sabotage.
        plugin.getGameShopManager().addIron(alice, 129);
        run("click Alice 20");
        assertEquals(Material.DIAMOND_HELMET, alice.getInventory().getHelmet().getType());
        out = run("entity Alice Premium Shop", "click Alice 28", "entity Alice Premium Shop", "click Alice 37",
                "click Alice 37");
        // Slot 37 is clicked twice without reopening: the first click grants double cookies, the
        // second is refused, and the multiplier becomes 2.0.
        assertTrue(out.contains("Alice hat Team Boost enabled!") && alice.hasPotionEffect(PotionEffectType.SPEED), out);
        assertTrue(out.contains("Double Cookies enabled!") && out.contains("You already have this upgrade!"), out);
        assertEquals(2.0, plugin.getGameShopManager().getCookieMultiplier(alice));

        run("click Alice 29");
        // The sabotage in slot 29 opens a team chooser, and slot 10 there picks Blue, so Bob, on
        // blue, is warned.
        assertEquals("Choose a team", title());
        out = run("click Alice 10");
        assertTrue(out.contains("[Bob] ⚠ Alice sabotaged the tower of Blue"), out);
        assertEquals(5, plugin.getGameShopManager().getPlayerIron(alice));

        plugin.getGameShopManager().addIron(alice, 20);
        out = run("entity Alice Premium Shop", "click Alice 38", "entity Alice Premium Shop", "click Alice 38");
        // 5 plus 20 is 25; the bow costs 20 and leaves 5, too little for a second one.
        assertTrue(out.contains("Punch Bow purchased!") && out.contains("Not enough iron! (5/20)"), out);
        ItemStack bow = new ItemStack(Material.BOW);
        bow.addEnchantment(Enchantment.ARROW_KNOCKBACK, 2);
        // isSimilar compares the type and meta but not the amount, so a match means a bow carrying
        // Punch II.
        assertTrue(Arrays.stream(alice.getInventory().getContents()).anyMatch(bow::isSimilar));
        assertEquals(5, plugin.getGameShopManager().getPlayerIron(alice));
    }

    @Test
    void machineIsBoughtBuiltProducesAndUpgrades() {
        String out = run("entity Alice Machines", "click Alice 11");
        assertTrue(out.contains("[Alice] Cookie » Not enough team cookies!"), out);

        // 64 cookies are deposited through slots 15 and 31 of the deposit menu, which fills the
        // team bank that machines are paid from.
        run("give Alice COOKIE 64", "entity Alice Deposit", "click Alice 15", "click Alice 31", "wait 1");
        // The Small Fountain from slot 11 is placed by using the held item on the block at 3 63
        // -66 and finishes building within 90 ticks.
        out = run("entity Alice Machines", "click Alice 11", "hold Alice 3", "use Alice 3 63 -66", "wait 90");
        assertTrue(out.contains("Small Fountain finished building!"), out);
        out = run("count QUARTZ_BLOCK 2 64 -67 4 64 -65 cookie_world", "block 3 67 -66 cookie_world", "wait 100",
                "entities cookie_world");
        // The base is a 3 by 3 quartz square centred on 3 64 -66 with a sea lantern above it, and
        // produced cookies drop at 3 69 -66.
        assertTrue(out.contains("[count] QUARTZ_BLOCK: 9") && out.contains("[block] 3 67 -66 SEA_LANTERN"), out);
        assertTrue(out.contains("DROPPED_ITEM 'Cookie' at 3 69 -66"), out);

        // Machine blocks cannot be broken, and only the owning team may open them; Bob is on the
        // other team.
        out = run("break Alice 3 64 -66", "use Bob 3 64 -66");
        assertTrue(out.contains("[Alice] Cookie » Machines cannot be broken!"), out);
        assertTrue(out.contains("[Bob] Cookie » This machine does not belong to your team!"), out);

        run("use Alice 3 64 -66");
        assertEquals("⚙ Machine Upgrade", title());
        out = run("click Alice 13", "use Alice 3 64 -66", "click Alice 13");
        // The level 2 upgrade succeeds once, and the second attempt shows 19 team cookies against
        // a price of 30.
        assertTrue(out.contains("Maschine auf Level 2 upgraded!") && out.contains("Not enough team cookies! (19/30)"), out);
    }

    /** @return the machine cookies lying in the world */
    private static long machineCookies(World world) {
        // Machine output is recognised by its coloured custom name.
        return world.getEntities().stream().filter(e -> "§6Cookie".equals(e.getCustomName())).count();
    }

    @Test
    void aTempleProducesEvery2Point5sAFullInventoryDropsItAndTheResetClearsIt() {
        // 1000 team cookies pay for the temple in slot 14 without a deposit.
        plugin.getTeamManager().getTeam("red").addCookies(1000);
        run("entity Alice Machines", "click Alice 14", "hold Alice 3", "use Alice 3 63 -66", "wait 500");
        World arena = alice.getWorld();
        long cookies = machineCookies(arena);
        run("wait 200");
        // four runs of 8 cookies, one each 50 ticks
        assertEquals(32, machineCookies(arena) - cookies);

        // 2304 dirt is 36 stacks of 64, enough to fill the inventory, so the bought machine drops
        // into the world as a nether star.
        run("give Alice DIRT 2304", "entity Alice Machines", "click Alice 14");
        assertTrue(arena.getEntities().stream().anyMatch(e -> e instanceof Item item
                && item.getItemStack().getType() == Material.NETHER_STAR), "no machine item dropped");

        run("/ca stop cookie_world", "Alice /cookie play", "Bob /cookie play", "wait 620");
        // After the round is stopped and a new one started, the cookie count stays the same over
        // 100 ticks, so the temple no longer produces.
        assertTrue(plugin.getGameManager().isGameRunning());
        cookies = machineCookies(arena);
        run("wait 100");
        assertEquals(cookies, machineCookies(arena));
    }
}

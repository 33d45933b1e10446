/*
 * Checks the cookie shop menus by joining as a player, running the command or using villagers,
 * clicking slots, and then reading the open view's title, the chat and the stored cookie balance.
 * title runs a script and returns Alice's open view title without colour codes; called with no
 * lines, it just reads the current view. cookies reads the balance from player data, which the
 * shop charges instead of cookie items. Slot 49 is the back button to the Cookie Shop, so most
 * steps return there before opening the next shop.
 */
package de.dratemex.manager;

import de.dratemex.PluginTest;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /cookieshop with its item, armour, potion and upgrade shops, and the configured shop villagers. */
class ShopTest extends PluginTest {

    /** Runs the lines and returns the title of Alice's open view. */
    private String title(String... lines) {
        run(lines);
        // Colour codes are stripped so that titles compare as plain text.
        return ChatColor.stripColor(player("Alice").getOpenInventory().getTitle());
    }

    private long cookies() {
        return plugin.getPlayerDataManager().getPlayerData(player("Alice")).getCookies();
    }

    @Test
    void mainShopButtonsOpenEachShop() {
        // The console cannot open the shop.
        assertTrue(run("/cookieshop").contains("[console] Only players can use this command!"));
        String reload = run("/ca reload");
        // A reload must not log any warning about the shipped config.
        assertTrue(reload.contains("Configuration reloaded!") && !reload.contains("[WARNING]"), reload);
        run("join Alice");
        assertEquals("Cookie Shop", title("Alice /cookieshop"));
        assertEquals("Item Shop", title("click Alice 20"));
        assertEquals("Cookie Shop", title("click Alice 49"));
        assertEquals("Armor Shop", title("click Alice 22"));
        assertEquals("Potion Shop", title("click Alice 49", "click Alice 24"));
        assertEquals("Upgrade Shop", title("click Alice 49", "click Alice 31"));
    }

    @Test
    void itemShopSellsForDataCookiesAndRefusesWhenShort() {
        String out = run("join Alice", "Alice /cookieshop", "click Alice 20", "click Alice 10");
        assertTrue(out.contains("[Alice] Cookie » Not enough cookies! You need 50 Cookies."), out);
        assertFalse(player("Alice").getInventory().contains(Material.WOODEN_PICKAXE, 1));

        out = run("/ca addcookies Alice 400", "click Alice 10");
        assertTrue(out.contains("[Alice] Cookie » You bought Wooden Pickaxe!"), out);
        assertTrue(player("Alice").getInventory().contains(Material.WOODEN_PICKAXE, 1));
        // 400 − 50 = 350.
        assertEquals(350, cookies());
        assertEquals("Item Shop", title());

        // potions share one material; the name tells the jump potion from the speed potion
        out = run("click Alice 49", "click Alice 24", "click Alice 13");
        // The jump potion costs 300, leaving 50.
        assertTrue(out.contains("[Alice] Cookie » You bought Jump Potion!"), out);
        assertEquals(50, cookies());

        // with a full inventory the bought item lands at the feet
        run("give Alice DIRT 2304", "/ca addcookies Alice 200", "Alice /cookieshop", "click Alice 20", "click Alice 11");
        // 2304 dirt is 36 stacks of 64, filling every inventory slot, so the stone pickaxe bought
        // with the added 200 must appear as an item entity in the world.
        assertTrue(player("Alice").getWorld().getEntities().stream().anyMatch(e -> e instanceof Item item
                && item.getItemStack().getType() == Material.STONE_PICKAXE), "no pickaxe dropped");
    }

    @Test
    void aShopItemWithAnUnknownMaterialIsSkipped() throws Exception {
        // The config is replaced with one entry whose material matches no Material and which has
        // no cost, beside a valid pickaxe entry; restart loads the new config.
        Files.writeString(new File(folder, "plugins/DrateMex/config.yml").toPath(),
                "shop:\n  items:\n    broken:\n      material: stone_swrd\n    wooden-pickaxe:\n"
                + "      material: WOODEN_PICKAXE\n      name: Wooden Pickaxe\n      cost: 50\n");
        restart();
        String out = run("join Alice", "/ca addcookies Alice 50", "Alice /cookieshop", "click Alice 20", "click Alice 10");
        // The valid item still sits at slot 10, so the broken entry is skipped without breaking
        // the shop.
        assertTrue(out.contains("[Alice] Cookie » You bought Wooden Pickaxe!"), out);
    }

    @Test
    void upgradesAreRefusedWhenShortAndStopAtTheMaximum() {
        // Slot 13 is Speed Boost, whose first level costs 250.
        String out = run("join Alice", "Alice /cookieshop", "click Alice 31", "click Alice 13");
        assertTrue(out.contains("Not enough cookies! You need 250 Cookies."), out);

        // Of the six clicks, five buy levels 1 to 5 and the sixth hits the maximum.
        out = run("/ca addcookies Alice 8000", "click Alice 13", "click Alice 13", "click Alice 13",
                "click Alice 13", "click Alice 13", "click Alice 13");
        assertTrue(out.contains("[Alice] Cookie » Speed Boost upgraded to level 5!"), out);
        assertTrue(out.contains("[Alice] Cookie » This upgrade is already at max level!"), out);
        // 250 + 500 + 1000 + 2000 + 4000
        assertEquals(250, cookies());
        // At level 5 the walk speed is expected to be 0.3.
        assertEquals(0.3f, player("Alice").getWalkSpeed(), 0.001f);
        assertEquals(5, plugin.getPlayerDataManager().getPlayerData(player("Alice")).getUpgradeLevel("speed-boost"));
    }

    @Test
    void configuredVillagersOpenTheirShops() {
        // 20 ticks let the spawned villagers appear before Alice interacts with each one.
        run("/ca createworld 2", "join Alice", "/ca spawnvillagers", "wait 20");
        assertEquals("Item Shop", title("entity Alice Item Shop"));
        assertEquals("Armor Shop", title("entity Alice Armor Shop"));
        assertEquals("Potion Shop", title("entity Alice Potion Shop"));
        assertEquals("Upgrade Shop", title("entity Alice Upgrade Shop"));
    }
}

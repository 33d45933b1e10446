/*
 * Drives the chest-style menus of the cookie game by reacting to inventory clicks. Each click is
 * first filtered by keywords in the view title and then cancelled, so the player can never move
 * items out of these menus. The click is then sent to a handler according to the title. The
 * handler works from the slot index, or from the clicked item's material, and the slots it checks
 * must match the slots the matching open method fills. The deposit screens are built here, and
 * after each successful deposit the same screen is rebuilt one tick later so the cookie counts
 * stay current.
 */
package de.dratemex.listeners;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InventoryListener implements Listener {

    /**
     * Gives access to the plugin's managers (shop, game shop, upgrade, machine, team, cookie
     * tower) and serves as the owner when tasks are scheduled.
     */
    private final DrateMex plugin;

    public InventoryListener(DrateMex plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGH priority and cancels the event for every title that matches a keyword, before
     * any routing. Items in these menus therefore stay put even when a click leads to no action.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String title = event.getView().getTitle();

        // Check cookie game menus
        if (!title.contains("Shop") && !title.contains("Upgrade") && !title.contains("Machine")
            && !title.contains("Cookie") && !title.contains("Premium") && !title.contains("Choose")
            && !title.contains("Deposit") && !title.contains("\u2699") && !title.contains("Tower") && !title.contains("Team Bank") && !title.contains("Amount")) {
            return;
        }

        // Cancelling happens before the empty-slot and glass-pane checks, so clicks on filler or
        // empty slots are also blocked.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // A click on an empty slot gives null or AIR, and nothing beyond this point handles such
        // clicks.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // Ignore glass panes
        if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
        // Every menu built in this class pads its unused slots with gray panes. These clicks are
        // dropped here so that no handler treats a filler slot as a button.
        if (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) return;

        // Back button
        if (clicked.getType() == Material.ARROW) {
            // Both amount screens have a back arrow in slot 36, and it returns to the deposit
            // chooser. Every other menu's arrow returns to the main shop. Because this check runs
            // before routing, the amount handlers never receive an ARROW click.
            if (title.contains("Tower - Amount") || title.contains("Team Bank - Amount")) {
                openMainExchangeMenu(player);
            } else {
                // Reopen main shop for all other back buttons
                plugin.getShopManager().openMainShop(player);
            }
            return;
        }

        // Route to appropriate handler
        if (title.contains("Tower - Amount")) {
            // The amount-screen titles are checked before any other title. The order matters: a
            // title containing "Cookie Shop" must also exclude the sub-shop words, and the title
            // with the escaped prefix must be matched before the plain "Cookie Shop" branch, which
            // would otherwise catch it.
            handleTowerDepositClick(player, event.getSlot(), clicked);
        } else if (title.contains("Team Bank - Amount")) {
            // For the Team Bank screen, the slot is passed on rather than the item, because the
            // amount buttons are identified by position.
            handleTeamDepositClick(player, event.getSlot(), clicked);
        } else if (title.contains("\uD83C\uDF6A Cookie Shop")) {
            // GameShopManager for menu with emoji
            plugin.getGameShopManager().handleCookieShopClick(player, event.getSlot());
        } else if (title.contains("Cookie Shop") && !title.contains("Item") && !title.contains("Armor") && !title.contains("Potion")) {
            // ShopManager for main menu
            handleMainShopClick(player, event.getSlot());
        } else if (title.contains("Item Shop")) {
            // The item, armor and potion shops identify the purchase by the clicked item's
            // material, not by its slot, through getShopItemId.
            handleItemShopClick(player, clicked);
        } else if (title.contains("Armor Shop")) {
            handleArmorShopClick(player, clicked);
        } else if (title.contains("Potion Shop")) {
            handlePotionShopClick(player, clicked);
        } else if (title.contains("Upgrade Shop")) {
            // The upgrade and machine shops are positional, so only the slot index is passed.
            handleUpgradeShopClick(player, event.getSlot());
        } else if (title.contains("Machine Shop")) {
            handleMachineShopClick(player, event.getSlot());
        } else if (title.contains("Premium Shop")) {
            plugin.getGameShopManager().handleIronShopClick(player, event.getSlot());
        } else if (title.contains("Choose a team")) {
            // Sabotage menu
            plugin.getGameShopManager().handleSabotageClick(player, clicked);
        } else if (title.contains("Cookie Deposit")) {
            // Exchange menu
            handleExchangeClick(player, event.getSlot());
        } else if (title.contains("\u2699 Machine Upgrade")) {
            // Machine upgrade menu
            plugin.getMachineManager().handleUpgradeClick(player, event.getSlot());
        }
    }

    /**
     * Slots 11 and 15 match where openMainExchangeMenu places the gold block and the chest. Clicks
     * on any other slot do nothing.
     */
    private void handleExchangeClick(Player player, int slot) {
        if (slot == 11) {
            // Build tower
            openTowerDepositMenu(player);
        } else if (slot == 15) {
            // Team Bank
            openTeamDepositMenu(player);
        }
    }

    /**
     * The clicked item is not consulted here. The action depends only on the slot.
     */
    private void handleTowerDepositClick(Player player, int slot, ItemStack clicked) {
        // Slot 36: Back button
        if (slot == 36) {
            openMainExchangeMenu(player);
            return;
        }

        // Amount selection
        int[] amounts = {10, 20, 50, 100, 200, 500};
        // This array runs parallel to amounts: slot 19 deposits 10, slot 25 deposits 500. Slot 22
        // is skipped. Both arrays must keep the same length and order as in openTowerDepositMenu.
        int[] slots = {19, 20, 21, 23, 24, 25};

        // A linear scan finds the index whose slot was clicked, and the matching amount is
        // deposited. The method returns right away, so the ALL check is never reached for those
        // slots.
        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                depositToTower(player, amounts[i]);
                return;
            }
        }

        // ALL button (slot 31)
        if (slot == 31) {
            int all = countPlayerCookies(player);
            // Integer division drops the remainder, so the tower only ever receives whole tens.
            // For example, 47 cookies gives 47/10 = 4, and 4*10 = 40 are deposited. With 9 or
            // fewer cookies the result is 0 and the player is refused.
            int depositAmount = (all / 10) * 10;  // Round down to multiple of 10
            if (depositAmount >= 10) {
                depositToTower(player, depositAmount);
            } else {
                MessageUtil.send(player, "&cDu brauchst mindestens 10 Cookies!");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1, 1);
            }
        }
    }

    private void handleTeamDepositClick(Player player, int slot, ItemStack clicked) {
        // Slot 36: Back button
        if (slot == 36) {
            openMainExchangeMenu(player);
            return;
        }

        // Amount selection
        int[] amounts = {1, 5, 10, 25, 50, 100, 250, 500};
        // This array runs parallel to the team amounts: slot 22 deposits 25, slot 26 deposits 500.
        // Unlike the tower, any positive amount is accepted.
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 26};

        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                depositToTeamTreasury(player, amounts[i]);
                return;
            }
        }

        // ALL button (slot 31)
        if (slot == 31) {
            // The ALL button deposits the exact count with no rounding. With zero cookies nothing
            // happens and no message is sent.
            int all = countPlayerCookies(player);
            if (all > 0) {
                depositToTeamTreasury(player, all);
            }
        }
    }

    private void openMainExchangeMenu(Player player) {
        // This title contains "Cookie Deposit", which onInventoryClick routes to
        // handleExchangeClick. If the title text changes, the routing breaks.
        Inventory inv = Bukkit.createInventory(null, 27, MessageUtil.colorize("&e&l\uD83D\uDCB0 Cookie Deposit"));

        // The count is taken once, when the menu opens. The lore shows that snapshot and updates
        // only when the menu is reopened.
        int playerCookies = countPlayerCookies(player);

        // Tower
        ItemStack tower = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta towerMeta = tower.getItemMeta();
        towerMeta.setDisplayName(MessageUtil.colorize("&6&lBuild Tower"));
        towerMeta.setLore(Arrays.asList(
            MessageUtil.colorize("&7Your Cookies: &e" + playerCookies),
            MessageUtil.colorize("&eClick for amount selection!")
        ));
        tower.setItemMeta(towerMeta);
        inv.setItem(11, tower);

        // Team Bank
        ItemStack team = new ItemStack(Material.CHEST);
        ItemMeta teamMeta = team.getItemMeta();
        teamMeta.setDisplayName(MessageUtil.colorize("&a&lTeam Bank"));
        teamMeta.setLore(Arrays.asList(
            MessageUtil.colorize("&7Your Cookies: &e" + playerCookies),
            MessageUtil.colorize("&eClick for amount selection!")
        ));
        team.setItemMeta(teamMeta);
        inv.setItem(15, team);

        // Fill
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        // Padding runs after the buttons are placed, because only null slots are filled. Placing
        // the buttons later would overwrite the panes instead.
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    private void openTowerDepositMenu(Player player) {
        // The "Tower - Amount" part of this title is what onInventoryClick matches to reach
        // handleTowerDepositClick and the back-arrow logic.
        Inventory inv = Bukkit.createInventory(null, 45, MessageUtil.colorize("&6&l\uD83C\uDFD7 Tower - Amount"));

        int playerCookies = countPlayerCookies(player);
        // This uses the same round-down as the ALL click, so the displayed depositable value
        // matches what slot 31 will actually deposit.
        int depositableCookies = (playerCookies / 10) * 10;  // Round down to multiple of 10

        // Cookie info
        ItemStack info = new ItemStack(Material.COOKIE);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(MessageUtil.colorize("&6&lYour Cookies: &e" + playerCookies));
        infoMeta.setLore(Arrays.asList(
            MessageUtil.colorize("&7Depositable: &e" + depositableCookies + " &7(only 10s)")
        ));
        info.setItemMeta(infoMeta);
        inv.setItem(4, info);

        // Amount buttons - ONLY MULTIPLES OF 10!
        int[] amounts = {10, 20, 50, 100, 200, 500};
        int[] slots = {19, 20, 21, 23, 24, 25};

        for (int i = 0; i < amounts.length; i++) {
            // Calculate display count based on 10s (1 item = 10 cookies)
            ItemStack item = new ItemStack(Material.GOLD_NUGGET, Math.min(amounts[i] / 10, 64));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&e" + amounts[i] + " Cookies"));

            // Whether a button is affordable is only shown here. depositToTower checks the balance
            // again on click, since the inventory may have changed.
            String loreText = playerCookies >= amounts[i] ? "&aClick to deposit!" : "&cNot enough cookies!";
            meta.setLore(Arrays.asList(
                MessageUtil.colorize(loreText)
            ));

            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        // ALL button (rounded down)
        ItemStack allItem = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta allMeta = allItem.getItemMeta();
        allMeta.setDisplayName(MessageUtil.colorize("&6&lALL (" + depositableCookies + ")"));
        allMeta.setLore(Arrays.asList(MessageUtil.colorize("&7Only full 10s will be deposited")));
        allItem.setItemMeta(allMeta);
        inv.setItem(31, allItem);

        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(MessageUtil.colorize("&c&lBack"));
        back.setItemMeta(backMeta);
        inv.setItem(36, back);

        // Fill
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        for (int i = 0; i < 45; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    private void openTeamDepositMenu(Player player) {
        // The "Team Bank - Amount" part of this title is the key onInventoryClick uses to reach
        // handleTeamDepositClick.
        Inventory inv = Bukkit.createInventory(null, 45, MessageUtil.colorize("&a&l\uD83D\uDCB0 Team Bank - Amount"));

        int playerCookies = countPlayerCookies(player);

        // Cookie info
        ItemStack info = new ItemStack(Material.COOKIE);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(MessageUtil.colorize("&6&lYour Cookies: &e" + playerCookies));
        info.setItemMeta(infoMeta);
        inv.setItem(4, info);

        // Amount buttons
        int[] amounts = {1, 5, 10, 25, 50, 100, 250, 500};
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 26};

        for (int i = 0; i < amounts.length; i++) {
            // One emerald stands for one cookie, so amounts of 100 and above all show a full stack
            // of 64 and look alike. The display name carries the real amount.
            ItemStack item = new ItemStack(Material.EMERALD, Math.min(amounts[i], 64));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&a" + amounts[i] + " Cookies"));

            String loreText = playerCookies >= amounts[i] ? "&aClick to deposit!" : "&cNot enough cookies!";
            meta.setLore(Arrays.asList(
                MessageUtil.colorize(loreText)
            ));

            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        // ALL button
        ItemStack allItem = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta allMeta = allItem.getItemMeta();
        allMeta.setDisplayName(MessageUtil.colorize("&a&lALL (" + playerCookies + ")"));
        allItem.setItemMeta(allMeta);
        inv.setItem(31, allItem);

        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(MessageUtil.colorize("&c&lBack"));
        back.setItemMeta(backMeta);
        inv.setItem(36, back);

        // Fill
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        for (int i = 0; i < 45; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    /**
     * The balance is checked before team membership. The cookies are removed only after both
     * checks pass, so a refused deposit never costs the player items.
     */
    private void depositToTower(Player player, int amount) {
        int playerCookies = countPlayerCookies(player);
        if (playerCookies < amount) {
            MessageUtil.send(player, "&cNot enough cookies! (" + playerCookies + "/" + amount + ")");
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1, 1);
            return;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        // Remove cookies
        removeCookies(player, amount);

        // Add to tower (CookieTowerManager)
        plugin.getCookieTowerManager().depositCookies(team.getId(), amount);

        MessageUtil.send(player, "&a" + amount + " Cookies to the tower deposited!");
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1.5f);

        // Menu aktualisieren
        Bukkit.getScheduler().runTaskLater(plugin, () -> openTowerDepositMenu(player), 1);
    }

    /**
     * This follows the same validate, remove, credit order as depositToTower, but the cookies are
     * credited to the Team object's own counter rather than to the tower manager.
     */
    private void depositToTeamTreasury(Player player, int amount) {
        int playerCookies = countPlayerCookies(player);
        if (playerCookies < amount) {
            MessageUtil.send(player, "&cNot enough cookies! (" + playerCookies + "/" + amount + ")");
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1, 1);
            return;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        // Remove cookies
        removeCookies(player, amount);

        // Add to team treasury (Team.addCookies)
        team.addCookies(amount);

        MessageUtil.send(player, "&a" + amount + " Cookies deposited to Team Bank!");
        // The bank total is read after addCookies, so the message includes this deposit.
        MessageUtil.send(player, "&7Team Bank: &e" + team.getTeamCookies() + " Cookies");
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1.5f);

        // Menu aktualisieren
        Bukkit.getScheduler().runTaskLater(plugin, () -> openTeamDepositMenu(player), 1);
    }

    /**
     * The method sums the stack sizes of every COOKIE stack in the player inventory contents, and
     * empty slots come back as null. Custom-named cookies count too, because only the material is
     * checked.
     */
    private int countPlayerCookies(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Stacks are drained in slot order and the loop stops once the amount is covered, so the
     * earliest slots lose cookies first. For example, removing 20 from stacks of 16 and 8 leaves 0
     * and 4. Callers check the balance with countPlayerCookies first, so remaining is expected to
     * reach zero.
     */
    private void removeCookies(Player player, int amount) {
        int remaining = amount;
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == Material.COOKIE) {
                int take = Math.min(remaining, item.getAmount());
                // Setting the amount on the stack from getItem changes the inventory directly. A
                // stack lowered to zero is emptied.
                item.setAmount(item.getAmount() - take);
                remaining -= take;
            }
        }
    }

    private void handleMachineShopClick(Player player, int slot) {
        // Slots 11 to 16 map to machine indexes 0 to 5, so slot 13 selects index 2. Any other slot
        // is ignored.
        int machineIndex = slot - 11;
        if (machineIndex >= 0 && machineIndex < 6) {
            plugin.getMachineManager().purchaseMachine(player, machineIndex);
            // The menu is closed after every purchase attempt in range, whether or not the
            // purchase succeeded.
            player.closeInventory();
        }
    }

    private void handleMainShopClick(Player player, int slot) {
        // These slots must match the layout that ShopManager.openMainShop builds. Unlisted slots
        // fall through and do nothing.
        switch (slot) {
            case 20 -> plugin.getShopManager().openItemShop(player);
            case 22 -> plugin.getShopManager().openArmorShop(player);
            case 24 -> plugin.getShopManager().openPotionShop(player);
            case 31 -> plugin.getUpgradeManager().openUpgradeShop(player);
        }
    }

    private void handleItemShopClick(Player player, ItemStack clicked) {
        String itemId = getShopItemId(clicked);
        // The shop reopens only when purchaseItem reports success, which refreshes the display. A
        // failed purchase leaves the current view as it is.
        if (itemId != null && plugin.getShopManager().purchaseItem(player, itemId)) {
            plugin.getShopManager().openItemShop(player); // Refresh
        }
    }

    private void handleArmorShopClick(Player player, ItemStack clicked) {
        String itemId = getShopItemId(clicked);
        if (itemId != null && plugin.getShopManager().purchaseItem(player, itemId)) {
            plugin.getShopManager().openArmorShop(player);
        }
    }

    private void handlePotionShopClick(Player player, ItemStack clicked) {
        String itemId = getShopItemId(clicked);
        if (itemId != null && plugin.getShopManager().purchaseItem(player, itemId)) {
            plugin.getShopManager().openPotionShop(player);
        }
    }

    private void handleUpgradeShopClick(Player player, int slot) {
        // Slots map to fixed upgrade keys, and the keys must match the ones UpgradeManager
        // accepts. Any other slot gives null and nothing is bought.
        String upgradeId = switch (slot) {
            case 11 -> "cookie-multiplier";
            case 13 -> "speed-boost";
            case 15 -> "auto-collector";
            case 31 -> "cookie-rain";
            default -> null;
        };

        if (upgradeId != null && plugin.getUpgradeManager().purchaseUpgrade(player, upgradeId)) {
            plugin.getUpgradeManager().openUpgradeShop(player);
        }
    }

    private String getShopItemId(ItemStack item) {
        // Items without meta are rejected, so only built menu items, which always get meta here,
        // can map to a shop id.
        if (item == null || !item.hasItemMeta()) return null;

        Material material = item.getType();
        return switch (material) {
            case WOODEN_PICKAXE -> "wooden-pickaxe";
            case STONE_PICKAXE -> "stone-pickaxe";
            case IRON_PICKAXE -> "iron-pickaxe";
            case GOLDEN_PICKAXE -> "gold-pickaxe";
            case DIAMOND_PICKAXE -> "diamond-pickaxe";
            case NETHERITE_PICKAXE -> "netherite-pickaxe";
            case LEATHER_HELMET -> "cookie-helmet";
            case LEATHER_CHESTPLATE -> "cookie-chestplate";
            case LEATHER_LEGGINGS -> "cookie-leggings";
            case LEATHER_BOOTS -> "cookie-boots";
            case COOKIE -> "cookie-food";
            // Potions share one material, so the display name picks the id. Speed is tested first,
            // which means a name containing both words yields "speed-potion". A name with neither
            // yields null.
            case POTION -> {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    String name = meta.getDisplayName();
                    if (name.contains("Speed")) yield "speed-potion";
                    if (name.contains("Jump")) yield "jump-potion";
                }
                yield null;
            }
            default -> null;
        };
    }
}

/*
 * Routes right-clicks on villagers tagged with cookie_villager metadata to shop menus, builds the
 * cookie deposit chest menus, and keeps cookie villagers from taking damage or targeting anything.
 * The tag's string value picks the menu; the cookie-exchange case opens a two-button chooser whose
 * slot positions handleExchangeClick maps to the tower or team amount menus. Every menu reads the
 * player's cookie total once, when it is built, so the numbers shown are a snapshot. The plugin
 * instance is the only shared state and supplies the managers each handler calls.
 */
package de.dratemex.listeners;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class VillagerListener implements Listener {

    /**
     * Source of every manager this listener calls; set once in the constructor.
     */
    private final DrateMex plugin;

    public VillagerListener(DrateMex plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this before other handlers of the same event, so the cancellation below
     * is already in place when they see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onVillagerInteract(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();

        // Only villagers matter here; the pattern binds the cast villager for the metadata checks
        // below.
        if (!(entity instanceof Villager villager)) return;

        // Prüfe ob es ein Cookie Villager ist
        if (!villager.hasMetadata("cookie_villager")) return;

        // Verhindere normale Villager-Interaktion
        event.setCancelled(true);

        Player player = event.getPlayer();
        String villagerType = villager.getMetadata("cookie_villager").get(0).asString();

        // The event is already cancelled at this point, so a tag whose value is null or empty
        // still blocks vanilla trading but opens no menu.
        if (villagerType == null || villagerType.isEmpty()) return;

        // Öffne entsprechendes Menü
        switch (villagerType) {
            // Each known type string opens one manager's menu; any other non-empty value, such as
            // a misspelled type, falls through to the main shop.
            case "item-shop" -> plugin.getShopManager().openItemShop(player);
            case "armor-shop" -> plugin.getShopManager().openArmorShop(player);
            case "potion-shop" -> plugin.getShopManager().openPotionShop(player);
            case "upgrade-shop" -> plugin.getUpgradeManager().openUpgradeShop(player);
            case "machine-shop" -> plugin.getMachineManager().openMachineShop(player);
            case "cookie-shop" -> plugin.getGameShopManager().openCookieShop(player);
            case "iron-shop" -> plugin.getGameShopManager().openIronShop(player);
            // cookie-exchange is the only type whose menu is built inside this class.
            case "cookie-exchange" -> openCookieExchange(player);
            default -> plugin.getShopManager().openMainShop(player);
        }
    }

    /**
     * Builds the 27-slot, three-row deposit chooser with Build Tower at slot 11 and Team Bank at
     * slot 15; these two slots must stay in step with handleExchangeClick, which opens the amount
     * menu for whichever one was clicked.
     */
    private void openCookieExchange(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, MessageUtil.colorize("&e&l\ud83d\udcb0 Cookie Deposit"));

        // Counted once here and written into both buttons' lore, so the value does not change
        // while the menu stays open.
        int playerCookies = countPlayerCookies(player);

        // Tower Button
        ItemStack towerItem = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta towerMeta = towerItem.getItemMeta();
        towerMeta.setDisplayName(MessageUtil.colorize("&6&lBuild Tower"));
        towerMeta.setLore(Arrays.asList(
                MessageUtil.colorize("&7Deposit cookies to"),
                MessageUtil.colorize("&7build your tower!"),
                MessageUtil.colorize(""),
                MessageUtil.colorize("&7Your Cookies: &e" + playerCookies),
                MessageUtil.colorize(""),
                MessageUtil.colorize("&eClick for amount selection!")
        ));
        towerItem.setItemMeta(towerMeta);
        inv.setItem(11, towerItem);

        // Team Bank Button
        ItemStack teamItem = new ItemStack(Material.CHEST);
        ItemMeta teamMeta = teamItem.getItemMeta();
        teamMeta.setDisplayName(MessageUtil.colorize("&a&lTeam Bank"));
        teamMeta.setLore(Arrays.asList(
                MessageUtil.colorize("&7Deposit cookies to"),
                MessageUtil.colorize("&7your team bank!"),
                MessageUtil.colorize(""),
                MessageUtil.colorize("&7Your Cookies: &e" + playerCookies),
                MessageUtil.colorize(""),
                MessageUtil.colorize("&eClick for amount selection!")
        ));
        teamItem.setItemMeta(teamMeta);
        inv.setItem(15, teamItem);

        // Filler
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        // Runs after the buttons are placed so only empty slots get a gray pane: 27 slots minus
        // the 2 buttons leaves 25 panes.
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Five-row, 45-slot menu for choosing how many cookies go to the tower: info cookie at slot 4,
     * eight amount buttons on the third row, an all button at 31 and a back arrow at 36. It only
     * shows the choices and does not move any cookies itself.
     */
    public void openTowerDepositMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 45, MessageUtil.colorize("&6&l\ud83d\udfd7 Tower - Amount"));
        int playerCookies = countPlayerCookies(player);

        // Info Item
        ItemStack info = new ItemStack(Material.COOKIE);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(MessageUtil.colorize("&6&lYour Cookies: &e" + playerCookies));
        infoMeta.setLore(Arrays.asList(MessageUtil.colorize("&7Choose how many you want to deposit")));
        info.setItemMeta(infoMeta);
        inv.setItem(4, info);

        // Amount Buttons
        int[] amounts = {1, 5, 10, 25, 50, 100, 250, 500};
        // Parallel to amounts and must have the same length; slots 19 to 26 are the last eight
        // slots of the third row.
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 26};

        for (int i = 0; i < amounts.length; i++) {
            int amount = amounts[i];
            // The stack size is only a visual hint capped at the 64-item maximum: 10 shows ten
            // nuggets, while 100, 250 and 500 all show 64.
            ItemStack item = new ItemStack(Material.GOLD_NUGGET, Math.min(amount, 64));
            // The lore compares each amount with the snapshot count: with 30 cookies, 1, 5, 10 and
            // 25 read as affordable and 50 and above as not enough.
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&e" + amount + " Cookies"));
            meta.setLore(Arrays.asList(
                    MessageUtil.colorize(playerCookies >= amount ? "&aClick to deposit!" : "&cNot enough cookies!")
            ));
            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        // All Button
        ItemStack allItem = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta allMeta = allItem.getItemMeta();
        // Shows the whole snapshot total, for example ALLE Cookies (30).
        allMeta.setDisplayName(MessageUtil.colorize("&6&lALLE Cookies (" + playerCookies + ")"));
        allMeta.setLore(Arrays.asList(MessageUtil.colorize("&eKlicke um alle einzuzahlen!")));
        allItem.setItemMeta(allMeta);
        inv.setItem(31, allItem);

        // Back
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(MessageUtil.colorize("&c&lBack"));
        back.setItemMeta(backMeta);
        inv.setItem(36, back);

        // Filler
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        // Fills every slot left empty after the 11 placed items (info, eight amounts, all, back),
        // 34 panes in all.
        for (int i = 0; i < 45; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Same layout and slot positions as the tower amount menu, with emerald items and a different
     * title, so slot-based click handling can treat both menus alike; keep the two in step when
     * changing either.
     */
    public void openTeamDepositMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 45, MessageUtil.colorize("&a&l\ud83d\udcb0 Team-Kasse - Select amount"));
        int playerCookies = countPlayerCookies(player);

        ItemStack info = new ItemStack(Material.COOKIE);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(MessageUtil.colorize("&6&lYour Cookies: &e" + playerCookies));
        infoMeta.setLore(Arrays.asList(MessageUtil.colorize("&7Choose how many you want to deposit")));
        info.setItemMeta(infoMeta);
        inv.setItem(4, info);

        int[] amounts = {1, 5, 10, 25, 50, 100, 250, 500};
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 26};

        for (int i = 0; i < amounts.length; i++) {
            int amount = amounts[i];
            // Same 64 cap as the tower menu: 25 shows 25 emeralds, 500 shows 64.
            ItemStack item = new ItemStack(Material.EMERALD, Math.min(amount, 64));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&a" + amount + " Cookies"));
            meta.setLore(Arrays.asList(
                    MessageUtil.colorize(playerCookies >= amount ? "&aClick to deposit!" : "&cNot enough cookies!")
            ));
            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        ItemStack allItem = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta allMeta = allItem.getItemMeta();
        allMeta.setDisplayName(MessageUtil.colorize("&a&lALLE Cookies (" + playerCookies + ")"));
        allMeta.setLore(Arrays.asList(MessageUtil.colorize("&eKlicke um alle einzuzahlen!")));
        allItem.setItemMeta(allMeta);
        inv.setItem(31, allItem);

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(MessageUtil.colorize("&c&lBack"));
        back.setItemMeta(backMeta);
        inv.setItem(36, back);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 45; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Maps a click in the exchange chooser to its amount menu; any other slot, including the
     * filler panes, does nothing. The slot must be an index from that 27-slot menu, since the
     * numbers only match its layout.
     */
    public void handleExchangeClick(Player player, int slot) {
        if (slot == 11) {
            openTowerDepositMenu(player);
        } else if (slot == 15) {
            openTeamDepositMenu(player);
        }
    }

    /**
     * Sums the stack sizes of every cookie stack in the player's inventory contents; empty slots
     * come back as null and are skipped, so a player without cookies gets 0.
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
     * Moves every cookie the player carries into their team's bank at once: it stops with a
     * message if there is no team or nothing to deposit, otherwise counts first, then zeroes each
     * cookie stack and credits the counted total, so the amount credited equals the amount
     * cleared.
     */
    private void depositToTeamTreasury(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        int cookieCount = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                cookieCount += item.getAmount();
            }
        }

        if (cookieCount == 0) {
            MessageUtil.send(player, "&cDu hast keine Cookies!");
            return;
        }

        // Entferne alle Cookies
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                item.setAmount(0);
            }
        }

        // Addiere Team-Kasse
        team.addCookies(cookieCount);

        MessageUtil.send(player, "&a" + cookieCount + " Cookies in die Team-Kasse deposited!");
        MessageUtil.send(player, "&7Team-Kasse: &e" + team.getTeamCookies() + " Cookies");
        // Pitch 1.5 raises the pickup sound; the 20 happy-villager particles below spawn one block
        // above the player's feet, spread half a block on each axis.
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.5f);

        player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                player.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5);
    }

    /**
     * Any damage to a cookie villager is cancelled; identification goes through the villager
     * manager rather than the metadata tag checked on interact.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVillagerDamage(EntityDamageEvent event) {
        if (plugin.getVillagerManager().isCookieVillager(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Same cancellation for damage caused by another entity, such as a player's hit or a
     * projectile.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVillagerDamageByEntity(EntityDamageByEntityEvent event) {
        if (plugin.getVillagerManager().isCookieVillager(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * getEntity is the entity doing the targeting, so this stops a cookie villager from picking a
     * target; it does not stop other mobs from targeting it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityTarget(EntityTargetEvent event) {
        if (plugin.getVillagerManager().isCookieVillager(event.getEntity())) {
            event.setCancelled(true);
        }
    }
}

package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages in-game shops - Cookie Shop and Iron Shop.
 * Players pay with cookies from their inventory and can buy upgrades.
 */
public class GameShopManager {

    private final DrateMex plugin;
    /**
     * Upgrade ids bought by each player, such as "efficiency_1" or "double_cookies".
     */
    private final Map<UUID, Set<String>> playerUpgrades;
    /**
     * true once the player has bought the spawner; a missing entry counts as inactive.
     */
    private final Map<UUID, Boolean> ironSpawnerActive;
    /**
     * Iron balance per player; a missing entry counts as 0.
     */
    private final Map<UUID, Integer> playerIron;

    // Shop types
    public static final String SHOP_COOKIE = "cookie_shop";
    public static final String SHOP_IRON = "iron_shop";

    public GameShopManager(DrateMex plugin) {
        this.plugin = plugin;
        this.playerUpgrades = new HashMap<>();
        this.ironSpawnerActive = new HashMap<>();
        this.playerIron = new HashMap<>();
    }

    /**
     * Opens the Cookie Shop for a player.
     */
    public void openCookieShop(Player player) {
        // 54 slots is six rows of nine, so slot 49 is the middle of the bottom row.
        Inventory inv = Bukkit.createInventory(null, 54, MessageUtil.colorize("&6&l🍪 Cookie Shop"));

        int cookies = countCookies(player);

        // Info item
        inv.setItem(4, createInfoItem(player, cookies));

        // IRON SPAWNER - MOST IMPORTANT ITEM (middle bottom row)
        inv.setItem(49, createShopItem(Material.IRON_BLOCK, "&8&lActivate Iron Spawner",
                Arrays.asList(
                        "&7Activates your personal",
                        "&7iron spawner at base!",
                        "&7With iron you can buy premium",
                        "&7upgrades!",
                        "",
                        "&eCookies: &6100",
                        "",
                        isIronSpawnerActive(player) ? "&a✓ Already activated" : "&eClick to activate!"
                ), 100, "iron_spawner"));

        // === TEMPORARY BOOSTS (Row 1) ===
        inv.setItem(19, createShopItem(Material.FEATHER, "&b&lSpeed Boost",
                Arrays.asList(
                        "&7Get 30 seconds Speed II",
                        "",
                        "&eCookies: &615",
                        "",
                        hasUpgrade(player, "speed_boost") ? "&a✓ Already active" : "&eClick to buy!"
                ), 15, "speed_boost"));

        inv.setItem(20, createShopItem(Material.GOLDEN_APPLE, "&c&lRegeneration",
                Arrays.asList(
                        "&7Get 20 seconds Regeneration",
                        "",
                        "&eCookies: &620",
                        "",
                        "&eClick to buy!"
                ), 20, "regen"));

        inv.setItem(21, createShopItem(Material.SHIELD, "&e&lResistance",
                Arrays.asList(
                        "&7Get 30 seconds Resistance I",
                        "",
                        "&eCookies: &625",
                        "",
                        "&eClick to buy!"
                ), 25, "resistance"));

        // === PERMANENT UPGRADES (Row 2) ===
        inv.setItem(28, createShopItem(Material.COMPASS, "&d&lTeam Tracker",
                Arrays.asList(
                        "&7Shows you the progress",
                        "&7of all teams in the scoreboard!",
                        "",
                        "&eCookies: &650",
                        "",
                        hasUpgrade(player, "team_tracker") ? "&a✓ Already purchased" : "&eClick to buy!"
                ), 50, "team_tracker"));

        inv.setItem(29, createShopItem(Material.DIAMOND_PICKAXE, "&a&lEfficiency I",
                Arrays.asList(
                        "&7+25% more cookies when mining",
                        "",
                        "&eCookies: &675",
                        "",
                        hasUpgrade(player, "efficiency_1") ? "&a✓ Already purchased" : "&eClick to buy!"
                ), 75, "efficiency_1"));

        // The lore checks the same prerequisite that handleCookieShopClick enforces for slot 30.
        inv.setItem(30, createShopItem(Material.DIAMOND_PICKAXE, "&a&lEfficiency II",
                Arrays.asList(
                        "&7+50% more cookies when mining",
                        "&8(Requires Efficiency I)",
                        "",
                        "&eCookies: &6150",
                        "",
                        hasUpgrade(player, "efficiency_2") ? "&a✓ Already purchased" :
                                !hasUpgrade(player, "efficiency_1") ? "&c✗ Requires Efficiency I" : "&eClick to buy!"
                ), 150, "efficiency_2"));

        // === WEAPONS & ITEMS (Row 3) - COOKIE SHOP ===
        inv.setItem(37, createShopItem(Material.STONE_SWORD, "&7&lStone Sword",
                Arrays.asList(
                        "&7Upgrade your sword!",
                        "",
                        "&eCookies: &625",
                        "",
                        "&eClick to buy!"
                ), 25, "stone_sword"));

        inv.setItem(38, createShopItem(Material.IRON_SWORD, "&f&lIron Sword",
                Arrays.asList(
                        "&7Upgrade your sword!",
                        "",
                        "&eCookies: &660",
                        "",
                        "&eClick to buy!"
                ), 60, "iron_sword"));

        inv.setItem(39, createShopItem(Material.DIAMOND_SWORD, "&b&lDiamond Sword",
                Arrays.asList(
                        "&7Best sword!",
                        "",
                        "&eCookies: &6120",
                        "",
                        "&eClick to buy!"
                ), 120, "diamond_sword"));

        inv.setItem(41, createShopItem(Material.ENDER_PEARL, "&5&lEnder Pearl",
                Arrays.asList(
                        "&7Teleport yourself!",
                        "",
                        "&eCookies: &630",
                        "",
                        "&eClick to buy!"
                ), 30, "ender_pearl"));

        inv.setItem(42, createShopItem(Material.SNOWBALL, "&f&lBlindness Ball",
                Arrays.asList(
                        "&7Throws blindness at hit players",
                        "",
                        "&eCookies: &640",
                        "",
                        "&eClick to buy!"
                ), 40, "blindness_ball"));

        inv.setItem(43, createShopItem(Material.TNT, "&c&lTNT-Block",
                Arrays.asList(
                        "&7Place TNT at the enemy!",
                        "&7Explodes after 4 seconds!",
                        "",
                        "&eCookies: &650",
                        "",
                        "&eClick to buy!"
                ), 50, "tnt"));

        inv.setItem(44, createShopItem(Material.FIRE_CHARGE, "&6&lFireball",
                Arrays.asList(
                        "&7Throws a fireball!",
                        "&7Causes damage and fire!",
                        "",
                        "&eCookies: &635",
                        "",
                        "&eClick to buy!"
                ), 35, "fireball"));

        // === BUILDER ITEMS (Row 4) ===
        inv.setItem(45, createShopItem(Material.SHEARS, "&7&lShears",
                Arrays.asList(
                        "&7For quick wool breaking!",
                        "",
                        "&eCookies: &615",
                        "",
                        "&eClick to buy!"
                ), 15, "shears"));

        inv.setItem(46, createShopItem(Material.VILLAGER_SPAWN_EGG, "&e&lBaby Builder",
                Arrays.asList(
                        "&7Hires a baby villager,",
                        "&7who builds the tower for you!",
                        "&7(Max. 3 per team)",
                        "",
                        "&eCookies: &6100",
                        "",
                        "&eClick to buy!"
                ), 100, "baby_builder"));

        // Build speed upgrade (team-permanent)
        Team playerTeam = plugin.getTeamManager().getPlayerTeam(player);
        // Without a team the button shows level 0 and a cost of 50; buyBuildSpeedUpgrade refuses
        // the purchase anyway.
        int speedLevel = playerTeam != null ? plugin.getCookieTowerManager().getBuildSpeedLevel(playerTeam.getId()) : 0;
        int speedCost = playerTeam != null ? plugin.getCookieTowerManager().getBuildSpeedUpgradeCost(playerTeam.getId()) : 50;

        inv.setItem(47, createShopItem(Material.CLOCK, "&a&lBuild Speed",
                Arrays.asList(
                        "&7Increases build speed!",
                        "&7Level: &e" + speedLevel + "/5",
                        "",
                        "&eCookies: &6" + speedCost,
                        "",
                        speedLevel >= 5 ? "&a✓ Max level reached!" : "&eClick to upgrade!"
                ), speedCost, "build_speed"));

        // Team wool (wool in team color)
        Material woolMaterial = playerTeam != null ? playerTeam.getWoolMaterial() : Material.WHITE_WOOL;
        // Price and amount match buyTeamWool: 16 wool for 10 cookies.
        inv.setItem(48, createShopItem(woolMaterial, "&f&lWool (16x)",
                Arrays.asList(
                        "&7Wool in your team color!",
                        "&7For building and bridging!",
                        "",
                        "&eCookies: &610",
                        "",
                        "&eClick to buy!"
                ), 10, "wool"));

        // Fill empty slots
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        // A single space gives the pane a blank-looking name instead of the material name.
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        // Only empty slots get a pane, so the shop items set above are kept. This must run after
        // the last setItem.
        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Opens the Iron Shop for a player.
     */
    public void openIronShop(Player player) {
        // The iron shop is locked until the spawner is bought in the cookie shop at slot 49.
        if (!isIronSpawnerActive(player)) {
            MessageUtil.send(player, "&cYou must first activate the iron spawner!");
            return;
        }

        // Same 54-slot grid as the cookie shop, with rows starting at slots 19, 28 and 37.
        Inventory inv = Bukkit.createInventory(null, 54, MessageUtil.colorize("&8&l⚔ Premium Shop"));

        int iron = getPlayerIron(player);

        // Info item
        inv.setItem(4, createIronInfoItem(player, iron));

        // === MILITARY (Row 1) ===
        inv.setItem(19, createIronShopItem(Material.DIAMOND_SWORD, "&b&lDiamond Sword",
                Arrays.asList(
                        "&7A strong sword!",
                        "",
                        "&8Iron: &f10"
                ), 10, "diamond_sword"));

        inv.setItem(20, createIronShopItem(Material.DIAMOND_CHESTPLATE, "&b&lDiamond Armor",
                Arrays.asList(
                        "&7Full diamond armor!",
                        "",
                        "&8Iron: &f25"
                ), 25, "diamond_armor"));

        inv.setItem(21, createIronShopItem(Material.BOW, "&6&lPower Bow",
                Arrays.asList(
                        "&7Bow with Power II!",
                        "",
                        "&8Iron: &f15"
                ), 15, "power_bow"));

        inv.setItem(22, createIronShopItem(Material.ARROW, "&f&lArrows x16",
                Arrays.asList(
                        "&716 Arrows",
                        "",
                        "&8Iron: &f5"
                ), 5, "arrows"));

        // === SUPPORT (Row 2) ===
        inv.setItem(28, createIronShopItem(Material.BEACON, "&e&lTeam Boost",
                Arrays.asList(
                        "&7Your whole team gets",
                        "&7Speed II for 60 seconds!",
                        "",
                        "&8Iron: &f20",
                        "",
                        "&eClick to buy!"
                ), 20, "team_boost"));

        inv.setItem(29, createIronShopItem(Material.TNT, "&c&lTower Sabotage",
                Arrays.asList(
                        "&7Removes 5% from the tower",
                        "&7of an enemy team!",
                        "",
                        "&8Iron: &f30",
                        "",
                        "&eClick to buy!"
                ), 30, "tower_sabotage"));

        inv.setItem(30, createIronShopItem(Material.GOLDEN_APPLE, "&6&lGolden Apple",
                Arrays.asList(
                        "&7Enchanted Golden Apple!",
                        "",
                        "&8Iron: &f15"
                ), 15, "golden_apple"));

        // === UTILITY (Row 3) ===
        inv.setItem(37, createIronShopItem(Material.NETHER_STAR, "&d&lDouble Cookies",
                Arrays.asList(
                        "&7Double all cookie income!",
                        "&8(Permanent for this round)",
                        "",
                        "&8Iron: &f50",
                        hasUpgrade(player, "double_cookies") ? "&a✓ Already purchased" : "&eClick to buy!"
                ), 50, "double_cookies"));

        inv.setItem(38, createIronShopItem(Material.BOW, "&a&lPunch Bow",
                Arrays.asList(
                        "&7Bow with Punch II!",
                        "&7Knockback for enemies!",
                        "",
                        "&8Iron: &f20"
                ), 20, "punch_bow"));

        inv.setItem(39, createIronShopItem(Material.ARROW, "&f&lArrows x32",
                Arrays.asList(
                        "&732 Arrows",
                        "",
                        "&8Iron: &f8"
                ), 8, "arrows_32"));

        // Fill empty slots
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Handles a click in the Cookie Shop.
     */
    public void handleCookieShopClick(Player player, int slot) {
        // Cookies are counted once per click and passed down, so every buy method compares the
        // cost against this snapshot.
        int cookies = countCookies(player);

        // Slot numbers must match the layout built in openCookieShop. Slots without a case, such
        // as the info item and the filler panes, do nothing.
        switch (slot) {
            // Temporary boosts
            case 19 -> buyTemporaryEffect(player, cookies, 15, "speed_boost",
                    PotionEffectType.SPEED, 600, 1, "Speed Boost");
            case 20 -> buyTemporaryEffect(player, cookies, 20, "regen",
                    PotionEffectType.REGENERATION, 400, 0, "Regeneration");
            case 21 -> buyTemporaryEffect(player, cookies, 25, "resistance",
                    PotionEffectType.DAMAGE_RESISTANCE, 600, 0, "Resistance");

            // Permanent upgrades
            case 28 -> buyPermanentUpgrade(player, cookies, 50, "team_tracker", "Team Tracker");
            case 29 -> buyPermanentUpgrade(player, cookies, 75, "efficiency_1", "Efficiency I");
            // Efficiency II needs Efficiency I. This check runs before buyPermanentUpgrade, so
            // nothing is charged when it fails.
            case 30 -> {
                if (!hasUpgrade(player, "efficiency_1")) {
                    MessageUtil.send(player, "&cDu brauchst zuerst Efficiency I!");
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                    return;
                }
                buyPermanentUpgrade(player, cookies, 150, "efficiency_2", "Efficiency II");
            }

            // Weapons & items
            case 37 -> buyItem(player, cookies, 25, new ItemStack(Material.STONE_SWORD), "Stone Sword");
            case 38 -> buyItem(player, cookies, 60, new ItemStack(Material.IRON_SWORD), "Iron Sword");
            case 39 -> buyItem(player, cookies, 120, new ItemStack(Material.DIAMOND_SWORD), "Diamond Sword");
            case 41 -> buyItem(player, cookies, 30, new ItemStack(Material.ENDER_PEARL), "Ender Pearl");
            case 42 -> buyBlindnessBall(player, cookies);
            case 43 -> buyTNT(player, cookies);
            case 44 -> buyFireball(player, cookies);

            // Utilities
            case 45 -> buyItem(player, cookies, 15, new ItemStack(Material.SHEARS), "Shears");
            case 46 -> buyBabyBuilder(player, cookies);
            case 47 -> buyBuildSpeedUpgrade(player, cookies);
            case 48 -> buyTeamWool(player, cookies);

            // Iron spawner - IMPORTANT!
            case 49 -> buyIronSpawner(player, cookies);
        }
    }

    /**
     * Buy build speed upgrade for team
     */
    private void buyBuildSpeedUpgrade(Player player, int cookies) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        // Level 5 is the cap; the cost is only read below it.
        int level = plugin.getCookieTowerManager().getBuildSpeedLevel(team.getId());
        if (level >= 5) {
            MessageUtil.send(player, "&cMax level reached!");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        int cost = plugin.getCookieTowerManager().getBuildSpeedUpgradeCost(team.getId());
        if (cookies >= cost) {
            removeCookies(player, cost);
            plugin.getCookieTowerManager().upgradeBuildSpeed(team.getId());

            // level was read before upgradeBuildSpeed, so one is added for the message.
            int newLevel = level + 1;
            MessageUtil.send(player, "&a&l✓ &aBuild speed upgraded to level " + newLevel + " increased!");
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.5f);
            // Reopens the shop instead of closing it, so the lore shows the new level and the next
            // cost.
            openCookieShop(player); // Refresh
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/" + cost + ")");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Buy team wool (in team color)
     */
    private void buyTeamWool(Player player, int cookies) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        // Teams decide the wool color, so teamless players are refused before paying.
        if (cookies >= 10) {
            removeCookies(player, 10);
            ItemStack wool = new ItemStack(team.getWoolMaterial(), 16);
            player.getInventory().addItem(wool).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            MessageUtil.send(player, "&a&l✓ &a16x Wool purchased!");
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/10)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Buy TNT item
     */
    private void buyTNT(Player player, int cookies) {
        if (cookies >= 50) {
            removeCookies(player, 50);
            ItemStack tnt = new ItemStack(Material.TNT, 1);

            // Give a custom-named TNT item
            ItemMeta meta = tnt.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&c&lTNT-Block"));
            meta.setLore(Arrays.asList(
                    MessageUtil.colorize("&7Place at the enemy!"),
                    MessageUtil.colorize("&7Explodes after 4 seconds!")
            ));
            tnt.setItemMeta(meta);

            player.getInventory().addItem(tnt).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            MessageUtil.send(player, "&a&l✓ &aTNT-Block purchased!");
            player.playSound(player.getLocation(), Sound.ENTITY_TNT_PRIMED, 0.5f, 1.0f);
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/50)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Buy Fireball item
     */
    private void buyFireball(Player player, int cookies) {
        if (cookies >= 35) {
            removeCookies(player, 35);
            ItemStack fireball = new ItemStack(Material.FIRE_CHARGE, 1);

            ItemMeta meta = fireball.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&6&lFireball"));
            meta.setLore(Arrays.asList(
                    MessageUtil.colorize("&7Right-click to throw!"),
                    MessageUtil.colorize("&7Causes damage and fire!")
            ));
            fireball.setItemMeta(meta);

            player.getInventory().addItem(fireball).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            MessageUtil.send(player, "&a&l✓ &aFireball purchased!");
            player.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.5f, 1.0f);
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/35)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Hire a baby builder for the team (max 3 per team)
     */
    private void buyBabyBuilder(Player player, int cookies) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        // The builder cap is checked before the price, so a full team is refused without paying.
        int currentBuilders = plugin.getCookieTowerManager().getBuilderCount(team.getId());
        if (currentBuilders >= 3) {
            MessageUtil.send(player, "&cYour team already has 3 builders!");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (cookies >= 100) {
            removeCookies(player, 100);
            plugin.getCookieTowerManager().addBabyBuilder(team.getId());
            MessageUtil.send(player, "&a&l✓ &aBaby builder hired! (" + (currentBuilders + 1) + "/3)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_CELEBRATE, 1.0f, 1.5f);
            player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 2, 0), 10, 0.5, 0.5, 0.5);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/100)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Handles a click in the Iron Shop.
     */
    public void handleIronShopClick(Player player, int slot) {
        // Iron is read once per click and passed to the buy methods, as with cookies in the cookie
        // shop.
        int iron = getPlayerIron(player);

        switch (slot) {
            // Military
            case 19 -> buyItemWithIron(player, iron, 10, new ItemStack(Material.DIAMOND_SWORD), "Diamond Sword");
            case 20 -> buyDiamondArmor(player, iron);
            case 21 -> {
                ItemStack bow = new ItemStack(Material.BOW);
                bow.addEnchantment(Enchantment.ARROW_DAMAGE, 2);
                buyItemWithIron(player, iron, 15, bow, "Power Bogen");
            }
            case 22 -> buyItemWithIron(player, iron, 5, new ItemStack(Material.ARROW, 16), "Arrows");

            // Support
            case 28 -> buyTeamBoost(player, iron);
            case 29 -> buyTowerSabotage(player, iron);
            case 30 -> buyItemWithIron(player, iron, 15, new ItemStack(Material.ENCHANTED_GOLDEN_APPLE), "Golden Apple");

            // Utility
            case 37 -> {
                // Checked before the iron, so a repeat purchase costs nothing.
                if (hasUpgrade(player, "double_cookies")) {
                    MessageUtil.send(player, "&cYou already have this upgrade!");
                    return;
                }
                if (iron >= 50) {
                    removeIron(player, 50);
                    addUpgrade(player, "double_cookies");
                    MessageUtil.send(player, "&a&l✓ &aDouble Cookies enabled!");
                    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                    player.getWorld().spawnParticle(Particle.TOTEM, player.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5);
                } else {
                    MessageUtil.send(player, "&cNot enough iron! (" + iron + "/50)");
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                }
            }
            case 38 -> {
                ItemStack bow = new ItemStack(Material.BOW);
                bow.addEnchantment(Enchantment.ARROW_KNOCKBACK, 2);
                buyItemWithIron(player, iron, 20, bow, "Punch Bow");
            }
            case 39 -> buyItemWithIron(player, iron, 8, new ItemStack(Material.FIREWORK_ROCKET, 5), "Raketen");
        }
    }

    // === BUY METHODS ===

    private void buyTemporaryEffect(Player player, int cookies, int cost, String id,
                                    PotionEffectType effect, int duration, int amplifier, String name) {
        if (cookies >= cost) {
            removeCookies(player, cost);
            player.addPotionEffect(new PotionEffect(effect, duration, amplifier));
            MessageUtil.send(player, "&a&l✓ &a" + name + " enabled!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
            player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/" + cost + ")");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Permanent upgrades are stored per player and checked before the cookies, so buying one twice
     * is refused without charge.
     */
    private void buyPermanentUpgrade(Player player, int cookies, int cost, String id, String name) {
        if (hasUpgrade(player, id)) {
            MessageUtil.send(player, "&cYou already have this upgrade!");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (cookies >= cost) {
            removeCookies(player, cost);
            addUpgrade(player, id);
            MessageUtil.send(player, "&a&l✓ &a" + name + " purchased!");
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            player.getWorld().spawnParticle(Particle.TOTEM, player.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/" + cost + ")");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    private void buyItem(Player player, int cookies, int cost, ItemStack item, String name) {
        if (cookies >= cost) {
            removeCookies(player, cost);
            player.getInventory().addItem(item).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            MessageUtil.send(player, "&a&l✓ &a" + name + " purchased!");
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/" + cost + ")");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    private void buyItemWithIron(Player player, int iron, int cost, ItemStack item, String name) {
        if (iron >= cost) {
            removeIron(player, cost);
            player.getInventory().addItem(item).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            MessageUtil.send(player, "&a&l✓ &a" + name + " purchased!");
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough iron! (" + iron + "/" + cost + ")");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    private void buyBlindnessBall(Player player, int cookies) {
        if (cookies >= 40) {
            removeCookies(player, 40);
            ItemStack ball = new ItemStack(Material.SNOWBALL);
            ItemMeta meta = ball.getItemMeta();
            meta.setDisplayName(MessageUtil.colorize("&8&lBlindness Ball"));
            meta.setLore(Arrays.asList(MessageUtil.colorize("&7Throws blindness at players")));
            ball.setItemMeta(meta);
            player.getInventory().addItem(ball).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            MessageUtil.send(player, "&a&l✓ &aBlindness Ball purchased!");
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/40)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Activation happens once; the flag stays set until resetPlayer or resetAll.
     */
    private void buyIronSpawner(Player player, int cookies) {
        if (isIronSpawnerActive(player)) {
            MessageUtil.send(player, "&cYour iron spawner is already active!");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (cookies >= 100) {
            removeCookies(player, 100);
            ironSpawnerActive.put(player.getUniqueId(), true);
            MessageUtil.send(player, "&a&l✓ &aIron spawner activated!");
            MessageUtil.send(player, "&7You now receive iron every 10 seconds!");
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            player.getWorld().spawnParticle(Particle.TOTEM, player.getLocation().add(0, 1, 0), 50, 1.0, 1.0, 1.0);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough cookies! (" + cookies + "/100)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Replaces all four armor slots, whatever was worn before.
     */
    private void buyDiamondArmor(Player player, int iron) {
        if (iron >= 25) {
            removeIron(player, 25);
            player.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
            player.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
            player.getInventory().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
            player.getInventory().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
            MessageUtil.send(player, "&a&l✓ &aDiamond Armor equipped!");
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_DIAMOND, 1.0f, 1.0f);
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough iron! (" + iron + "/25)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * The team is checked before any iron is removed, so a player without a team loses nothing.
     */
    private void buyTeamBoost(Player player, int iron) {
        if (iron >= 20) {
            Team team = plugin.getTeamManager().getPlayerTeam(player);
            if (team == null) {
                MessageUtil.send(player, "&cYou are not in a team!");
                return;
            }

            removeIron(player, 20);
            // Members who are not online are skipped; the buyer gets the boost too when listed as
            // a member.
            for (UUID memberId : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    // 1200 ticks is 60 seconds at 20 ticks per second, and amplifier 1 is Speed
                    // II.
                    member.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 1200, 1));
                    MessageUtil.send(member, "&a&l✓ &a" + player.getName() + " hat Team Boost enabled!");
                    member.playSound(member.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
                }
            }
            player.closeInventory();
        } else {
            MessageUtil.send(player, "&cNot enough iron! (" + iron + "/20)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * This only opens the team menu; the 30 iron is charged in handleSabotageClick once a team is
     * picked.
     */
    private void buyTowerSabotage(Player player, int iron) {
        if (iron >= 30) {
            openSabotageMenu(player);
        } else {
            MessageUtil.send(player, "&cNot enough iron! (" + iron + "/30)");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    public void openSabotageMenu(Player player) {
        Team playerTeam = plugin.getTeamManager().getPlayerTeam(player);
        Inventory inv = Bukkit.createInventory(null, 27, MessageUtil.colorize("&c&lChoose a team"));

        // Teams fill consecutive slots from 10, the second slot of the middle row of the 27-slot
        // menu. Teams without members and the player's own team are left out.
        int slot = 10;
        for (Team team : plugin.getTeamManager().getAllTeams()) {
            if (team.getMemberCount() > 0 && !team.getId().equals(playerTeam != null ? playerTeam.getId() : "")) {
                ItemStack item = new ItemStack(team.getWoolMaterial());
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(team.getColoredName());
                meta.setLore(Arrays.asList(
                        MessageUtil.colorize("&7Tower: &e" + team.getCookieTowerProgress() + "%"),
                        "",
                        MessageUtil.colorize("&cClick to remove 5%!")
                ));
                item.setItemMeta(meta);
                inv.setItem(slot++, item);
            }
        }
        player.openInventory(inv);
    }

    public void handleSabotageClick(Player player, ItemStack clicked) {
        if (clicked == null || !clicked.hasItemMeta()) return;

        // Iron is checked again here because it can change between opening the menu and clicking.
        // Nothing was charged when the menu opened.
        int iron = getPlayerIron(player);
        if (iron < 30) {
            MessageUtil.send(player, "&cNot enough iron!");
            return;
        }

        String teamName = clicked.getItemMeta().getDisplayName();
        for (Team team : plugin.getTeamManager().getAllTeams()) {
            // The team is found by matching the clicked item's display name against each team's
            // colored name. This works only if openSabotageMenu sets exactly getColoredName() as
            // the display name and those names are distinct. The first match wins and the loop
            // stops there.
            if (team.getColoredName().equals(teamName)) {
                removeIron(player, 30);
                // Progress is clamped at zero, so a tower at 3% drops to 0, not -2.
                int newProgress = Math.max(0, team.getCookieTowerProgress() - 5);
                team.setCookieTowerProgress(newProgress);
                plugin.getGameManager().broadcast("&c&l⚠ " + player.getName() + " sabotaged the tower of " +
                        team.getColoredName() + " &c&lsabotiert! (-5%)");
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
                player.closeInventory();
                break;
            }
        }
    }

    // === TICK METHODS ===

    public void tickIronSpawners() {
        // Each call adds 1 iron to every player whose spawner is active; how often this runs is up
        // to the caller. Players who are not online get nothing for that call but keep their
        // entry.
        for (Map.Entry<UUID, Boolean> entry : ironSpawnerActive.entrySet()) {
            if (entry.getValue()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    addIron(player, 1);
                    player.playSound(player.getLocation(), Sound.BLOCK_METAL_PLACE, 0.3f, 1.5f);
                    player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 2, 0), 3, 0.2, 0.2, 0.2);
                }
            }
        }
    }

    // === ITEM CREATION ===

    private ItemStack createInfoItem(Player player, int cookies) {
        ItemStack item = new ItemStack(Material.COOKIE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize("&6&lYour Cookies: &e" + cookies));
        meta.setLore(Arrays.asList(
                MessageUtil.colorize("&7"),
                MessageUtil.colorize("&7Buy upgrades and items"),
                MessageUtil.colorize("&7with your cookies!"),
                MessageUtil.colorize("&7"),
                MessageUtil.colorize("&eIron Spawner: " + (isIronSpawnerActive(player) ? "&a✓ Active" : "&c✗ Inactive"))
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createIronInfoItem(Player player, int iron) {
        ItemStack item = new ItemStack(Material.IRON_INGOT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize("&f&lYour Iron: &7" + iron));
        meta.setLore(Arrays.asList(
                MessageUtil.colorize("&7"),
                MessageUtil.colorize("&7Buy premium items"),
                MessageUtil.colorize("&7with your iron!"),
                MessageUtil.colorize("&7"),
                MessageUtil.colorize("&8Iron spawns every 10 seconds")
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Colors the name and every lore line before storing them on the item.
     */
    private ItemStack createShopItem(Material material, String name, List<String> lore, int cost, String id) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(name));

        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(MessageUtil.colorize(line));
        }
        meta.setLore(coloredLore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createIronShopItem(Material material, String name, List<String> lore, int cost, String id) {
        return createShopItem(material, name, lore, cost, id);
    }

    // === UTILITY METHODS ===

    public int countCookies(Player player) {
        int count = 0;
        // Sums cookie stacks across the whole inventory contents, not just the hotbar.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Takes cookies from slot 0 upward, emptying earlier stacks first, and stops once the amount
     * is covered. It does not check the total, so if fewer cookies are held than asked, every
     * cookie found is taken. Callers compare countCookies against the cost before calling.
     */
    public void removeCookies(Player player, int amount) {
        int remaining = amount;
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == Material.COOKIE) {
                int take = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - take);
                remaining -= take;
            }
        }
    }

    /**
     * getOrDefault does not insert anything, so a query never creates an entry for the player.
     */
    public boolean hasUpgrade(Player player, String id) {
        Set<String> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashSet<>());
        return upgrades.contains(id);
    }

    public void addUpgrade(Player player, String id) {
        // Creates the player's set on the first upgrade; adding an id that is already present
        // leaves the set unchanged.
        playerUpgrades.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(id);
    }

    public boolean isIronSpawnerActive(Player player) {
        return ironSpawnerActive.getOrDefault(player.getUniqueId(), false);
    }

    public int getPlayerIron(Player player) {
        return playerIron.getOrDefault(player.getUniqueId(), 0);
    }

    public void addIron(Player player, int amount) {
        // merge starts a player with no entry at the added amount, so the first tick gives 1.
        playerIron.merge(player.getUniqueId(), amount, Integer::sum);
    }

    /**
     * Clamps at zero so the balance never goes negative; 7 iron minus 10 leaves 0.
     */
    public void removeIron(Player player, int amount) {
        int current = playerIron.getOrDefault(player.getUniqueId(), 0);
        playerIron.put(player.getUniqueId(), Math.max(0, current - amount));
    }

    public double getCookieMultiplier(Player player) {
        double multiplier = 1.0;
        if (hasUpgrade(player, "efficiency_1")) multiplier += 0.25;
        if (hasUpgrade(player, "efficiency_2")) multiplier += 0.25;
        if (hasUpgrade(player, "double_cookies")) multiplier *= 2.0;
        return multiplier;
    }

    /**
     * Clears upgrades, spawner flag and iron for one player. All three maps are keyed by UUID and
     * held only in memory.
     */
    public void resetPlayer(UUID playerId) {
        playerUpgrades.remove(playerId);
        ironSpawnerActive.remove(playerId);
        playerIron.remove(playerId);
    }

    /**
     * Clears the shop state of every player at once.
     */
    public void resetAll() {
        playerUpgrades.clear();
        ironSpawnerActive.clear();
        playerIron.clear();
    }
}

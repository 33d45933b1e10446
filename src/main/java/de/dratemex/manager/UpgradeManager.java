/*
 * Reads upgrade definitions from the plugin config into a map keyed by config key, then uses them
 * to price purchases, fill a 54-slot shop inventory and compute each player's effect values.
 * Per-player levels and cookie balances live in PlayerData, which comes from the plugin's player
 * data manager; this class reads and changes them only through that object. A purchase checks
 * availability, the level cap and the balance in that order, deducts the cost, raises the level
 * and then reapplies the effect. The effect getters multiply the stored level by per-level config
 * values, so a player at level 0 gets the neutral value.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.PlayerData;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Verwaltet alle Upgrades im Spiel
 */
public class UpgradeManager {
    
    private final DrateMex plugin;
    /**
     * Definitions keyed by config key, filled only by loadUpgrades during construction; every
     * lookup below goes through this map.
     */
    private final Map<String, Upgrade> upgrades;
    
    public UpgradeManager(DrateMex plugin) {
        this.plugin = plugin;
        this.upgrades = new HashMap<>();
        // Loading runs inside the constructor, so the plugin config must already be readable when
        // the manager is created.
        loadUpgrades();
    }
    
    /**
     * Lädt alle Upgrades aus der Config
     */
    private void loadUpgrades() {
        ConfigurationSection upgradeSection = plugin.getConfig().getConfigurationSection("upgrades");
        // Without an upgrades section the map stays empty; shop items then show as unavailable and
        // every cost is Long.MAX_VALUE.
        if (upgradeSection == null) return;
        
        // getKeys(false) yields only direct children, so each key is one upgrade id such as
        // cookie-multiplier.
        for (String key : upgradeSection.getKeys(false)) {
            ConfigurationSection section = upgradeSection.getConfigurationSection(key);
            // A key holding a plain value instead of a section is skipped.
            if (section == null) continue;
            
            Upgrade upgrade = new Upgrade();
            upgrade.id = key;
            // Each missing option falls back to the default given here, so an empty upgrade
            // section is still enabled, with 10 levels, a base cost of 100 and doubling prices.
            upgrade.enabled = section.getBoolean("enabled", true);
            upgrade.maxLevel = section.getInt("max-level", 10);
            upgrade.baseCost = section.getLong("base-cost", 100);
            upgrade.costMultiplier = section.getDouble("cost-multiplier", 2.0);
            upgrade.effectPerLevel = section.getDouble("effect-per-level", 0.25);
            upgrade.radiusPerLevel = section.getInt("radius-per-level", 2);
            upgrade.cookiesPerLevel = section.getInt("cookies-per-level", 5);
            upgrade.interval = section.getInt("interval", 60);
            
            upgrades.put(key, upgrade);
        }
        
        plugin.getLogger().info("Loaded " + upgrades.size() + " upgrades.");
    }
    
    /**
     * Öffnet das Upgrade-Shop Menu
     */
    public void openUpgradeShop(Player player) {
        // A holderless 54-slot inventory is six rows; slots 11, 13 and 15 lie in the second row,
        // 31 in the fourth and 49 at the bottom centre.
        Inventory inv = Bukkit.createInventory(null, 54, MessageUtil.colorize("&a&lUpgrade Shop"));
        
        // data may be null; createUpgradeItem then shows level 0 and the not-enough-cookies hint.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        
        // Cookie Multiplier
        inv.setItem(11, createUpgradeItem("cookie-multiplier", data, Material.GOLD_INGOT,
                "&6&lCookie Multiplier", 
                "&7Increases your cookie gain",
                "&7per mined block."));
        
        // Speed Boost
        inv.setItem(13, createUpgradeItem("speed-boost", data, Material.SUGAR,
                "&b&lSpeed Boost",
                "&7Increases your permanent",
                "&7movement speed."));
        
        // Auto Collector
        inv.setItem(15, createUpgradeItem("auto-collector", data, Material.HOPPER,
                "&e&lAuto Collector",
                "&7Sammelt automatisch Cookies",
                "&7in einem Radius um dich."));
        
        // Cookie Rain
        inv.setItem(31, createUpgradeItem("cookie-rain", data, Material.NETHER_STAR,
                "&d&lCookie Rain",
                "&7Regular cookie bonus",
                "&7every few seconds."));
        
        // Zurück Button
        inv.setItem(49, createMenuItem(Material.ARROW, "&c&lBack", "&7Back to main menu"));
        
        // Leere Slots auffüllen
        ItemStack filler = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Filling runs after all buttons are placed, so only slots still empty get the pane; the
        // same filler ItemStack is passed for every such slot.
        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
        
        player.openInventory(inv);
    }
    
    /**
     * Erstellt ein Upgrade-Item
     */
    private ItemStack createUpgradeItem(String upgradeId, PlayerData data, Material material, String name, String... description) {
        // Unknown or disabled ids get a barrier placeholder, so the shop layout keeps its slots
        // even when config drops an upgrade.
        Upgrade upgrade = upgrades.get(upgradeId);
        if (upgrade == null || !upgrade.enabled) {
            return createMenuItem(Material.BARRIER, "&cUpgrade not available");
        }
        
        // Without player data the item shows level 0 and therefore the base cost.
        int currentLevel = data != null ? data.getUpgradeLevel(upgradeId) : 0;
        long cost = getUpgradeCost(upgradeId, currentLevel);
        // Cost is computed even when maxed, but it is shown only in the non-maxed branch.
        boolean maxed = currentLevel >= upgrade.maxLevel;
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.colorize(name));
            
            List<String> lore = new ArrayList<>();
            for (String line : description) {
                lore.add(MessageUtil.colorize(line));
            }
            // Empty strings act as blank separator lines in the lore.
            lore.add("");
            lore.add(MessageUtil.colorize("&7Current Level: &e" + currentLevel + "&7/&6" + upgrade.maxLevel));
            lore.add(MessageUtil.colorize("&7Effect: &a" + getEffectDescription(upgradeId, currentLevel)));
            lore.add("");
            
            if (maxed) {
                lore.add(MessageUtil.colorize("&6&lMAX LEVEL REACHED!"));
            } else {
                lore.add(MessageUtil.colorize("&7Next level: &6" + cost + " Cookies"));
                // The preview runs level + 1 through the same formula; cookie-multiplier at level
                // 3 with 0.25 per level shows x1.75 now and x2.00 next.
                lore.add(MessageUtil.colorize("&7New effect: &a" + getEffectDescription(upgradeId, currentLevel + 1)));
                lore.add("");
                
                // This only picks the hint text; purchaseUpgrade checks the balance again on its
                // own.
                if (data != null && data.getCookies() >= cost) {
                    lore.add(MessageUtil.colorize("&aClick to upgrade!"));
                } else {
                    lore.add(MessageUtil.colorize("&cNot enough cookies!"));
                }
            }
            
            meta.setLore(lore);
            // HIDE_ATTRIBUTES keeps the material's attribute tooltip out of the item's display.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Gibt die Effektbeschreibung für ein Level zurück
     */
    private String getEffectDescription(String upgradeId, int level) {
        Upgrade upgrade = upgrades.get(upgradeId);
        // The null check only guards the config lookup; the text itself is chosen by id, and any
        // other id falls back to a plain level label.
        if (upgrade == null) return "N/A";
        
        switch (upgradeId) {
            case "cookie-multiplier":
                // Formatted with two decimals; level 4 at 0.25 per level gives 1.0 + 1.0, shown as
                // x2.00 Cookies.
                return "x" + String.format("%.2f", 1.0 + (level * upgrade.effectPerLevel)) + " Cookies";
            case "speed-boost":
                return "+" + (level * (int) upgrade.effectPerLevel) + "% Speed";
            case "auto-collector":
                return (level * upgrade.radiusPerLevel) + " Block Radius";
            case "cookie-rain":
                // With 5 cookies per level and a 60-second interval, level 3 reads +15
                // Cookies/60s.
                return "+" + (level * upgrade.cookiesPerLevel) + " Cookies/" + upgrade.interval + "s";
            default:
                return "Level " + level;
        }
    }
    
    /**
     * Kauft ein Upgrade für einen Spieler
     */
    public boolean purchaseUpgrade(Player player, String upgradeId) {
        Upgrade upgrade = upgrades.get(upgradeId);
        // Each rejection below returns false before cookies or levels are touched.
        if (upgrade == null || !upgrade.enabled) {
            MessageUtil.send(player, "&cThis upgrade is not available!");
            return false;
        }
        
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // Missing data fails without a message or sound.
        if (data == null) return false;
        
        int currentLevel = data.getUpgradeLevel(upgradeId);
        
        // Prüfe Max Level
        if (currentLevel >= upgrade.maxLevel) {
            String msg = plugin.getConfigManager().getMessage("upgrade-max");
            MessageUtil.send(player, msg);
            playSound(player, "error");
            return false;
        }
        
        // Prüfe Kosten
        long cost = getUpgradeCost(upgradeId, currentLevel);
        // Equality passes, so a player holding exactly the cost can buy and ends at zero cookies.
        if (data.getCookies() < cost) {
            // The %cost% placeholder receives the computed price.
            String msg = plugin.getConfigManager().getMessage("not-enough-cookies")
                    .replace("%cost%", String.valueOf(cost));
            MessageUtil.send(player, msg);
            playSound(player, "error");
            return false;
        }
        
        // Kaufe Upgrade
        data.removeCookies(cost);
        // Cookies are removed before the level rises; both changes go to the same PlayerData
        // object, and nothing here saves it.
        data.incrementUpgrade(upgradeId);
        
        // The new level is derived from the level read earlier, not read back from data.
        int newLevel = currentLevel + 1;
        String msg = plugin.getConfigManager().getMessage("upgrade-bought")
                .replace("%upgrade%", getUpgradeName(upgradeId))
                .replace("%level%", String.valueOf(newLevel));
        MessageUtil.send(player, msg);
        playSound(player, "purchase");
        
        // Wende Upgrade-Effekte an
        applyUpgradeEffect(player, upgradeId, newLevel);
        
        // true is returned only after the effect is applied; every rejected case above returns
        // false.
        return true;
    }
    
    /**
     * Berechnet die Kosten für das nächste Upgrade Level
     */
    public long getUpgradeCost(String upgradeId, int currentLevel) {
        Upgrade upgrade = upgrades.get(upgradeId);
        // Unknown ids cost Long.MAX_VALUE so no balance can cover them.
        if (upgrade == null) return Long.MAX_VALUE;
        
        // Cost is baseCost × costMultiplier^currentLevel, truncated to long: with 100 and 2.0,
        // level 0 costs 100 and level 3 costs 800. A double beyond the long range converts to
        // Long.MAX_VALUE, so very high levels saturate instead of wrapping.
        return (long) (upgrade.baseCost * Math.pow(upgrade.costMultiplier, currentLevel));
    }
    
    /**
     * Gibt den Namen eines Upgrades zurück
     */
    public String getUpgradeName(String upgradeId) {
        // Display names are fixed per known id; any other id, including ones only added in config,
        // is shown as its raw key.
        switch (upgradeId) {
            case "cookie-multiplier": return "Cookie Multiplier";
            case "speed-boost": return "Speed Boost";
            case "auto-collector": return "Auto Collector";
            case "cookie-rain": return "Cookie Rain";
            default: return upgradeId;
        }
    }
    
    /**
     * Wendet Upgrade-Effekte an
     */
    public void applyUpgradeEffect(Player player, String upgradeId, int level) {
        // Only speed-boost acts immediately; every other id passes the switch without effect.
        switch (upgradeId) {
            case "speed-boost":
                // Erhöht die Laufgeschwindigkeit um 0.02 pro Level, maximal 1.0
                int speedLevel = Math.min(level - 1, 4);
                // speedLevel is non-negative for any level of 1 or more, so this runs only for
                // positive levels and level 0 leaves walk speed unchanged.
                if (speedLevel >= 0) {
                    // Starts from 0.2, so level 5 gives 0.2 + 0.1 = 0.3; the 1.0 cap is reached at
                    // level 40.
                    player.setWalkSpeed(Math.min(0.2f + (level * 0.02f), 1.0f));
                }
                break;
        }
    }
    
    /**
     * Wendet alle Upgrades für einen Spieler an
     */
    public void applyAllUpgrades(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return;
        
        // Speed
        int speedLevel = data.getUpgradeLevel("speed-boost");
        // Level 0 is skipped, so a player without the upgrade keeps the walk speed they already
        // have.
        if (speedLevel > 0) {
            applyUpgradeEffect(player, "speed-boost", speedLevel);
        }
    }
    
    /**
     * Berechnet den Cookie-Multiplikator für einen Spieler
     */
    public double getCookieMultiplier(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return 1.0;
        
        Upgrade upgrade = upgrades.get("cookie-multiplier");
        // A missing definition yields the neutral 1.0 whatever the stored level.
        if (upgrade == null) return 1.0;
        
        int level = data.getUpgradeLevel("cookie-multiplier");
        // Level 2 at 0.25 per level yields 1.5.
        return 1.0 + (level * upgrade.effectPerLevel);
    }
    
    /**
     * Berechnet den Auto-Collector Radius für einen Spieler
     */
    public int getAutoCollectorRadius(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return 0;
        
        Upgrade upgrade = upgrades.get("auto-collector");
        // A missing definition yields radius 0 even for a stored level.
        if (upgrade == null) return 0;
        
        int level = data.getUpgradeLevel("auto-collector");
        // Level 3 at 2 blocks per level gives a radius of 6.
        return level * upgrade.radiusPerLevel;
    }
    
    /**
     * Berechnet die Cookie-Rain Menge für einen Spieler
     */
    public int getCookieRainAmount(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return 0;
        
        Upgrade upgrade = upgrades.get("cookie-rain");
        if (upgrade == null) return 0;
        
        int level = data.getUpgradeLevel("cookie-rain");
        // Level 4 at 5 cookies per level gives 20.
        return level * upgrade.cookiesPerLevel;
    }
    
    /**
     * Gibt das Cookie-Rain Intervall zurück
     */
    public int getCookieRainInterval() {
        Upgrade upgrade = upgrades.get("cookie-rain");
        // Falls back to 60, the same default loadUpgrades uses for interval.
        return upgrade != null ? upgrade.interval : 60;
    }
    
    /**
     * Erstellt ein einfaches Menu-Item
     */
    private ItemStack createMenuItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.colorize(name));
            // Lore is set only when lines are given, so the filler pane shows just its blank name.
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(MessageUtil.colorize(line));
                }
                meta.setLore(loreList);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Spielt einen Sound für den Spieler ab
     */
    private void playSound(Player player, String soundKey) {
        // The sound is looked up by key through the config manager; a null result plays nothing.
        Sound sound = plugin.getConfigManager().getSound(soundKey);
        if (sound != null) {
            // Played at the player's own location with volume and pitch 1.0.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }
    
    /**
     * Gibt ein Upgrade anhand seiner ID zurück
     */
    public Upgrade getUpgrade(String id) {
        // Returns the shared instance from the map, so changing its public fields affects all
        // later pricing and display.
        return upgrades.get(id);
    }
    
    /**
     * Upgrade-Datenklasse
     */
    public static class Upgrade {
        public String id;
        public boolean enabled;
        public int maxLevel;
        public long baseCost;
        /**
         * baseCost is the price at level 0; costMultiplier is applied once per level already
         * owned.
         */
        public double costMultiplier;
        /**
         * effectPerLevel feeds both the cookie-multiplier and speed-boost texts, while
         * radiusPerLevel and cookiesPerLevel serve auto-collector and cookie-rain.
         */
        public double effectPerLevel;
        public int radiusPerLevel;
        public int cookiesPerLevel;
        /**
         * interval is shown with an s suffix in the cookie-rain effect text.
         */
        public int interval;
    }
}

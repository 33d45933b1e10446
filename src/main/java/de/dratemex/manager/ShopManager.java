/*
 * Runs a cookie-priced shop. Item definitions are read once from the shop.items config section
 * into a map keyed by config key; chest menus show fixed sets of those keys; and purchaseItem
 * spends a player's cookies to hand over the item. Each menu is a 54-slot inventory whose empty
 * slots are then filled with gray glass panes, and sub-shops put a Back arrow at slot 49. Menu
 * icons built by createShopItem show price and affordability, while createPurchasedItem builds the
 * real item and writes a "Cookie Bonus" lore line that getCookieBonusFromItem later parses back
 * into a fraction. Sounds and message texts come from the config manager.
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
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ShopManager {

    private final DrateMex plugin;
    /**
     * Holds definitions keyed by config key; within this class the map is filled only by
     * loadShopItems, called from the constructor.
     */
    private final Map<String, ShopItem> shopItems;

    public ShopManager(DrateMex plugin) {
        this.plugin = plugin;
        this.shopItems = new HashMap<>();
        loadShopItems();
    }

    private void loadShopItems() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("shop.items");
        if (section == null) return;

        // Only direct child keys are read. Each becomes both the item ID and the map key, and a
        // missing material falls back to STONE.
        for (String key : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(key);
            if (itemSection == null) continue;

            ShopItem item = new ShopItem();
            item.id = key;
            // An unknown material name is logged and that item is skipped; the others still load.
            try {
                item.material = Material.valueOf(itemSection.getString("material", "STONE"));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid shop item material: " + itemSection.getString("material"));
                continue;
            }
            item.name = itemSection.getString("name", key);
            item.lore = itemSection.getStringList("lore");
            // Unset values default to a cost of 100, no cookie bonus and a stack of one.
            item.cost = itemSection.getLong("cost", 100);
            item.cookieBonus = itemSection.getDouble("cookie-bonus", 0);
            item.amount = itemSection.getInt("amount", 1);

            // Armor color
            if (itemSection.contains("color")) {
                item.color = itemSection.getString("color");
            }

            // Potion effect
            if (itemSection.contains("potion-type")) {
                item.potionType = itemSection.getString("potion-type");
                // Duration is in ticks, so the default 1200 is one minute at the normal 20 ticks
                // per second. Without potion-type these fields stay at 0 and potionType stays
                // null.
                item.potionDuration = itemSection.getInt("potion-duration", 1200);
                item.potionAmplifier = itemSection.getInt("potion-amplifier", 0);
            }

            shopItems.put(key, item);
        }

        plugin.getLogger().info("Loaded " + shopItems.size() + " shop items.");
    }

    public void openMainShop(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                MessageUtil.colorize("&6&lCookie Shop"));

        // Item Shop
        inv.setItem(20, createMenuItem(Material.DIAMOND_PICKAXE,
                "&e&lItem Shop", "&7Buy tools and items", "&7to collect more cookies!"));

        // Armor Shop
        inv.setItem(22, createMenuItem(Material.LEATHER_CHESTPLATE,
                "&6&lArmor Shop", "&7Buy cookie armor", "&7for extra cookie bonus!"));

        // Potion Shop
        inv.setItem(24, createMenuItem(Material.POTION,
                "&d&lPotion Shop", "&7Buy useful potions", "&7and food!"));

        // Upgrade Shop
        inv.setItem(31, createMenuItem(Material.NETHER_STAR,
                "&a&lUpgrade Shop", "&7Buy permanent upgrades", "&7for your account!"));

        // Fill with glass panes
        ItemStack filler = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Filling runs after the real buttons are placed, so only empty slots get panes.
        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    public void openItemShop(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                MessageUtil.colorize("&e&lItem Shop"));

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);

        int slot = 10;
        // These IDs are fixed; keys missing from the config are skipped without leaving a gap.
        String[] items = {"wooden-pickaxe", "stone-pickaxe", "iron-pickaxe",
                "gold-pickaxe", "diamond-pickaxe", "netherite-pickaxe"};

        for (String itemId : items) {
            ShopItem shopItem = shopItems.get(itemId);
            if (shopItem != null) {
                inv.setItem(slot, createShopItem(shopItem, data));
                slot++;
                // Slots 17 and 18 are the right and left edges of a nine-wide chest, so the row
                // jumps from 16 to 19 to stay inside the border. The six IDs here fill at most
                // slots 10 to 15.
                if (slot == 17) slot = 19;
            }
        }

        // Back button
        inv.setItem(49, createMenuItem(Material.ARROW, "&c&lBack", "&7Back to main menu"));

        // Fill
        ItemStack filler = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    public void openArmorShop(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                MessageUtil.colorize("&6&lArmor Shop"));

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);

        String[] items = {"cookie-helmet", "cookie-chestplate", "cookie-leggings", "cookie-boots"};
        // Slots pair with items by index; a missing item leaves its slot to the glass filler.
        int[] slots = {11, 12, 13, 14};

        for (int i = 0; i < items.length; i++) {
            ShopItem shopItem = shopItems.get(items[i]);
            if (shopItem != null) {
                inv.setItem(slots[i], createShopItem(shopItem, data));
            }
        }

        // Back button
        inv.setItem(49, createMenuItem(Material.ARROW, "&c&lBack", "&7Back to main menu"));

        ItemStack filler = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    public void openPotionShop(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                MessageUtil.colorize("&d&lPotion Shop"));

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);

        String[] items = {"speed-potion", "jump-potion", "cookie-food"};
        int[] slots = {11, 13, 15};

        for (int i = 0; i < items.length; i++) {
            ShopItem shopItem = shopItems.get(items[i]);
            if (shopItem != null) {
                inv.setItem(slots[i], createShopItem(shopItem, data));
            }
        }

        // Back button
        inv.setItem(49, createMenuItem(Material.ARROW, "&c&lBack", "&7Back to main menu"));

        ItemStack filler = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Returns false without any message for an unknown ID or missing player data. A player short
     * on cookies gets the not-enough-cookies message with %cost% filled in, plus the error sound.
     */
    public boolean purchaseItem(Player player, String itemId) {
        ShopItem shopItem = shopItems.get(itemId);
        if (shopItem == null) return false;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data == null) return false;

        if (data.getCookies() < shopItem.cost) {
            String msg = plugin.getConfigManager().getMessage("not-enough-cookies")
                    .replace("%cost%", String.valueOf(shopItem.cost));
            MessageUtil.send(player, msg);
            playSound(player, "error");
            return false;
        }

        // Cookies are taken before the item is built and given.
        data.removeCookies(shopItem.cost);

        // Create item
        ItemStack item = createPurchasedItem(shopItem);
        // addItem returns whatever did not fit, and each leftover stack is dropped at the player's
        // location, so a full inventory loses nothing.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));

        String msg = plugin.getConfigManager().getMessage("item-bought")
                .replace("%item%", MessageUtil.colorize(shopItem.name));
        MessageUtil.send(player, msg);
        playSound(player, "purchase");

        return true;
    }

    /**
     * Builds the display icon for a menu; unlike createPurchasedItem it adds no bonus line,
     * enchantment or potion effect. The last lore line reflects the cookie balance when the menu
     * was opened and is left out when player data is null.
     */
    private ItemStack createShopItem(ShopItem shopItem, PlayerData data) {
        ItemStack item = new ItemStack(shopItem.material, shopItem.amount);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(MessageUtil.colorize(shopItem.name));

            List<String> lore = new ArrayList<>();
            for (String line : shopItem.lore) {
                lore.add(MessageUtil.colorize(line));
            }
            lore.add("");
            lore.add(MessageUtil.colorize("&7Price: &6" + shopItem.cost + " Cookies"));

            if (data != null) {
                if (data.getCookies() >= shopItem.cost) {
                    lore.add(MessageUtil.colorize("&aClick to buy!"));
                } else {
                    lore.add(MessageUtil.colorize("&cNot enough cookies!"));
                }
            }

            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }

        // Armor color
        if (shopItem.color != null && meta instanceof LeatherArmorMeta) {
            LeatherArmorMeta leatherMeta = (LeatherArmorMeta) item.getItemMeta();
            leatherMeta.setColor(Color.fromRGB(Integer.parseInt(shopItem.color, 16)));
            item.setItemMeta(leatherMeta);
        }

        return item;
    }

    /**
     * Builds the item actually handed over. A positive bonus adds a lore line with the bonus as a
     * whole percent, e.g. 0.25 becomes "+25%", plus a hidden Lure enchantment so the item glows.
     */
    private ItemStack createPurchasedItem(ShopItem shopItem) {
        ItemStack item = new ItemStack(shopItem.material, shopItem.amount);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(MessageUtil.colorize(shopItem.name));

            List<String> lore = new ArrayList<>();
            for (String line : shopItem.lore) {
                lore.add(MessageUtil.colorize(line));
            }

            // Add cookie bonus lore
            if (shopItem.cookieBonus > 0) {
                lore.add("");
                lore.add(MessageUtil.colorize("&6Cookie Bonus: &e+" + (int)(shopItem.cookieBonus * 100) + "%"));
                // Add glow effect
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);

            // Armor color
            if (shopItem.color != null && meta instanceof LeatherArmorMeta) {
                LeatherArmorMeta leatherMeta = (LeatherArmorMeta) meta;
                leatherMeta.setColor(Color.fromRGB(Integer.parseInt(shopItem.color, 16)));
            }

            // Potion type
            if (shopItem.potionType != null && meta instanceof PotionMeta) {
                PotionMeta potionMeta = (PotionMeta) meta;
                PotionEffectType effectType = getPotionEffectType(shopItem.potionType);
                if (effectType != null) {
                    // The effect is added as a custom effect with the configured ticks and
                    // amplifier, and the bottle takes the effect's color. A potion type not listed
                    // in getPotionEffectType leaves the potion without an effect.
                    potionMeta.addCustomEffect(new PotionEffect(effectType,
                            shopItem.potionDuration, shopItem.potionAmplifier), true);
                    potionMeta.setColor(effectType.getColor());
                }
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    private PotionEffectType getPotionEffectType(String name) {
        // Matching ignores case; names outside these five give null.
        return switch (name.toUpperCase()) {
            case "SPEED" -> PotionEffectType.SPEED;
            case "JUMP" -> PotionEffectType.JUMP;
            case "STRENGTH" -> PotionEffectType.INCREASE_DAMAGE;
            case "REGENERATION" -> PotionEffectType.REGENERATION;
            case "HASTE" -> PotionEffectType.FAST_DIGGING;
            default -> null;
        };
    }

    /**
     * Lore is set only when lines are given, so the filler pane gets just its one-space name.
     */
    private ItemStack createMenuItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(MessageUtil.colorize(name));
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(MessageUtil.colorize(line));
                }
                meta.setLore(loreList);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_POTION_EFFECTS);
            item.setItemMeta(meta);
        }

        return item;
    }

    private void playSound(Player player, String soundKey) {
        // The sound is looked up by key in the config and skipped when none is set.
        Sound sound = plugin.getConfigManager().getSound(soundKey);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1f, 1f);
        }
    }

    public ShopItem getShopItem(String id) {
        return shopItems.get(id);
    }

    /**
     * Returns the map itself, so changes made through it affect every lookup in this class.
     */
    public Map<String, ShopItem> getShopItems() {
        return shopItems;
    }

    /**
     * Reverses the lore line written by createPurchasedItem: from the label onward every non-digit
     * is dropped, and the rest is read as a percent. For example, "Cookie Bonus: +25%" gives "25"
     * and then 0.25. Fractions of a percent are already lost when the line is written, so 0.125
     * comes back as 0.12. Items without meta, lore or the label give 0.
     */
    public double getCookieBonusFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 0;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return 0;

        for (String line : meta.getLore()) {
            if (line.contains("Cookie Bonus:")) {
                // Parse percentage; skip the color code in front of the label
                String stripped = line.substring(line.indexOf("Cookie Bonus:")).replaceAll("[^0-9]", "");
                if (!stripped.isEmpty()) {
                    return Integer.parseInt(stripped) / 100.0;
                }
            }
        }

        return 0;
    }

    /**
     * A plain holder filled by loadShopItems. color and potionType stay null unless set in the
     * config, and the item builders check for that before using them.
     */
    public static class ShopItem {
        public String id;
        public Material material;
        public String name;
        public List<String> lore;
        public long cost;
        public double cookieBonus;
        public int amount;
        public String color;
        public String potionType;
        public int potionDuration;
        public int potionAmplifier;
    }
}

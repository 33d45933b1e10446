/*
 * Reads the plugin's Bukkit configuration into typed fields and hands them to the rest of the
 * plugin through getters. The constructor creates the message and sound maps and then calls
 * reload. Reload fetches the current FileConfiguration from the plugin, runs each loader in turn,
 * and finally passes the prefix to MessageUtil. Each loader falls back to a built-in default when
 * its key is absent. Upgrade, shop and villager sections are not copied into fields; they are
 * looked up in the stored config object on every call, so they reflect whatever object the last
 * reload captured.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.utils.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    private final DrateMex plugin;
    /**
     * Replaced on each reload and kept, unlike most settings, because the section getters and
     * getVillagerNames read from it directly on every call.
     */
    private FileConfiguration config;

    // General settings
    private String prefix;
    private String worldName;
    private boolean spawnOnJoin;
    private int autoSaveInterval;
    private boolean premium;

    // Island settings
    private int islandSize;
    private int islandHeight;
    private int islandSpacing;
    private String defaultTemplate;
    private int spawnOffsetX;
    private int spawnOffsetY;
    private int spawnOffsetZ;

    // Cookie settings
    private int baseCookiesPerBreak;
    private Material cookieBlock;
    private int cookieRespawnTime;
    /**
     * Read as a long with a default of 0 when the key is absent.
     */
    private long maxCookies;

    // Level settings
    private boolean levelsEnabled;
    private int levelBaseRequirement;
    private double levelMultiplier;
    private double levelBonus;

    // Scoreboard settings
    private boolean scoreboardEnabled;
    private String scoreboardTitle;
    private int scoreboardUpdateInterval;
    private List<String> scoreboardLines;

    // Messages and sounds
    private Map<String, String> messages;
    /**
     * Holds only entries whose value named a real Sound constant, and follows the same no-clear
     * rule across reloads as the messages map.
     */
    private Map<String, Sound> sounds;

    // Game settings
    private int maxPlayersPerTeam;
    private int minPlayersToStart;
    private int countdownSeconds;
    private int cookiesToWin;
    private int generatorBaseInterval;
    private int mapSize;

    /**
     * Both maps must exist before reload runs, because loadMessages and loadSounds put entries
     * into them.
     */
    public ConfigManager(DrateMex plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        this.sounds = new HashMap<>();
        reload();
    }

    /**
     * The config is fetched first because every loader reads it. setPrefix comes last because
     * prefix is only assigned inside loadGeneralSettings.
     */
    public void reload() {
        this.config = plugin.getConfig();

        // Load general settings
        loadGeneralSettings();

        // Load island settings
        loadIslandSettings();

        // Load cookie settings
        loadCookieSettings();

        // Load level settings
        loadLevelSettings();

        // Load scoreboard settings
        loadScoreboardSettings();

        // Load messages
        loadMessages();

        // Load sounds
        loadSounds();

        // Load game settings
        loadGameSettings();

        // Set message prefix
        MessageUtil.setPrefix(prefix);
    }

    private void loadGeneralSettings() {
        // The default prefix uses '&' colour codes, the same style the message placeholder in
        // getMessage uses.
        prefix = config.getString("general.prefix", "&6&lCookie &8» &7");
        worldName = config.getString("general.world-name", "cookie_world");
        spawnOnJoin = config.getBoolean("general.spawn-on-join", true);
        autoSaveInterval = config.getInt("general.auto-save-interval", 300);
        premium = config.getBoolean("general.premium", false);
    }

    private void loadIslandSettings() {
        islandSize = config.getInt("island.size", 100);
        islandHeight = config.getInt("island.height", 64);
        islandSpacing = config.getInt("island.spacing", 500);
        defaultTemplate = config.getString("island.default-template", "default");
        spawnOffsetX = config.getInt("island.spawn-offset.x", 0);
        spawnOffsetY = config.getInt("island.spawn-offset.y", 5);
        spawnOffsetZ = config.getInt("island.spawn-offset.z", 0);
    }

    private void loadCookieSettings() {
        baseCookiesPerBreak = config.getInt("cookies.base-per-break", 1);

        String blockName = config.getString("cookies.cookie-block", "BROWN_GLAZED_TERRACOTTA");
        try {
            // valueOf needs the exact, case-sensitive enum constant name. A value such as
            // "brown_glazed_terracotta" throws here, so the block falls back to
            // BROWN_GLAZED_TERRACOTTA and a warning is logged.
            cookieBlock = Material.valueOf(blockName);
        } catch (IllegalArgumentException e) {
            cookieBlock = Material.BROWN_GLAZED_TERRACOTTA;
            plugin.getLogger().warning("Invalid cookie block material: " + blockName);
        }

        cookieRespawnTime = config.getInt("cookies.respawn-time", 100);
        maxCookies = config.getLong("cookies.max-cookies", 0);
    }

    private void loadLevelSettings() {
        levelsEnabled = config.getBoolean("levels.enabled", true);
        levelBaseRequirement = config.getInt("levels.base-requirement", 100);
        levelMultiplier = config.getDouble("levels.multiplier", 1.5);
        levelBonus = config.getDouble("levels.level-bonus", 0.1);
    }

    private void loadScoreboardSettings() {
        scoreboardEnabled = config.getBoolean("scoreboard.enabled", true);
        scoreboardTitle = config.getString("scoreboard.title", "&6&lCookie Game");
        scoreboardUpdateInterval = config.getInt("scoreboard.update-interval", 20);
        scoreboardLines = config.getStringList("scoreboard.lines");
    }

    private void loadMessages() {
        ConfigurationSection messagesSection = config.getConfigurationSection("messages");
        if (messagesSection != null) {
            // Only top-level keys are visited, so a nested entry such as messages.a.b is not
            // flattened into the map.
            for (String key : messagesSection.getKeys(false)) {
                messages.put(key, messagesSection.getString(key));
            }
        }
    }

    private void loadSounds() {
        ConfigurationSection soundsSection = config.getConfigurationSection("sounds");
        if (soundsSection != null) {
            for (String key : soundsSection.getKeys(false)) {
                try {
                    // A value that is not an exact Sound constant name is logged and skipped.
                    // getSound then finds no entry for that key.
                    Sound sound = Sound.valueOf(soundsSection.getString(key));
                    sounds.put(key, sound);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid sound: " + soundsSection.getString(key));
                }
            }
        }
    }

    // Getter methods
    public String getMessage(String key) {
        // A missing key yields a visible placeholder rather than null. For example,
        // getMessage("welcome") returns "&cMessage not found: welcome" when no such message was
        // loaded.
        return messages.getOrDefault(key, "&cMessage not found: " + key);
    }

    public Sound getSound(String key) {
        // Returns null when the key was absent or its sound name was invalid, so callers must
        // check the result before playing it.
        return sounds.get(key);
    }

    public ConfigurationSection getUpgradeSection(String upgrade) {
        // Builds a dotted path from the argument, so "speed" looks up "upgrades.speed". Bukkit
        // returns null when that section does not exist.
        return config.getConfigurationSection("upgrades." + upgrade);
    }

    public ConfigurationSection getShopItemSection(String item) {
        // Same pattern as getUpgradeSection, one level deeper: "apple" becomes "shop.items.apple".
        return config.getConfigurationSection("shop.items." + item);
    }

    public ConfigurationSection getVillagerSection(String villager) {
        return config.getConfigurationSection("villagers." + villager);
    }

    public List<String> getVillagerNames() {
        // Reads the live config, so the result follows the config object captured at the last
        // reload.
        ConfigurationSection villagersSection = config.getConfigurationSection("villagers");
        if (villagersSection != null) {
            // Only the direct child names under villagers are returned, in the order getKeys
            // yields them. Stream.toList produces a list that cannot be modified.
            return villagersSection.getKeys(false).stream().toList();
        }
        // An absent villagers section gives an empty immutable list instead of null, so callers
        // can iterate without a check.
        return List.of();
    }

    // Various getters
    public String getPrefix() { return prefix; }
    public String getWorldName() { return worldName; }
    public boolean isSpawnOnJoin() { return spawnOnJoin; }
    public int getAutoSaveInterval() { return autoSaveInterval; }
    public int getIslandSize() { return islandSize; }
    public int getIslandHeight() { return islandHeight; }
    public int getIslandSpacing() { return islandSpacing; }
    public String getDefaultTemplate() { return defaultTemplate; }
    public int getSpawnOffsetX() { return spawnOffsetX; }
    public int getSpawnOffsetY() { return spawnOffsetY; }
    public int getSpawnOffsetZ() { return spawnOffsetZ; }
    public int getBaseCookiesPerBreak() { return baseCookiesPerBreak; }
    public Material getCookieBlock() { return cookieBlock; }
    public int getCookieRespawnTime() { return cookieRespawnTime; }
    public long getMaxCookies() { return maxCookies; }
    public boolean isLevelsEnabled() { return levelsEnabled; }
    public int getLevelBaseRequirement() { return levelBaseRequirement; }
    public double getLevelMultiplier() { return levelMultiplier; }
    public double getLevelBonus() { return levelBonus; }
    public boolean isPremium() { return premium; }
    public boolean isScoreboardEnabled() { return scoreboardEnabled; }
    public String getScoreboardTitle() { return scoreboardTitle; }
    public int getScoreboardUpdateInterval() { return scoreboardUpdateInterval; }
    /**
     * Returns the stored list itself, so changes made by a caller affect what later callers see
     * until the next reload.
     */
    public List<String> getScoreboardLines() { return scoreboardLines; }

    // Load game settings
    private void loadGameSettings() {
        maxPlayersPerTeam = config.getInt("game.max-players-per-team", 4);
        minPlayersToStart = config.getInt("game.min-players-to-start", 2);
        countdownSeconds = config.getInt("game.countdown-seconds", 30);
        cookiesToWin = config.getInt("game.cookies-to-win", 1000);
        // Read as a plain int with a default of 40; the unit is left to whatever code consumes it.
        generatorBaseInterval = config.getInt("game.generator-base-interval", 40);
        mapSize = config.getInt("game.map-size", 100);
    }

    // Game getters
    public int getMaxPlayersPerTeam() { return maxPlayersPerTeam; }
    public int getMinPlayersToStart() { return minPlayersToStart; }
    public int getCountdownSeconds() { return countdownSeconds; }
    public int getCookiesToWin() { return cookiesToWin; }
    public int getGeneratorBaseInterval() { return generatorBaseInterval; }
    public int getMapSize() { return mapSize; }
}

package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.PlayerData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps every player's PlayerData and stores each in its own file, playerdata/<uuid>.yml.
 */
public class PlayerDataManager {

    private final DrateMex plugin;
    /**
     * Concurrent, because the auto-save runs off the server thread while players are added.
     */
    private final Map<UUID, PlayerData> playerData;
    private final File dataFolder;

    public PlayerDataManager(DrateMex plugin) {
        this.plugin = plugin;
        this.playerData = new ConcurrentHashMap<>();
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");

        if (!dataFolder.exists()) dataFolder.mkdirs();
    }

    /**
     * Load every player file from the data folder.
     */
    public void loadAllPlayers() {
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String name = file.getName().replace(".yml", "");
                try {
                    UUID uuid = UUID.fromString(name);
                    playerData.put(uuid, loadPlayerData(uuid, file));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid player data file: " + file.getName());
                }
            }
        }
        plugin.getLogger().info("Loaded " + playerData.size() + " players.");
    }

    private PlayerData loadPlayerData(UUID uuid, File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        Map<String, Integer> upgrades = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("upgrades");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                upgrades.put(key, section.getInt(key));
            }
        }

        return new PlayerData(uuid,
                config.getString("name"),
                config.getLong("cookies", 0),
                config.getLong("total-cookies-collected", 0),
                config.getInt("level", 1),
                upgrades,
                config.getLong("play-time", 0));
    }

    /**
     * Save every player's data.
     */
    public void saveAllPlayers() {
        for (PlayerData data : playerData.values()) {
            save(data);
        }
    }

    /**
     * Save one player's data; does nothing when the player has none.
     */
    public void savePlayerData(Player player) {
        PlayerData data = playerData.get(player.getUniqueId());
        if (data != null) {
            save(data);
        }
    }

    private void save(PlayerData data) {
        File file = new File(dataFolder, data.getUuid() + ".yml");
        YamlConfiguration config = new YamlConfiguration();

        config.set("name", data.getPlayerName());
        config.set("cookies", data.getCookies());
        config.set("total-cookies-collected", data.getTotalCookiesCollected());
        config.set("level", data.getLevel());
        for (Map.Entry<String, Integer> entry : data.getUpgrades().entrySet()) {
            config.set("upgrades." + entry.getKey(), entry.getValue());
        }
        config.set("play-time", data.getPlayTime());

        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player data: " + data.getUuid());
            e.printStackTrace();
        }
    }

    /**
     * Returns the player's data, or null when there is none.
     */
    public PlayerData getPlayerData(Player player) {
        return playerData.get(player.getUniqueId());
    }

    /**
     * Returns the player's data, creating a fresh record with the player's name when there is
     * none.
     */
    public PlayerData getOrCreatePlayerData(Player player) {
        return playerData.computeIfAbsent(player.getUniqueId(), uuid -> {
            PlayerData data = new PlayerData(uuid);
            data.setPlayerName(player.getName());
            return data;
        });
    }

    /**
     * Returns the live map of all player data.
     */
    public Map<UUID, PlayerData> getAllPlayerData() {
        return playerData;
    }

    /**
     * Forget a player's data and delete its file.
     */
    public void removePlayerData(UUID uuid) {
        playerData.remove(uuid);
        File file = new File(dataFolder, uuid + ".yml");
        if (file.exists()) {
            file.delete();
        }
    }
}

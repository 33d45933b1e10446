/*
 * Main plugin class that builds every manager on enable, wires commands and listeners to them, and
 * saves player and island data on a repeating background timer. The getters share these managers
 * with the rest of the plugin. Startup runs in a fixed order: default config, managers, data
 * loading, commands, listeners, then the auto-save timer. Shutdown stops the game first and then
 * saves, so the saved data includes whatever stopping the game changed.
 */
package de.dratemex;

import de.dratemex.commands.CookieAdminCommand;
import de.dratemex.commands.CookieCommand;
import de.dratemex.commands.IslandCommand;
import de.dratemex.commands.ShopCommand;
import de.dratemex.listeners.BlockListener;
import de.dratemex.listeners.InventoryListener;
import de.dratemex.listeners.PlayerListener;
import de.dratemex.listeners.SignListener;
import de.dratemex.listeners.VillagerListener;
import de.dratemex.listeners.WorldListener;
import de.dratemex.manager.AdvertisementManager;
import de.dratemex.manager.ConfigManager;
import de.dratemex.manager.CookieTowerManager;
import de.dratemex.manager.GameManager;
import de.dratemex.manager.GameShopManager;
import de.dratemex.manager.GeneratorManager;
import de.dratemex.manager.IslandManager;
import de.dratemex.manager.MachineManager;
import de.dratemex.manager.MapGenerator;
import de.dratemex.manager.PlayerDataManager;
import de.dratemex.manager.ScoreboardManager;
import de.dratemex.manager.ShopManager;
import de.dratemex.manager.SignManager;
import de.dratemex.manager.TeamManager;
import de.dratemex.manager.UpgradeManager;
import de.dratemex.manager.VillagerManager;
import de.dratemex.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DrateMex extends JavaPlugin {

    /**
     * Set as the first step of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static DrateMex instance;

    private ConfigManager configManager;
    private PlayerDataManager playerDataManager;
    private IslandManager islandManager;
    private TeamManager teamManager;
    private GameManager gameManager;
    private GeneratorManager generatorManager;
    private CookieTowerManager cookieTowerManager;
    private SignManager signManager;
    private ShopManager shopManager;
    private UpgradeManager upgradeManager;
    private VillagerManager villagerManager;
    private MapGenerator mapGenerator;
    private MachineManager machineManager;
    private GameShopManager gameShopManager;
    private AdvertisementManager advertisementManager;
    private ScoreboardManager scoreboardManager;

    /**
     * Commands and listeners are registered only after initManagers, because their constructors
     * receive this plugin and may read managers through the getters.
     */
    @Override
    public void onEnable() {
        instance = this;

        // Config laden
        saveDefaultConfig();

        // Manager initialisieren
        initManagers();

        // Commands registrieren
        registerCommands();

        // Listeners registrieren
        registerListeners();

        // Auto-Save starten
        startAutoSaveTask();

        // Welcome Message
        getLogger().info("==========================================");
        getLogger().info("DrateMex v" + getDescription().getVersion() + " aktiviert!");
        getLogger().info("Erstellt von: Keksbaecker");
        getLogger().info("Server: play.example");
        getLogger().info("==========================================");
    }

    /**
     * Each manager is null-checked because onEnable may have failed partway, leaving later fields
     * unassigned.
     */
    @Override
    public void onDisable() {
        // Stoppe alle laufenden Spiele
        if (gameManager != null) {
            // Runs before the saves below so that the stored player and island data reflects the
            // stopped game.
            gameManager.forceStop();
        }

        // Speichere alle Daten
        if (playerDataManager != null) {
            playerDataManager.saveAllPlayers();
        }
        if (islandManager != null) {
            islandManager.saveAllIslands();
        }

        // Entferne alle Villager
        if (villagerManager != null) {
            // Villagers and generators are removed only after saving, so their removal is not part
            // of the saved data.
            villagerManager.removeAllVillagers();
        }

        // Entferne alle Generatoren
        if (generatorManager != null) {
            generatorManager.removeAllGenerators();
        }

        // Stoppe den Schild-Update-Task
        if (signManager != null) {
            signManager.stopUpdateTask();
        }

        getLogger().info("DrateMex has been disabled!");
    }

    /**
     * Every manager receives this plugin in its constructor; a constructor that asks for a manager
     * created further down would get null, so reordering these lines can break startup.
     */
    private void initManagers() {
        this.configManager = new ConfigManager(this);
        this.playerDataManager = new PlayerDataManager(this);
        this.islandManager = new IslandManager(this);
        this.teamManager = new TeamManager(this);
        this.generatorManager = new GeneratorManager(this);
        this.cookieTowerManager = new CookieTowerManager(this);
        this.signManager = new SignManager(this);
        this.gameManager = new GameManager(this);
        this.shopManager = new ShopManager(this);
        this.upgradeManager = new UpgradeManager(this);
        this.villagerManager = new VillagerManager(this);
        this.scoreboardManager = new ScoreboardManager(this);
        this.mapGenerator = new MapGenerator(this);
        this.machineManager = new MachineManager(this);
        this.gameShopManager = new GameShopManager(this);
        this.advertisementManager = new AdvertisementManager(this);

        // Starte Werbung
        advertisementManager.startAdvertising();

        // Lade alle Daten
        playerDataManager.loadAllPlayers();
        // Loading runs only after all managers exist, so load code can reach any of them through
        // the getters.
        islandManager.loadAllIslands();
    }

    /**
     * getCommand returns null for a name missing from plugin.yml, which would throw here and abort
     * onEnable. Executor and tab completer are separate instances, so they share no instance
     * state.
     */
    private void registerCommands() {
        getCommand("cookie").setExecutor(new CookieCommand(this));
        getCommand("cookie").setTabCompleter(new CookieCommand(this));
        getCommand("cookieadmin").setExecutor(new CookieAdminCommand(this));
        getCommand("cookieadmin").setTabCompleter(new CookieAdminCommand(this));
        // Having no tab completer, cookieshop falls back to Bukkit's default completion of player
        // names.
        getCommand("cookieshop").setExecutor(new ShopCommand(this));
        getCommand("island").setExecutor(new IslandCommand(this));
        getCommand("island").setTabCompleter(new IslandCommand(this));
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new BlockListener(this), this);
        Bukkit.getPluginManager().registerEvents(new InventoryListener(this), this);
        Bukkit.getPluginManager().registerEvents(new VillagerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new WorldListener(this), this);
        Bukkit.getPluginManager().registerEvents(new SignListener(this), this);
    }

    /**
     * Saves run on a scheduler worker thread, not the main server thread, so they execute
     * alongside gameplay code.
     */
    private void startAutoSaveTask() {
        // The scheduler counts ticks at a nominal 20 per second, so the configured value is
        // treated as seconds; for example 300 becomes 6000 ticks, first run after five minutes and
        // then every five minutes.
        int interval = configManager.getAutoSaveInterval() * 20;
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            playerDataManager.saveAllPlayers();
            islandManager.saveAllIslands();
        }, interval, interval);
    }

    /**
     * Re-reads config.yml from disk first, so the ConfigManager reload and the prefix lookup both
     * see the new file contents.
     */
    public void reload() {
        reloadConfig();
        configManager.reload();
        MessageUtil.setPrefix(configManager.getPrefix());
    }

    // Getters
    public static DrateMex getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public IslandManager getIslandManager() { return islandManager; }
    public TeamManager getTeamManager() { return teamManager; }
    public GameManager getGameManager() { return gameManager; }
    public GeneratorManager getGeneratorManager() { return generatorManager; }
    public CookieTowerManager getCookieTowerManager() { return cookieTowerManager; }
    public SignManager getSignManager() { return signManager; }
    public ShopManager getShopManager() { return shopManager; }
    public UpgradeManager getUpgradeManager() { return upgradeManager; }
    public VillagerManager getVillagerManager() { return villagerManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public MapGenerator getMapGenerator() { return mapGenerator; }
    public MachineManager getMachineManager() { return machineManager; }
    public GameShopManager getGameShopManager() { return gameShopManager; }
    public AdvertisementManager getAdvertisementManager() { return advertisementManager; }
}

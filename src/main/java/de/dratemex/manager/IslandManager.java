/*
 * Manages flat "cookie" worlds and the circular islands built in them. Constructing the manager
 * creates the islands and templates folders under the plugin data folder, then loads every
 * world-container folder whose name starts with "cookie_" and holds a level.dat. createMainIsland
 * resolves the configured world, schedules block placement, and records the island both in the
 * in-memory map and in a per-island YAML file; loadAllIslands and saveAllIslands move that map to
 * and from disk. Templates copy the non-air blocks around an island into a YAML list of relative
 * coordinates and replay them at another location. The cookieWorld field caches the active world
 * and is reassigned by getOrCreateCookieWorld, createCookieWorld, setActiveCookieWorld and
 * getCookieWorld.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.Island;
import de.dratemex.generator.CookieWorldGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class IslandManager {

    private final DrateMex plugin;
    /**
     * Islands keyed by id; the same id names the island's YAML file, and the key "main" is what
     * getMainIsland looks up.
     */
    private final Map<String, Island> islands;
    private final Map<String, Island> templates;
    /**
     * Holds one <id>.yml file per island, written by saveIsland and read by loadIsland.
     */
    private final File islandFolder;
    private final File templateFolder;
    /**
     * Cached active world; null until one of the resolving methods finds or creates a world.
     */
    private World cookieWorld;

    public IslandManager(DrateMex plugin) {
        this.plugin = plugin;
        this.islands = new HashMap<>();
        this.templates = new HashMap<>();
        this.islandFolder = new File(plugin.getDataFolder(), "islands");
        this.templateFolder = new File(plugin.getDataFolder(), "templates");

        // Create folders
        if (!islandFolder.exists()) islandFolder.mkdirs();
        // The folders are created before any save, so saveIsland and saveTemplate can write into
        // them directly.
        if (!templateFolder.exists()) templateFolder.mkdirs();

        // Scan for existing cookie worlds
        scanAndLoadCookieWorlds();
    }

    /**
     * Scans for and loads existing Cookie-Worlds
     */
    public void scanAndLoadCookieWorlds() {
        // listFiles returns null when the container cannot be listed, which the check below turns
        // into an early return with no log line.
        File worldContainer = Bukkit.getWorldContainer();
        File[] worldFolders = worldContainer.listFiles(File::isDirectory);

        if (worldFolders == null) return;

        int loadedCount = 0;
        for (File folder : worldFolders) {
            String worldName = folder.getName();

            // Check if this is a Cookie-World
            if (worldName.startsWith("cookie_") || worldName.equals("cookie_world")) {
                // Check if world is already loaded
                if (Bukkit.getWorld(worldName) != null) {
                    plugin.getLogger().info("Cookie-World bereits loaded: " + worldName);
                    loadedCount++;
                    continue;
                }

                // Check if level.dat exists (valid world)
                File levelDat = new File(folder, "level.dat");
                // A matching folder without level.dat, such as an empty "cookie_test", is skipped
                // and not counted.
                if (levelDat.exists()) {
                    plugin.getLogger().info("Gefundene Cookie-World: " + worldName + " - lade...");
                    loadExistingCookieWorld(worldName);
                    loadedCount++;
                }
            }
        }

        if (loadedCount > 0) {
            plugin.getLogger().info("Insgesamt " + loadedCount + " Cookie-World(en) gefunden/loaded.");
        } else {
            plugin.getLogger().info("Keine existierenden Cookie-Worlden gefunden.");
        }
    }

    /**
     * Loads an existing Cookie-World
     */
    public World loadExistingCookieWorld(String worldName) {
        // Check if already loaded
        World existing = Bukkit.getWorld(worldName);
        if (existing != null) return existing;

        plugin.getLogger().info("Lade existierende Cookie-World: " + worldName);

        WorldCreator creator = new WorldCreator(worldName);
        creator.type(WorldType.FLAT);
        creator.generator(new CookieWorldGenerator());
        creator.generateStructures(false);

        // createWorld loads the world from its folder when it exists and generates it otherwise;
        // it may return null, in which case nothing is configured.
        World world = creator.createWorld();

        if (world != null) {
            world.setDifficulty(Difficulty.PEACEFUL);
            // Turning off both spawn flags along with DO_MOB_SPAWNING keeps hostile and passive
            // mobs from appearing naturally.
            world.setSpawnFlags(false, false);
            world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            world.setGameRule(GameRule.KEEP_INVENTORY, true);
            world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            world.setGameRule(GameRule.DO_FIRE_TICK, false);
            world.setGameRule(GameRule.MOB_GRIEFING, false);
            // 6000 ticks is midday, and with DO_DAYLIGHT_CYCLE off the clock stays there.
            world.setTime(6000);
            plugin.getLogger().info("Cookie-World erfolgreich loaded: " + worldName);
        }

        return world;
    }

    /**
     * Returns all loaded Cookie-Worlds
     */
    public List<World> getAllCookieWorlds() {
        // Only worlds currently loaded by the server are returned, filtered by the same name rule
        // as the folder scan.
        List<World> cookieWorlds = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (world.getName().startsWith("cookie_") || world.getName().equals("cookie_world")) {
                cookieWorlds.add(world);
            }
        }
        return cookieWorlds;
    }

    /**
     * Sets the active Cookie-World
     */
    public void setActiveCookieWorld(String worldName) {
        // An unknown or unloaded name leaves the previous active world in place.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            this.cookieWorld = world;
            plugin.getLogger().info("Aktive Cookie-World gesetzt: " + worldName);
        }
    }

    /**
     * Each call overwrites cookieWorld with the configured world, so a world chosen through
     * setActiveCookieWorld is replaced here; returns null if creation fails.
     */
    public World getOrCreateCookieWorld() {
        String worldName = plugin.getConfigManager().getWorldName();
        cookieWorld = Bukkit.getWorld(worldName);

        if (cookieWorld == null) {
            cookieWorld = createCookieWorld(worldName);
        }

        return cookieWorld;
    }

    /**
     * On success the new world also becomes the cached active world.
     */
    public World createCookieWorld(String worldName) {
        plugin.getLogger().info("Creating cookie world: " + worldName);

        WorldCreator creator = new WorldCreator(worldName);
        creator.type(WorldType.FLAT);
        creator.generator(new CookieWorldGenerator());
        creator.generateStructures(false);

        World world = creator.createWorld();

        if (world != null) {
            // Configure world
            world.setDifficulty(Difficulty.PEACEFUL);
            world.setSpawnFlags(false, false);
            world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            world.setGameRule(GameRule.KEEP_INVENTORY, true);
            world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            world.setGameRule(GameRule.DO_FIRE_TICK, false);
            world.setGameRule(GameRule.MOB_GRIEFING, false);
            world.setTime(6000); // Midday

            cookieWorld = world;
            plugin.getLogger().info("Cookie world created successfully!");
        }

        return world;
    }

    /**
     * The island always gets id "main" at (0, 0), so a second call replaces the map entry and
     * rewrites main.yml. The island is returned before its blocks exist, because generateIsland
     * only schedules the work.
     */
    public Island createMainIsland() {
        World world = getOrCreateCookieWorld();
        if (world == null) return null;

        ConfigManager config = plugin.getConfigManager();
        int size = config.getIslandSize();
        int height = config.getIslandHeight();

        // Create main island at center (0, 0)
        String id = "main";
        Island island = new Island(id, world.getName(), 0, 0, size);
        island.setName("Cookie Island");

        // Generate the island
        generateIsland(world, 0, 0, size, height);

        // Set spawn location
        Location spawn = new Location(world,
                config.getSpawnOffsetX(),
                height + config.getSpawnOffsetY(),
                config.getSpawnOffsetZ());
        island.setSpawnLocation(spawn);
        // Setting the world spawn too means the fallback in teleportToSpawn lands at the same
        // point.
        world.setSpawnLocation(spawn);

        // Save island
        islands.put(id, island);
        saveIsland(island);

        return island;
    }

    /**
     * Returns immediately: the block list is built in an asynchronous task, and blocks are set
     * only in tasks scheduled onto the main thread.
     */
    public void generateIsland(World world, int centerX, int centerZ, int size, int height) {
        plugin.getLogger().info("Generating island at " + centerX + ", " + centerZ + " with size " + size);

        Material cookieBlock = plugin.getConfigManager().getCookieBlock();

        // Generate island platform
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Collect all block locations first (async)
            List<Location> blockLocations = new ArrayList<>();

            // Builds a disc: a column is kept when its Euclidean distance from the center is at
            // most size. With size 2, (1,1) at 1.41 is kept and (2,1) at 2.24 is dropped.
            for (int x = -size; x <= size; x++) {
                for (int z = -size; z <= size; z++) {
                    double distance = Math.sqrt(x * x + z * z);

                    if (distance <= size) {
                        // Five layers per column, from height-5 up to height-1.
                        for (int y = height - 5; y < height; y++) {
                            blockLocations.add(new Location(world, centerX + x, y, centerZ + z));
                        }
                    }
                }
            }

            // Place blocks on main thread in batches
            int batchSize = 1000;
            for (int i = 0; i < blockLocations.size(); i += batchSize) {
                // Copies into effectively final locals so each batch lambda keeps its own range.
                int start = i;
                // The last batch is shorter; 2350 locations give ranges 0-999, 1000-1999 and
                // 2000-2349.
                int end = Math.min(i + batchSize, blockLocations.size());

                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (int j = start; j < end; j++) {
                        Location loc = blockLocations.get(j);
                        Block block = loc.getBlock();

                        // Layers by Y: height-1 is grass, height-2 and height-3 are dirt, and the
                        // lower two are stone. With height 64 that gives 63 grass, 61-62 dirt and
                        // 59-60 stone.
                        if (loc.getBlockY() == height - 1) {
                            block.setType(Material.GRASS_BLOCK);
                        } else if (loc.getBlockY() >= height - 3) {
                            block.setType(Material.DIRT);
                        } else {
                            block.setType(Material.STONE);
                        }
                    }
                });
            }

            // Place cookie blocks on surface
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                generateCookieBlocks(world, centerX, centerZ, size, height, cookieBlock);
                plugin.getLogger().info("Island generation complete!");
            }, 20L);
        });
    }

    /**
     * The count is size*size/10 with integer division: size 30 gives 90 blocks, and size 3 gives
     * none. Each block sits at y = height, the layer directly above the grass. Its position is a
     * random angle and distance up to size-5, truncated toward zero by the int cast. Repeated
     * positions overwrite one another, and the unseeded Random gives a new layout on every call.
     */
    private void generateCookieBlocks(World world, int centerX, int centerZ, int size, int height, Material cookieBlock) {
        Random random = new Random();

        // Place some cookie blocks at random positions
        int cookieCount = size * size / 10;

        for (int i = 0; i < cookieCount; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double distance = random.nextDouble() * (size - 5);

            int x = centerX + (int) (Math.cos(angle) * distance);
            int z = centerZ + (int) (Math.sin(angle) * distance);

            Block block = world.getBlockAt(x, height, z);
            block.setType(cookieBlock);
        }
    }

    public void saveIsland(Island island) {
        File file = new File(islandFolder, island.getId() + ".yml");
        // Loading the existing file first keeps any keys not written below; setting a key to null
        // removes it.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        config.set("id", island.getId());
        config.set("name", island.getName());
        config.set("world", island.getWorldName());
        config.set("center.x", island.getCenterX());
        config.set("center.z", island.getCenterZ());
        config.set("size", island.getSize());
        // The owner is stored as a UUID string; with no owner the key is removed, and loadIsland
        // then leaves the owner unset.
        config.set("owner", island.getOwner() != null ? island.getOwner().toString() : null);
        config.set("template", island.isTemplate());
        config.set("template-name", island.getTemplateName());
        config.set("created-at", island.getCreatedAt());

        // The spawn is saved without its world; loadIsland rebuilds it in the island's own world.
        // If the spawn is null, spawn keys from an earlier save stay in the file.
        if (island.getSpawnLocation() != null) {
            Location spawn = island.getSpawnLocation();
            config.set("spawn.x", spawn.getX());
            config.set("spawn.y", spawn.getY());
            config.set("spawn.z", spawn.getZ());
            config.set("spawn.yaw", spawn.getYaw());
            config.set("spawn.pitch", spawn.getPitch());
        }

        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save island: " + island.getId());
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the file is missing. Missing numeric keys read as 0, a missing name
     * becomes "Island <id>", and a missing created-at becomes the load time.
     */
    public Island loadIsland(String id) {
        File file = new File(islandFolder, id + ".yml");
        if (!file.exists()) return null;

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        String worldName = config.getString("world");
        int centerX = config.getInt("center.x");
        int centerZ = config.getInt("center.z");
        int size = config.getInt("size");

        Island island = new Island(id, worldName, centerX, centerZ, size);
        island.setName(config.getString("name", "Island " + id));

        String ownerStr = config.getString("owner");
        if (ownerStr != null) {
            // UUID.fromString throws IllegalArgumentException on a malformed owner string, which
            // aborts this load.
            island.setOwner(UUID.fromString(ownerStr));
        }

        island.setTemplate(config.getBoolean("template", false));
        island.setTemplateName(config.getString("template-name"));
        island.setCreatedAt(config.getLong("created-at", System.currentTimeMillis()));

        // The spawn is restored only when the island's world is already loaded; otherwise the
        // island keeps no spawn location.
        if (config.contains("spawn")) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                Location spawn = new Location(world,
                        config.getDouble("spawn.x"),
                        config.getDouble("spawn.y"),
                        config.getDouble("spawn.z"),
                        (float) config.getDouble("spawn.yaw"),
                        (float) config.getDouble("spawn.pitch"));
                island.setSpawnLocation(spawn);
            }
        }

        return island;
    }

    public void loadAllIslands() {
        File[] files = islandFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Removing ".yml" reverses the naming used by saveIsland, giving the id back.
                String id = file.getName().replace(".yml", "");
                Island island = loadIsland(id);
                if (island != null) {
                    // Loaded islands replace entries with the same id, while entries with no file
                    // stay in the map and count toward the logged total.
                    islands.put(id, island);
                }
            }
        }
        plugin.getLogger().info("Loaded " + islands.size() + " islands.");
    }

    public void saveAllIslands() {
        for (Island island : islands.values()) {
            saveIsland(island);
        }
    }

    // ===== TEMPLATE SYSTEM =====

    public void saveTemplate(String name, Island island) {
        File file = new File(templateFolder, name + ".yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        World world = Bukkit.getWorld(island.getWorldName());
        if (world == null) return;

        int centerX = island.getCenterX();
        int centerZ = island.getCenterZ();
        int size = island.getSize();

        // Save template data
        config.set("name", name);
        config.set("size", size);

        // Save blocks
        List<String> blocks = new ArrayList<>();

        for (int x = -size; x <= size; x++) {
            for (int y = 0; y < 256; y++) {
                for (int z = -size; z <= size; z++) {
                    Block block = world.getBlockAt(centerX + x, y, centerZ + z);
                    if (block.getType() != Material.AIR) {
                        String data = x + "," + y + "," + z + "," + block.getType().name();
                        blocks.add(data);
                    }
                }
            }
        }

        // Replaces any block list already in the file.
        config.set("blocks", blocks);

        try {
            config.save(file);
            plugin.getLogger().info("Template saved: " + name);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save template: " + name);
            e.printStackTrace();
        }
    }

    /**
     * X and Z offsets are added to the target's block coordinates, while Y is used as stored. Air
     * was never saved, so blocks already at the target stay wherever the template has air. Entries
     * without exactly four comma fields are skipped. A bad number or material name throws inside
     * the async task and stops the remaining entries.
     */
    public void loadTemplate(String name, Location location) {
        File file = new File(templateFolder, name + ".yml");
        if (!file.exists()) {
            plugin.getLogger().warning("Template not found: " + name);
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<String> blocks = config.getStringList("blocks");

        World world = location.getWorld();
        int centerX = location.getBlockX();
        int centerZ = location.getBlockZ();

        // Parse block data async, place each block on the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String blockData : blocks) {
                String[] parts = blockData.split(",");
                if (parts.length == 4) {
                    int x = Integer.parseInt(parts[0]);
                    int y = Integer.parseInt(parts[1]);
                    int z = Integer.parseInt(parts[2]);
                    Material material = Material.valueOf(parts[3]);

                    // One main-thread task is scheduled per block, since world changes are made
                    // only from the main thread here.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        world.getBlockAt(centerX + x, y, centerZ + z).setType(material);
                    });
                }
            }
        });
    }

    // ===== GETTERS =====

    public Island getIsland(String id) {
        return islands.get(id);
    }

    public Island getMainIsland() {
        return islands.get("main");
    }

    /**
     * HashMap.values() is a live view, so later changes to the map show through it.
     */
    public Collection<Island> getAllIslands() {
        return islands.values();
    }

    /**
     * Returns the first match in HashMap iteration order, so the pick is unspecified when islands
     * overlap.
     */
    public Island getIslandAt(Location location) {
        for (Island island : islands.values()) {
            if (island.isInIsland(location)) {
                return island;
            }
        }
        return null;
    }

    // ===== TELEPORTATION =====

    public void teleportToIsland(Player player, Island island) {
        // If the island's world is not loaded, the configured cookie world is used instead and is
        // created if needed.
        World world = Bukkit.getWorld(island.getWorldName());
        if (world == null) {
            world = getOrCreateCookieWorld();
        }

        Location spawn = island.getSpawnLocation(world);
        player.teleport(spawn);
    }

    /**
     * Without a main island the world spawn is used; getOrCreateCookieWorld can create the world
     * on this path.
     */
    public void teleportToSpawn(Player player) {
        Island mainIsland = getMainIsland();
        if (mainIsland != null) {
            teleportToIsland(player, mainIsland);
        } else {
            World world = getOrCreateCookieWorld();
            if (world != null) {
                player.teleport(world.getSpawnLocation());
            }
        }
    }

    /**
     * Resolves the configured world lazily but never creates it, so this can return null.
     */
    public World getCookieWorld() {
        if (cookieWorld == null) {
            cookieWorld = Bukkit.getWorld(plugin.getConfigManager().getWorldName());
        }
        return cookieWorld;
    }

    /**
     * Compares against the cached world, so after setActiveCookieWorld players in that world count
     * as inside.
     */
    public boolean isInCookieWorld(Player player) {
        World world = getCookieWorld();
        return world != null && player.getWorld().equals(world);
    }
}

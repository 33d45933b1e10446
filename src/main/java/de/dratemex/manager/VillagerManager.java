/*
 * Reads villager definitions from the plugin config, then spawns one stationary, invulnerable
 * villager per definition in the cookie world and keeps their UUIDs so they can be removed or
 * respawned. Each spawned villager carries cookie_villager metadata holding its config key, which
 * getVillagerType and isCookieVillager read back to map an entity to its definition and to its
 * items and upgrades lists. spawnVillagers defers itself until the island manager returns a world,
 * and respawnVillagers removes the tracked entities before spawning again a second later.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Verwaltet alle Villager im Spiel
 */
public class VillagerManager {
    
    private final DrateMex plugin;
    /**
     * Definitions keyed by config key, filled once during construction.
     */
    private final Map<String, VillagerData> villagerData;
    /**
     * UUIDs of villagers spawned here; cleared only by removeAllVillagers, so spawning twice
     * without removal tracks both sets.
     */
    private final List<UUID> spawnedVillagers;
    
    public VillagerManager(DrateMex plugin) {
        this.plugin = plugin;
        this.villagerData = new HashMap<>();
        this.spawnedVillagers = new ArrayList<>();
        
        loadVillagerData();
    }
    
    /**
     * Lädt Villager-Daten aus der Config
     */
    private void loadVillagerData() {
        ConfigurationSection villagersSection = plugin.getConfig().getConfigurationSection("villagers");
        if (villagersSection == null) return;
        
        for (String key : villagersSection.getKeys(false)) {
            ConfigurationSection vilSection = villagersSection.getConfigurationSection(key);
            // Non-section entries are skipped.
            if (vilSection == null) continue;
            
            VillagerData data = new VillagerData();
            data.id = key;
            // The config key doubles as the display name when none is set.
            data.name = vilSection.getString("name", key);
            String professionStr = vilSection.getString("profession", "FARMER");
            try {
                // Uppercased so lower-case profession names in config still match the enum
                // constant.
                data.profession = Villager.Profession.valueOf(professionStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Unbekannter Beruf: Standard verwenden
                data.profession = Villager.Profession.FARMER;
            }
            // Either spawn or x,y,z coordinates; the string is parsed only when spawning.
            data.location = vilSection.getString("location", "spawn");
            // getStringList returns an empty list for a missing key, so items and upgrades are
            // never null.
            data.items = vilSection.getStringList("items");
            data.upgrades = vilSection.getStringList("upgrades");
            
            villagerData.put(key, data);
        }
        
        plugin.getLogger().info("Loaded " + villagerData.size() + " villager configurations.");
    }
    
    /**
     * Spawnt alle konfigurierten Villager
     */
    public void spawnVillagers() {
        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null) {
            // Retry in 5 Sekunden wenn Welt noch nicht geladen
            Bukkit.getScheduler().runTaskLater(plugin, this::spawnVillagers, 100L);
            return;
        }
        
        Location spawnLoc = world.getSpawnLocation();
        // offset counts only villagers placed beside spawn, each 3 blocks further along x; the
        // second such villager lands at spawn +3 x, +2 z.
        int offset = 0;
        
        for (VillagerData data : villagerData.values()) {
            Location villagerLoc;
            
            if (data.location.equals("spawn")) {
                // Spawn in der Nähe vom Spawn-Punkt
                villagerLoc = spawnLoc.clone().add(offset * 3, 0, 2);
                offset++;
            } else {
                // Parse custom location
                String[] coords = data.location.split(",");
                // Fewer than three parts or any non-numeric part falls back to the next spawn-side
                // slot, like the spawn value; parts after z are ignored.
                if (coords.length >= 3) {
                    try {
                        double x = Double.parseDouble(coords[0]);
                        double y = Double.parseDouble(coords[1]);
                        double z = Double.parseDouble(coords[2]);
                        // Only x and z of the parsed coordinates matter, because findSafeLocation
                        // recomputes y.
                        villagerLoc = new Location(world, x, y, z);
                    } catch (NumberFormatException e) {
                        villagerLoc = spawnLoc.clone().add(offset * 3, 0, 2);
                        offset++;
                    }
                } else {
                    villagerLoc = spawnLoc.clone().add(offset * 3, 0, 2);
                    offset++;
                }
            }
            
            // Iteration follows HashMap order, so which spawn-side slot a villager gets need not
            // match config order.
            spawnVillager(data, villagerLoc);
        }
    }
    
    /**
     * Spawnt einen einzelnen Villager
     */
    public void spawnVillager(VillagerData data, Location location) {
        // Stelle sicher, dass die Location sicher ist
        Location safeLoc = findSafeLocation(location);
        
        // spawnEntity returns Entity; the cast holds because EntityType.VILLAGER was requested.
        Villager villager = (Villager) safeLoc.getWorld().spawnEntity(safeLoc, EntityType.VILLAGER);
        
        // Setze Namen und Eigenschaften
        villager.setCustomName(MessageUtil.colorize(data.name));
        villager.setCustomNameVisible(true);
        villager.setProfession(data.profession);
        villager.setVillagerLevel(5);
        villager.setAI(false); // Stationär
        villager.setInvulnerable(true);
        villager.setSilent(true);
        villager.setCollidable(false);
        // Keeps the villager from despawning when players move away.
        villager.setRemoveWhenFarAway(false);
        
        // Speichere Villager-ID im Metadata für Identifikation
        villager.setMetadata("cookie_villager", new FixedMetadataValue(plugin, data.id));
        
        // Recording the UUID lets removeAllVillagers find the entity later without holding a
        // reference.
        spawnedVillagers.add(villager.getUniqueId());
        
        plugin.getLogger().info("Spawned villager: " + data.name + " at " + safeLoc);
    }
    
    /**
     * Findet einen sicheren Ort für Villager
     */
    private Location findSafeLocation(Location location) {
        World world = location.getWorld();
        int x = location.getBlockX();
        // Only x and z are kept; y becomes the top block of that column plus one and x and z are
        // centred by +0.5, so column 10, −4 with its top block at 64 yields 10.5, 65, −3.5.
        int z = location.getBlockZ();
        
        // Finde den höchsten Block
        int y = world.getHighestBlockYAt(x, z);
        
        // Stelle sicher, dass Villager auf Blöcken spawnt (nicht in der Luft)
        return new Location(world, x + 0.5, y + 1, z + 0.5);
    }
    
    /**
     * Entfernt alle gespawnten Villager
     */
    public void removeAllVillagers() {
        for (UUID uuid : spawnedVillagers) {
            Entity entity = Bukkit.getEntity(uuid);
            // A missing or invalid entity is skipped, yet the list is cleared anyway, so it is no
            // longer tracked.
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedVillagers.clear();
    }
    
    /**
     * Entfernt alle Villager und spawnt sie nach einer Sekunde neu
     */
    public void respawnVillagers() {
        removeAllVillagers();
        // The 20-tick delay gives the removals a tick to take effect; spawnVillagers still defers
        // itself if the world is missing.
        Bukkit.getScheduler().runTaskLater(plugin, this::spawnVillagers, 20L);
    }
    
    /**
     * Gibt die Daten eines Villagers zurück
     */
    public VillagerData getVillagerData(String id) {
        return villagerData.get(id);
    }
    
    /**
     * Gibt die Villager-ID eines Cookie-Villagers zurück, sonst null
     */
    public String getVillagerType(Villager villager) {
        if (villager.hasMetadata("cookie_villager")) {
            // Reads the first metadata value, which spawnVillager sets to the config key.
            return villager.getMetadata("cookie_villager").get(0).asString();
        }
        return null;
    }
    
    /**
     * Prüft ob ein Entity ein Cookie-Villager ist
     */
    public boolean isCookieVillager(Entity entity) {
        // True only for villagers carrying the metadata key that spawnVillager attaches.
        return entity instanceof Villager && entity.hasMetadata("cookie_villager");
    }
    
    /**
     * Gibt die verfügbaren Items für einen Villager zurück
     */
    public List<String> getVillagerItems(String villagerId) {
        VillagerData data = villagerData.get(villagerId);
        // Unknown ids get a new empty list; known ids get the definition's own list.
        return data != null ? data.items : new ArrayList<>();
    }
    
    /**
     * Gibt die verfügbaren Upgrades für einen Villager zurück
     */
    public List<String> getVillagerUpgrades(String villagerId) {
        VillagerData data = villagerData.get(villagerId);
        // Same rule as the items lookup: a new empty list for unknown ids, the stored list
        // otherwise.
        return data != null ? data.upgrades : new ArrayList<>();
    }
    
    /**
     * Villager-Datenklasse
     */
    public static class VillagerData {
        public String id;
        public String name;
        public Villager.Profession profession;
        public String location;
        public List<String> items;
        public List<String> upgrades;
    }
}

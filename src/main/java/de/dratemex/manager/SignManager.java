/*
 * Keeps a map from sign block locations to target world names and persists it to signs.yml in the
 * plugin data folder. The constructor loads saved entries and then starts a repeating task that
 * redraws every registered sign from the game state and team counts. Creating or removing a sign
 * rewrites the whole file. Clicking a registered sign teleports the player into its target world
 * and adds them to the game, but only while the state is WAITING or STARTING. Signs whose block is
 * no longer a sign are dropped from the map during a redraw; the file keeps them until the next
 * save.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.GameState;
import de.dratemex.utils.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages join signs that teleport players to maps.
 * Format:
 *   Line 1: [Cookie]
 *   Line 2: Status (Waiting/Starting/Running/Resetting, or Not ready)
 *   Line 3: Player Count
 *   Line 4: Target World
 */
public class SignManager {

    private final DrateMex plugin;
    /**
     * Positional lookups scan block coordinates instead of using the map's own key equality,
     * because Location equality also compares exact fractional coordinates, yaw and pitch.
     */
    private final Map<Location, String> joinSigns; // Sign Location -> Target World Name
    private final File signsFile;
    /**
     * Handle of the repeating redraw task; stopUpdateTask cancels it and sets it back to null.
     */
    private BukkitTask updateTask;

    public SignManager(DrateMex plugin) {
        this.plugin = plugin;
        this.joinSigns = new HashMap<>();
        this.signsFile = new File(plugin.getDataFolder(), "signs.yml");

        // Signs are loaded before the timer is scheduled, so its first run already covers them.
        loadSigns();
        startUpdateTask();
    }

    // ==================== FILE MANAGEMENT ====================

    private void loadSigns() {
        // A missing file just leaves the map empty; nothing is created here.
        if (!signsFile.exists())
            return;

        FileConfiguration config = YamlConfiguration.loadConfiguration(signsFile);

        // In this format each child key under sign-data holds a location string and a
        // target-world. The child key names themselves only serve as iteration handles.
        if (config.contains("sign-data")) {
            for (String key : config.getConfigurationSection("sign-data").getKeys(false)) {
                String locStr = config.getString("sign-data." + key + ".location");
                String worldName = config.getString("sign-data." + key + ".target-world");

                Location loc = parseLocation(locStr);
                // Entries whose world is not loaded yet, or that have no target-world, are
                // skipped. Since saveSigns rewrites the file from the map, they are gone after the
                // next save.
                if (loc != null && worldName != null) {
                    joinSigns.put(loc, worldName);
                }
            }
        } else {
            // Old format (plain list of locations): every sign targets "cookie_world"
            List<String> signList = config.getStringList("join-signs");
            for (String locStr : signList) {
                Location loc = parseLocation(locStr);
                if (loc != null) {
                    joinSigns.put(loc, "cookie_world"); // Default world
                }
            }
        }

        plugin.getLogger().info("Loaded " + joinSigns.size() + " join signs.");
    }

    public void saveSigns() {
        FileConfiguration config = new YamlConfiguration();

        // Keys are renumbered sign0, sign1, … in map iteration order on every save. The file is
        // replaced as a whole, so an old join-signs list does not survive a save.
        int i = 0;
        for (Map.Entry<Location, String> entry : joinSigns.entrySet()) {
            config.set("sign-data.sign" + i + ".location", serializeLocation(entry.getKey()));
            config.set("sign-data.sign" + i + ".target-world", entry.getValue());
            i++;
        }

        try {
            config.save(signsFile);
        } catch (IOException e) {
            // On failure the in-memory map is unchanged; only the file is out of date.
            plugin.getLogger().severe("Could not save signs file!");
            e.printStackTrace();
        }
    }

    // ==================== SIGN MANAGEMENT ====================

    /**
     * Make a sign targeting a specific world.
     */
    public boolean createJoinSign(Location location, String targetWorld) {
        // Validate it's a sign block
        Block block = location.getBlock();
        // Nothing is stored unless the block state is a Sign, so callers get false for any other
        // block.
        if (!(block.getState() instanceof Sign)) {
            return false;
        }

        // Register the sign
        joinSigns.put(location, targetWorld);
        // Persisted before the first redraw, so the entry is on disk even if drawing has no
        // visible effect.
        saveSigns();

        // Update immediately
        updateSign(location);

        return true;
    }

    public boolean removeJoinSign(Location location) {
        // Find matching location in map keys
        Location toRemove = null;
        for (Location loc : joinSigns.keySet()) {
            // Matching by world and block coordinates lets a click position with fractions or
            // rotation find the stored key.
            if (loc.getWorld().equals(location.getWorld()) &&
                    loc.getBlockX() == location.getBlockX() &&
                    loc.getBlockY() == location.getBlockY() &&
                    loc.getBlockZ() == location.getBlockZ()) {
                toRemove = loc;
                break;
            }
        }

        if (toRemove != null) {
            // Removes the stored key object found by the scan, not the caller's location, which
            // may not be equal to it.
            joinSigns.remove(toRemove);
            saveSigns();
            return true;
        }
        return false;
    }

    public boolean isJoinSign(Location location) {
        for (Location loc : joinSigns.keySet()) {
            if (loc.getWorld().equals(location.getWorld()) &&
                    loc.getBlockX() == location.getBlockX() &&
                    loc.getBlockY() == location.getBlockY() &&
                    loc.getBlockZ() == location.getBlockZ()) {
                return true;
            }
        }
        return false;
    }

    public String getTargetWorld(Location location) {
        for (Map.Entry<Location, String> entry : joinSigns.entrySet()) {
            Location loc = entry.getKey();
            if (loc.getWorld().equals(location.getWorld()) &&
                    loc.getBlockX() == location.getBlockX() &&
                    loc.getBlockY() == location.getBlockY() &&
                    loc.getBlockZ() == location.getBlockZ()) {
                return entry.getValue();
            }
        }
        return null;
    }

    // ==================== INTERACTION ====================

    public void handleSignClick(Player player, Location location) {
        // Clicks on unregistered blocks return silently, with no message to the player.
        if (!isJoinSign(location))
            return;

        String targetWorldName = getTargetWorld(location);
        if (targetWorldName == null) {
            MessageUtil.send(player, "&cError: No target world for this sign!");
            return;
        }

        // A world that is not loaded counts as missing here, even if its folder exists.
        World targetWorld = Bukkit.getWorld(targetWorldName);
        if (targetWorld == null) {
            MessageUtil.send(player, "&cThe world '" + targetWorldName + "' does not exist!");
            MessageUtil.send(player, "&7Create it with: &e/ca createworld <teams> " + targetWorldName);
            return;
        }

        // Check generic availability
        GameState state = plugin.getGameManager().getGameState();

        if (state == GameState.WAITING || state == GameState.STARTING) {
            // Worked case: if the highest block at 0,0 is at y=70, the spawn becomes (0.5, 71,
            // 0.5); a result of 0 or less keeps the default y of 65.
            Location spawn = new Location(targetWorld, 0.5, 65, 0.5); // Safety defaults
            // Place the player on top of the highest block at 0,0
            int highestY = targetWorld.getHighestBlockYAt(0, 0);
            if (highestY > 0)
                spawn.setY(highestY + 1);

            player.teleport(spawn);
            // The player is teleported first and then registered with the game manager.
            plugin.getGameManager().addPlayer(player);

            MessageUtil.send(player, "&aYou joined the game in world '" + targetWorldName + "'!");
        } else {
            if (state == GameState.RUNNING) {
                MessageUtil.send(player, "&cThe game is already running!");
            } else {
                MessageUtil.send(player, "&eThe game is currently resetting...");
            }
        }
    }

    // ==================== UPDATES ====================

    private void startUpdateTask() {
        // First run after 20 ticks, then every 40 ticks, which is about 1 s and 2 s at 20 ticks
        // per second.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllSigns, 20L, 40L);
    }

    public void updateAllSigns() {
        // Clone keys to avoid CME if removing invalid
        for (Location loc : new ArrayList<>(joinSigns.keySet())) {
            updateSign(loc);
        }
    }

    public void updateSign(Location location) {
        Block block = location.getBlock();
        // This removal only touches the map; the file still lists the sign until saveSigns runs
        // again.
        if (!(block.getState() instanceof Sign sign)) {
            // Block is no longer a sign
            joinSigns.remove(location);
            return;
        }

        String targetWorld = joinSigns.get(location);
        // "???" is shown when the location has no entry in the map. Bukkit then finds no world, so
        // the status reads Not ready.
        if (targetWorld == null)
            targetWorld = "???";

        // Check world load status
        World world = Bukkit.getWorld(targetWorld);
        boolean worldExists = (world != null);

        // Get status
        GameState state = plugin.getGameManager().getGameState();

        // Player count
        int players = plugin.getTeamManager().getTotalPlayerCount();
        // Example: 4 active teams × 4 players per team gives a capacity of 16. A product of 0
        // falls back to 16, which avoids showing "/0".
        int maxPlayers = plugin.getTeamManager().getActiveTeamCount() * plugin.getConfigManager().getMaxPlayersPerTeam();

        if (maxPlayers == 0)
            maxPlayers = 16;

        // Map Status
        String statusLine;
        String statusColor;

        // A missing world overrides any game state on the status line.
        if (!worldExists) {
            statusLine = "Not ready";
            statusColor = "&8";
        } else {
            switch (state) {
                case WAITING -> {
                    statusLine = "Waiting...";
                    statusColor = "&a";
                }
                case STARTING -> {
                    statusLine = "Starting...";
                    statusColor = "&e";
                }
                case RUNNING -> {
                    statusLine = "Running";
                    statusColor = "&c";
                }
                // Every other GameState value is drawn as Resetting.
                default -> {
                    statusLine = "Resetting...";
                    statusColor = "&7";
                }
            }
        }

        // Only the front side is written; the back side keeps whatever text it had.
        sign.getSide(Side.FRONT).setLine(0, MessageUtil.colorize("&8[&6Cookie&8]"));
        sign.getSide(Side.FRONT).setLine(1, MessageUtil.colorize(statusColor + statusLine));
        sign.getSide(Side.FRONT).setLine(2, MessageUtil.colorize("&7" + players + "/" + maxPlayers));
        sign.getSide(Side.FRONT).setLine(3, MessageUtil.colorize("&e" + targetWorld));

        // The setLine calls change a state snapshot; update() writes it back to the block in the
        // world.
        sign.update();
    }

    public void stopUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    // ==================== SERIALIZATION ====================

    private String serializeLocation(Location loc) {
        // Stores block coordinates only, so fractions, yaw and pitch are lost. The result is the
        // "world,x,y,z" form that parseLocation reads.
        return loc.getWorld().getName() + "," +
                loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /**
     * Expects "world,x,y,z" with integer coordinates, as written by serializeLocation, e.g.
     * "lobby,10,64,-3". A wrong part count, an unparsable number or a world that is not loaded
     * gives null, and loadSigns skips that entry.
     */
    private Location parseLocation(String str) {
        String[] parts = str.split(",");
        if (parts.length != 4 || Bukkit.getWorld(parts[0]) == null)
            return null;

        // Any parse error, such as "10.5" in a coordinate, is turned into null instead of aborting
        // loadSigns.
        try {
            return new Location(
                    Bukkit.getWorld(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]));
        } catch (Exception e) {
            return null;
        }
    }

    public List<Location> getJoinSigns() {
        // Returns a copy, so callers cannot register or remove signs through this list.
        return new ArrayList<>(joinSigns.keySet());
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A world: its blocks, entities, spawn and rules. Its blocks are saved under region/ in its folder.
 */
public class World {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    private final String name;
    private final File folder;
    private final Map<Long, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private Location spawn;
    private long time;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean allowMonsters = true;
    private boolean allowAnimals = true;
    private boolean storm;
    private boolean loaded = true;

    /** A world in its folder; the spawn and blocks saved there are loaded back. */
    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        this.spawn = new Location(this, 0, 64, 0);
        File level = new File(folder, "level.dat");
        File saved = new File(folder, "region/blocks.txt");
        try {
            if (level.exists()) {
                String[] at = Files.readString(level.toPath()).trim().split("\\s+");
                if (at.length == 6) {
                    spawn = new Location(this, Double.parseDouble(at[1]), Double.parseDouble(at[2]),
                            Double.parseDouble(at[3]), Float.parseFloat(at[4]), Float.parseFloat(at[5]));
                }
            }
            if (saved.exists()) {
                for (String line : Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\t", -1);
                    String[] pos = parts[0].split(" ");
                    Block block = getBlockAt(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2]));
                    block.setType(Material.valueOf(pos[3]));
                    if (parts.length == 5 && block.getState() instanceof Sign sign) {
                        for (int i = 0; i < 4; i++) {
                            sign.setLine(i, parts[i + 1]);
                        }
                        sign.update();
                    }
                }
            }
            folder.mkdirs();
            writeLevel();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read world " + name, e);
        }
    }

    /** Writes level.dat: the world's name and spawn. */
    private void writeLevel() throws IOException {
        Files.writeString(new File(folder, "level.dat").toPath(), name + "\n" + spawn.getX() + " " + spawn.getY()
                + " " + spawn.getZ() + " " + spawn.getYaw() + " " + spawn.getPitch() + "\n");
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean getAllowMonsters() { return allowMonsters; }
    public boolean getAllowAnimals() { return allowAnimals; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }

    /** Sets whether monsters and animals spawn. */
    public void setSpawnFlags(boolean monsters, boolean animals) {
        this.allowMonsters = monsters;
        this.allowAnimals = animals;
    }

    /** Sets a rule's value. */
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    /** @return a rule's value, or null when it was never set */
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.get(rule);
    }

    /** @return where players appear in this world */
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    /** Moves the spawn. */
    public boolean setSpawnLocation(Location location) {
        spawn = location.clone();
        spawn.setWorld(this);
        return true;
    }

    /** @return the block at x, y, z; air where nothing was set */
    public Block getBlockAt(int x, int y, int z) {
        Block kept = blocks.get(key(x, y, z));
        return kept != null ? kept : new Block(this, x, y, z);
    }

    /** @return the block the world keeps for x, y, z, or null while that place is untouched air */
    public Block keptBlock(int x, int y, int z) {
        return blocks.get(key(x, y, z));
    }

    /** Keeps the block's state from now on; @return the block kept for its place */
    public Block keepBlock(Block block) {
        return blocks.computeIfAbsent(key(block.getX(), block.getY(), block.getZ()), k -> block);
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** @return the block at the location */
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** @return the y of the highest block that is not air in the column, or the bottom of the world */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y; y > MIN_Y; y--) {
            Block block = blocks.get(key(x, y, z));
            if (block != null && block.getType() != Material.AIR) {
                return y;
            }
        }
        return MIN_Y;
    }

    /** @return the entities in the world, players not included */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** @return the online players in the world */
    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                result.add(player);
            }
        }
        return result;
    }

    /** Adds an entity that already stands here. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** Takes an entity out of the world. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Spawns an entity of the kind; a villager's spawn is announced with reason CUSTOM. */
    public Entity spawnEntity(Location location, EntityType type) {
        return switch (type) {
            case VILLAGER -> spawn(location, Villager.class);
            case ARMOR_STAND -> spawn(location, ArmorStand.class);
            case PRIMED_TNT -> spawn(location, TNTPrimed.class);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
    }

    /** Spawns an entity of the class. */
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    /** Spawns an entity of the class, set up by the function before it is added. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<T> function) {
        return spawn(location, type, function, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /**
     * Spawns an entity for the reason; a villager, or any natural spawn, fires CreatureSpawnEvent
     * first and is not added when it is cancelled.
     */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<T> function,
            CreatureSpawnEvent.SpawnReason reason) {
        Location at = location.clone();
        at.setWorld(this);
        Entity entity;
        if (type == Villager.class) {
            entity = new Villager(UUID.randomUUID(), at);
        } else if (type == ArmorStand.class) {
            entity = new ArmorStand(UUID.randomUUID(), at);
        } else if (type == TNTPrimed.class) {
            entity = new TNTPrimed(UUID.randomUUID(), at);
        } else {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        }
        T spawned = type.cast(entity);
        if (function != null) {
            function.accept(spawned);
        }
        if (entity instanceof Villager || reason != CreatureSpawnEvent.SpawnReason.CUSTOM) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(entity, reason);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.remove();
                return spawned;
            }
        }
        entities.add(entity);
        return spawned;
    }

    /** Drops an item stack at the location. */
    public Item dropItem(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        Item dropped = new Item(UUID.randomUUID(), at, item);
        entities.add(dropped);
        return dropped;
    }

    /** Shows particles; the stand-in shows nothing. */
    public void spawnParticle(Particle particle, Location location, int count, Object... details) {
    }

    /** Plays a sound; the stand-in plays nothing. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Counts primed TNT down; at zero it explodes: EntityExplodeEvent with the blocks within 3
     * blocks that are not air, and those left in its list turn to air.
     */
    public void tick() {
        for (Entity entity : getEntities()) {
            if (!(entity instanceof TNTPrimed tnt)) {
                continue;
            }
            tnt.setFuseTicks(tnt.getFuseTicks() - 1);
            if (tnt.getFuseTicks() > 0) {
                continue;
            }
            tnt.remove();
            Location center = tnt.getLocation();
            List<Block> hit = new ArrayList<>();
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        Block block = getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                        if (block.getType() != Material.AIR && dx * dx + dy * dy + dz * dz <= 9) {
                            hit.add(block);
                        }
                    }
                }
            }
            EntityExplodeEvent event = new EntityExplodeEvent(tnt, center, hit);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                event.blockList().forEach(block -> block.setType(Material.AIR));
            }
        }
    }

    /** Writes the world's blocks to region/blocks.txt in its folder. */
    public void save() {
        StringBuilder out = new StringBuilder();
        for (Block block : blocks.values()) {
            if (block.getType() == Material.AIR) {
                continue;
            }
            out.append(block.getX()).append(' ').append(block.getY()).append(' ').append(block.getZ())
                    .append(' ').append(block.getType().name());
            if (block.getState() instanceof Sign sign) {
                for (int i = 0; i < 4; i++) {
                    out.append('\t').append(sign.getLine(i).replace('\t', ' ').replace('\n', ' '));
                }
            }
            out.append('\n');
        }
        try {
            writeLevel();
            File region = new File(folder, "region");
            region.mkdirs();
            Files.writeString(new File(region, "blocks.txt").toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save world " + name, e);
        }
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}

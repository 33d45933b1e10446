/*
 * Runs team-owned cookie machines: it sells them through a chest menu, places them as block
 * structures built step by step, and drops cookie items from them on a timer. A purchase takes
 * team cookies and hands over a nether star whose display name carries the machine's name.
 * placeMachine reads that name back to find the MachineType, and then places the structure's
 * blocks one per scheduler run. Only after the last block is the Machine put into the machines map
 * and given an armor-stand hologram. A repeating task started by startProduction walks that map
 * every tick, counts each machine up to its interval, and then drops its cookies. Upgrades raise a
 * machine's level, which scales its output and the text on its hologram.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Holds the live machines and the fixed catalogue of machine types, and owns the one repeating
 * production task.
 */
public class MachineManager {
    
    private final DrateMex plugin;
    /**
     * Keyed by the exact Location passed to placeMachine, so lookups succeed only with a Location
     * equal to that key. Entries are added only in the build-completion callback, and removed only
     * by removeAllMachines and clearAllMachines.
     */
    private final Map<Location, Machine> machines;
    /**
     * List order is the shop order: the first entry goes to slot 11. purchaseMachine picks a type
     * by its index in this list.
     */
    private final List<MachineType> machineTypes;
    /**
     * Null until startProduction runs and again after stopProduction or clearAllMachines. Keeping
     * the handle lets a restart cancel the old timer first, so machines are never counted twice
     * per tick.
     */
    private BukkitTask productionTask;
    
    public MachineManager(DrateMex plugin) {
        this.plugin = plugin;
        this.machines = new HashMap<>();
        this.machineTypes = new ArrayList<>();
        initMachineTypes();
    }
    
    /**
     * The arguments are id, display name, shop icon, cost in team cookies, base cookies per drop,
     * ticks between drops, particle, and structure key. For example, the fountain costs 30 and
     * drops 1 cookie every 100 ticks, and the nexus costs 3000 and drops 30 every 30 ticks.
     */
    private void initMachineTypes() {
        machineTypes.add(new MachineType("fountain", "&e&lSmall Fountain", 
            Material.PRISMARINE, 30, 1, 100, Particle.DRIP_WATER, "fountain"));
        machineTypes.add(new MachineType("oven", "&6&lCookie Oven", 
            Material.BRICK, 80, 2, 80, Particle.FLAME, "oven"));
        machineTypes.add(new MachineType("altar", "&d&lMagic Altar", 
            Material.PURPUR_BLOCK, 200, 4, 60, Particle.ENCHANTMENT_TABLE, "altar"));
        machineTypes.add(new MachineType("temple", "&e&lGolden Temple", 
            Material.GOLD_BLOCK, 500, 8, 50, Particle.TOTEM, "temple"));
        machineTypes.add(new MachineType("reactor", "&b&lDiamond Reactor", 
            Material.DIAMOND_BLOCK, 1200, 15, 40, Particle.END_ROD, "reactor"));
        machineTypes.add(new MachineType("nexus", "&c&l&kX&r &c&lUltimate Nexus &c&l&kX", 
            Material.BEACON, 3000, 30, 30, Particle.DRAGON_BREATH, "nexus"));
    }
    
    public void openMachineShop(Player player) {
        // The inventory is built before the team check, but it is only opened after the check
        // passes, so a player without a team gets just the message.
        Inventory inv = Bukkit.createInventory(null, 27, MessageUtil.colorize("&6&lMachine Shop"));
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        
        if (team == null) {
            MessageUtil.send(player, "&cYou must be in a team!");
            return;
        }
        
        // Fill background
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);
        // Every one of the 27 slots gets the same blank-named pane first, so the machine items
        // placed after this overwrite panes rather than fill empty slots.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }
        
        // Slots start at 11 and count up by one per type, so the six types fill slots 11 to 16 on
        // the middle row.
        int slot = 11;
        for (MachineType type : machineTypes) {
            // The lore is a snapshot of the team's cookie count when the menu opens, and it does
            // not refresh while the menu stays open.
            ItemStack item = createMachineItem(type, team);
            inv.setItem(slot++, item);
        }
        
        player.openInventory(inv);
    }
    
    private ItemStack createMachineItem(MachineType type, Team team) {
        ItemStack item = new ItemStack(type.material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(type.displayName));
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(MessageUtil.colorize("&7Produces: &e" + type.cookiesPerTick + " Cookies"));
        // The interval is shown in seconds at 20 ticks per second, so the fountain's 100 ticks
        // displays as 5.0s and the nexus's 30 ticks as 1.5s.
        lore.add(MessageUtil.colorize("&7Intervall: &e" + (type.tickInterval / 20.0) + "s"));
        lore.add("");
        lore.add(MessageUtil.colorize("&6Cost: &e" + type.cost + " Team Cookies"));
        lore.add("");
        lore.add(MessageUtil.colorize("&7Team Cookies: &e" + team.getTeamCookies()));
        lore.add("");
        
        // A team holding exactly the cost counts as able to buy, which matches the strict
        // less-than test in purchaseMachine.
        if (team.getTeamCookies() >= type.cost) {
            lore.add(MessageUtil.colorize("&aClick to buy!"));
        } else {
            lore.add(MessageUtil.colorize("&cNot enough cookies!"));
        }
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    public boolean purchaseMachine(Player player, int typeIndex) {
        // An out-of-range index returns false without any message to the player, unlike the cookie
        // check below.
        if (typeIndex < 0 || typeIndex >= machineTypes.size()) return false;
        
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) return false;
        
        MachineType type = machineTypes.get(typeIndex);
        // The balance is checked here and then reduced on the next step within the same call, so
        // the team is charged only when it can cover the full cost.
        if (team.getTeamCookies() < type.cost) {
            MessageUtil.send(player, "&cNot enough team cookies!");
            return false;
        }
        
        team.removeCookies(type.cost);
        
        ItemStack spawnItem = createMachineSpawnItem(type, team);
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // feet, so the purchased item is not lost when the inventory is full.
        player.getInventory().addItem(spawnItem).values()
                .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        MessageUtil.send(player, "&a" + type.displayName + " &agekauft!");
        MessageUtil.send(player, "&7Place the item in your base on the &eiron block area&7!");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
        
        return true;
    }
    
    private ItemStack createMachineSpawnItem(MachineType type, Team team) {
        // The star carries the machine's colorized name plus a suffix, and placeMachine depends on
        // that name to recognise the type.
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(type.displayName + " &7[Right-Click]"));
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(MessageUtil.colorize("&7Type: &e" + type.structureType));
        lore.add(MessageUtil.colorize("&7Produces: &e" + type.cookiesPerTick + " Cookies"));
        lore.add(MessageUtil.colorize("&7Place in your base!"));
        lore.add("");
        lore.add(MessageUtil.colorize("&eRight-click to place"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    public boolean placeMachine(Player player, Location location, ItemStack item) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou must be in a team!");
            return false;
        }
        
        // The type is found by substring match on the colorized display name, and the first type
        // in list order whose name appears wins. An item whose name contains no type name is
        // rejected as invalid.
        String itemName = item.getItemMeta().getDisplayName();
        MachineType type = null;
        for (MachineType mt : machineTypes) {
            if (itemName.contains(MessageUtil.colorize(mt.displayName))) {
                type = mt;
                break;
            }
        }
        
        if (type == null) {
            MessageUtil.send(player, "&cInvalid machine!");
            return false;
        }
        
        // Build start effect
        MessageUtil.send(player, "&e" + type.displayName + " &eis being built...");
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.2f);
        
        // Animated structure building
        final MachineType finalType = type;
        // The machine is registered only inside the completion callback. Until the last block is
        // set, isMachine and getMachineAt return nothing for this location and the machine
        // produces nothing.
        buildStructureAnimated(location, finalType, team, () -> {
            // Add machine to list after animation
            Machine machine = new Machine(location, team.getId(), finalType);
            // HashMap.put replaces any earlier machine stored under an equal location.
            machines.put(location, machine);
            
            // Spawn hologram
            spawnMachineHologram(machine);
            
            // Success effects
            MessageUtil.send(player, "&a" + finalType.displayName + " &afinished building!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            location.getWorld().spawnParticle(Particle.TOTEM, location.clone().add(0.5, 2, 0.5), 50, 1.5, 1.5, 1.5);
        });
        
        return true;
    }
    
    /**
     * Baut Struktur animiert Block für Block
     */
    private void buildStructureAnimated(Location center, MachineType type, Team team, Runnable onComplete) {
        // The full block list is computed up front from the centre's block coordinates and the
        // team's materials, so team colours are fixed at the moment placement starts.
        List<BlockPlacement> blocks = getStructureBlocks(center, type, team);
        // A one-element array lets the anonymous runnable advance its position, since captured
        // locals must be effectively final.
        final int[] index = {0};
        
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                // The run after the last block cancels the timer and then fires onComplete. An
                // empty list therefore completes on the very first run, with no blocks set.
                if (index[0] >= blocks.size()) {
                    this.cancel();
                    onComplete.run();
                    return;
                }
                
                BlockPlacement bp = blocks.get(index[0]);
                // Blocks are set in list order, so a later entry at the same position overwrites
                // an earlier one. The structure methods below rely on this for their centre
                // pieces.
                bp.location.getBlock().setType(bp.material);
                bp.location.getWorld().playSound(bp.location, Sound.BLOCK_STONE_PLACE, 0.5f, 1.2f);
                bp.location.getWorld().spawnParticle(Particle.CLOUD, bp.location.clone().add(0.5, 0.5, 0.5), 3, 0.2, 0.2, 0.2, 0.01);
                index[0]++;
            }
        }.runTaskTimer(plugin, 5L, 4L);
    }
    
    /**
     * One queued block change: the location to set and the material to put there.
     */
    private static class BlockPlacement {
        final Location location;
        final Material material;
        
        BlockPlacement(Location location, Material material) {
            this.location = location;
            this.material = material;
        }
    }
    
    /**
     * Gibt alle Blöcke einer Struktur zurück (für animierten Bau)
     */
    private List<BlockPlacement> getStructureBlocks(Location center, MachineType type, Team team) {
        // Centre coordinates are truncated to block coordinates, so every offset below is whole
        // blocks from the block the machine was placed on.
        List<BlockPlacement> blocks = new ArrayList<>();
        World world = center.getWorld();
        int x = center.getBlockX();
        int y = center.getBlockY();
        int z = center.getBlockZ();
        Material teamGlass = team.getGlassMaterial();
        Material teamWool = team.getWoolMaterial();
        
        // There is no default branch, so an unknown structureType yields an empty list and the
        // build finishes with no blocks.
        switch (type.structureType) {
            case "fountain" -> addFountainBlocks(blocks, world, x, y, z, teamGlass);
            case "oven" -> addOvenBlocks(blocks, world, x, y, z, teamWool);
            case "altar" -> addAltarBlocks(blocks, world, x, y, z, teamGlass);
            case "temple" -> addTempleBlocks(blocks, world, x, y, z, teamGlass);
            case "reactor" -> addReactorBlocks(blocks, world, x, y, z, teamGlass, teamWool);
            case "nexus" -> addNexusBlocks(blocks, world, x, y, z, teamGlass, teamWool);
        }
        
        return blocks;
    }
    
    /**
     * Fountain, 20 blocks in total: a 3x3 quartz base, four team-glass corners, four stairs and a
     * three-block centre column topped by a sea lantern.
     */
    private void addFountainBlocks(List<BlockPlacement> blocks, World w, int x, int y, int z, Material teamGlass) {
        // Base
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The loop walks 5x5, but only the inner 3x3 gets quartz. The ring positions stay
                // untouched except for the four glass corners added next.
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                    blocks.add(new BlockPlacement(new Location(w, x + dx, y, z + dz), Material.QUARTZ_BLOCK));
                }
            }
        }
        // Corner glass
        blocks.add(new BlockPlacement(new Location(w, x - 2, y, z - 2), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x + 2, y, z - 2), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x - 2, y, z + 2), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x + 2, y, z + 2), teamGlass));
        // Stairs
        blocks.add(new BlockPlacement(new Location(w, x - 1, y + 1, z - 1), Material.QUARTZ_STAIRS));
        blocks.add(new BlockPlacement(new Location(w, x + 1, y + 1, z - 1), Material.QUARTZ_STAIRS));
        blocks.add(new BlockPlacement(new Location(w, x - 1, y + 1, z + 1), Material.QUARTZ_STAIRS));
        blocks.add(new BlockPlacement(new Location(w, x + 1, y + 1, z + 1), Material.QUARTZ_STAIRS));
        // Center
        blocks.add(new BlockPlacement(new Location(w, x, y + 1, z), Material.QUARTZ_PILLAR));
        blocks.add(new BlockPlacement(new Location(w, x, y + 2, z), Material.QUARTZ_PILLAR));
        blocks.add(new BlockPlacement(new Location(w, x, y + 3, z), Material.SEA_LANTERN));
    }
    
    private void addOvenBlocks(List<BlockPlacement> blocks, World w, int x, int y, int z, Material teamWool) {
        // Base
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y, z + dz), Material.BRICKS));
            }
        }
        // Walls
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 1, z + dz), Material.BRICKS));
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 2, z + dz), Material.BRICKS));
            }
        }
        // Fire
        blocks.add(new BlockPlacement(new Location(w, x, y + 1, z), Material.MAGMA_BLOCK));
        blocks.add(new BlockPlacement(new Location(w, x, y + 2, z), Material.CAMPFIRE));
        // Chimney
        for (int dy = 3; dy <= 5; dy++) {
            blocks.add(new BlockPlacement(new Location(w, x - 1, y + dy, z), Material.BRICK_WALL));
            blocks.add(new BlockPlacement(new Location(w, x + 1, y + dy, z), Material.BRICK_WALL));
        }
        // Pillars
        for (int dy = 1; dy <= 4; dy++) {
            blocks.add(new BlockPlacement(new Location(w, x - 2, y + dy, z - 2), teamWool));
            blocks.add(new BlockPlacement(new Location(w, x + 2, y + dy, z - 2), teamWool));
            blocks.add(new BlockPlacement(new Location(w, x - 2, y + dy, z + 2), teamWool));
            blocks.add(new BlockPlacement(new Location(w, x + 2, y + dy, z + 2), teamWool));
        }
        // Top lanterns
        blocks.add(new BlockPlacement(new Location(w, x - 2, y + 5, z - 2), Material.LANTERN));
        blocks.add(new BlockPlacement(new Location(w, x + 2, y + 5, z - 2), Material.LANTERN));
        blocks.add(new BlockPlacement(new Location(w, x - 2, y + 5, z + 2), Material.LANTERN));
        blocks.add(new BlockPlacement(new Location(w, x + 2, y + 5, z + 2), Material.LANTERN));
    }
    
    /**
     * Altar: stepped purpur layers of 7x7, 5x5 and 3x3, an enchanting table on top, and eight
     * four-block posts around the outer edge.
     */
    private void addAltarBlocks(List<BlockPlacement> blocks, World w, int x, int y, int z, Material teamGlass) {
        // Base
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y, z + dz), Material.PURPUR_BLOCK));
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 1, z + dz), Material.PURPUR_PILLAR));
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 2, z + dz), Material.END_STONE_BRICKS));
            }
        }
        blocks.add(new BlockPlacement(new Location(w, x, y + 3, z), Material.ENCHANTING_TABLE));
        // Bookshelves
        int[][] bookPos = {{-3, -3}, {3, -3}, {-3, 3}, {3, 3}, {-3, 0}, {3, 0}, {0, -3}, {0, 3}};
        for (int[] pos : bookPos) {
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 1, z + pos[1]), Material.BOOKSHELF));
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 2, z + pos[1]), Material.BOOKSHELF));
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 3, z + pos[1]), teamGlass));
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 4, z + pos[1]), Material.AMETHYST_CLUSTER));
        }
    }
    
    /**
     * Temple: stepped layers of 7x7 gold, 5x5 sandstone and 3x3 iron, with a beacon, a six-block
     * team-glass cap, and four sandstone-wall corner pillars topped with glowstone.
     */
    private void addTempleBlocks(List<BlockPlacement> blocks, World w, int x, int y, int z, Material teamGlass) {
        // Square structure
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y, z + dz), Material.GOLD_BLOCK));
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 1, z + dz), Material.SANDSTONE));
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 2, z + dz), Material.IRON_BLOCK));
            }
        }
        blocks.add(new BlockPlacement(new Location(w, x, y + 3, z), Material.BEACON));
        // Glass dome
        blocks.add(new BlockPlacement(new Location(w, x, y + 4, z), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x - 1, y + 4, z), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x + 1, y + 4, z), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x, y + 4, z - 1), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x, y + 4, z + 1), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x, y + 5, z), teamGlass));
        // Pillars
        int[][] pillarPos = {{-3, -3}, {3, -3}, {-3, 3}, {3, 3}};
        for (int[] pos : pillarPos) {
            for (int dy = 1; dy <= 5; dy++) {
                blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + dy, z + pos[1]), Material.SANDSTONE_WALL));
            }
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 6, z + pos[1]), Material.GLOWSTONE));
        }
    }
    
    private void addReactorBlocks(List<BlockPlacement> blocks, World w, int x, int y, int z, Material teamGlass, Material teamWool) {
        // Round base
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= 3) blocks.add(new BlockPlacement(new Location(w, x + dx, y, z + dz), Material.IRON_BLOCK));
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 1, z + dz), Material.POLISHED_DEEPSLATE));
            }
        }
        // A four-block diamond column from y+2 to y+5 on top of the 5x5 deepslate layer. The sea
        // lantern added next replaces the y+3 block.
        for (int dy = 2; dy <= 5; dy++) {
            blocks.add(new BlockPlacement(new Location(w, x, y + dy, z), Material.DIAMOND_BLOCK));
        }
        blocks.add(new BlockPlacement(new Location(w, x, y + 3, z), Material.SEA_LANTERN));
        // The conduit sits one block above the column top at y+6.
        blocks.add(new BlockPlacement(new Location(w, x, y + 6, z), Material.CONDUIT));
        // Energy pillars
        for (int dy = 2; dy <= 5; dy++) {
            blocks.add(new BlockPlacement(new Location(w, x - 2, y + dy, z), teamGlass));
            blocks.add(new BlockPlacement(new Location(w, x + 2, y + dy, z), teamGlass));
            blocks.add(new BlockPlacement(new Location(w, x, y + dy, z - 2), teamGlass));
            blocks.add(new BlockPlacement(new Location(w, x, y + dy, z + 2), teamGlass));
        }
        // Outer pillars
        int[][] reactorPillars = {{-3, -3}, {3, -3}, {-3, 3}, {3, 3}};
        for (int[] pos : reactorPillars) {
            for (int dy = 1; dy <= 4; dy++) {
                blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + dy, z + pos[1]), Material.IRON_BLOCK));
            }
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 5, z + pos[1]), teamWool));
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 6, z + pos[1]), Material.END_ROD));
        }
    }
    
    /**
     * Nexus: a round obsidian base of radius 4, square layers narrowing from 7x7 to 3x3, a beacon
     * under a team-glass cap, and four quartz pillars.
     */
    private void addNexusBlocks(List<BlockPlacement> blocks, World w, int x, int y, int z, Material teamGlass, Material teamWool) {
        // Massive multi-layer base
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                // At radius 4, axis points like (4, 0) are included, while corners like (4, 4) at
                // about 5.66 and points like (3, 3) at about 4.24 are not.
                if (dist <= 4) blocks.add(new BlockPlacement(new Location(w, x + dx, y, z + dz), Material.OBSIDIAN));
            }
        }
        // Layered structure
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 1, z + dz), Material.CRYING_OBSIDIAN));
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 2, z + dz), Material.NETHERITE_BLOCK));
            }
        }
        // Two 3x3 layers in a row, diamond at y+3 and gold at y+4, so the beacon at y+5 stands on
        // a 3x3 gold top.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 3, z + dz), Material.DIAMOND_BLOCK));
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.add(new BlockPlacement(new Location(w, x + dx, y + 4, z + dz), Material.GOLD_BLOCK));
            }
        }
        blocks.add(new BlockPlacement(new Location(w, x, y + 5, z), Material.BEACON));
        // Glass dome
        blocks.add(new BlockPlacement(new Location(w, x, y + 6, z), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x - 1, y + 6, z), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x + 1, y + 6, z), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x, y + 6, z - 1), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x, y + 6, z + 1), teamGlass));
        blocks.add(new BlockPlacement(new Location(w, x, y + 7, z), teamGlass));
        // Massive pillars
        int[][] nexusPillars = {{-4, -4}, {4, -4}, {-4, 4}, {4, 4}};
        for (int[] pos : nexusPillars) {
            for (int dy = 1; dy <= 6; dy++) {
                blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + dy, z + pos[1]), Material.QUARTZ_PILLAR));
            }
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 7, z + pos[1]), teamWool));
            blocks.add(new BlockPlacement(new Location(w, x + pos[0], y + 8, z + pos[1]), Material.AMETHYST_CLUSTER));
        }
    }
    
    private void buildStructure(Location center, MachineType type, Team team) {
        World world = center.getWorld();
        int x = center.getBlockX();
        int y = center.getBlockY();
        int z = center.getBlockZ();
        
        switch (type.structureType) {
            case "fountain" -> buildFountain(world, x, y, z, team);
            case "oven" -> buildOven(world, x, y, z, team);
            case "altar" -> buildAltar(world, x, y, z, team);
            case "temple" -> buildTemple(world, x, y, z, team);
            case "reactor" -> buildReactor(world, x, y, z, team);
            case "nexus" -> buildNexus(world, x, y, z, team);
        }
    }
    
    private void buildFountain(World world, int x, int y, int z, Team team) {
        Material teamBlock = team.getWoolMaterial();
        Material teamGlass = team.getGlassMaterial();
        
        // Round base
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= 3) {
                    if (dist > 2.5) {
                        world.getBlockAt(x + dx, y, z + dz).setType(teamBlock);
                    } else {
                        world.getBlockAt(x + dx, y, z + dz).setType(Material.QUARTZ_BLOCK);
                    }
                }
            }
        }
        
        // Inner basin
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) == 1 || Math.abs(dz) == 1) {
                    world.getBlockAt(x + dx, y + 1, z + dz).setType(Material.PRISMARINE_BRICKS);
                }
            }
        }
        
        // Water feature
        world.getBlockAt(x, y + 1, z).setType(Material.WATER);
        
        // Center pillar
        world.getBlockAt(x, y + 2, z).setType(Material.PRISMARINE_WALL);
        world.getBlockAt(x, y + 3, z).setType(Material.PRISMARINE_WALL);
        world.getBlockAt(x, y + 4, z).setType(Material.SEA_LANTERN);
        
        // Decorative glass
        world.getBlockAt(x - 2, y + 1, z - 2).setType(teamGlass);
        world.getBlockAt(x + 2, y + 1, z - 2).setType(teamGlass);
        world.getBlockAt(x - 2, y + 1, z + 2).setType(teamGlass);
        world.getBlockAt(x + 2, y + 1, z + 2).setType(teamGlass);
    }
    
    private void buildOven(World world, int x, int y, int z, Team team) {
        Material teamBlock = team.getWoolMaterial();
        
        // Large base platform
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                world.getBlockAt(x + dx, y, z + dz).setType(Material.DEEPSLATE_BRICKS);
            }
        }
        
        // Oven structure
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.getBlockAt(x + dx, y + 1, z + dz).setType(Material.BRICKS);
                world.getBlockAt(x + dx, y + 2, z + dz).setType(Material.BRICKS);
                world.getBlockAt(x + dx, y + 3, z + dz).setType(Material.BRICK_SLAB);
            }
        }
        
        // Front opening
        world.getBlockAt(x, y + 1, z - 2).setType(Material.AIR);
        world.getBlockAt(x - 1, y + 1, z - 2).setType(Material.AIR);
        world.getBlockAt(x + 1, y + 1, z - 2).setType(Material.AIR);
        
        // Fire inside
        world.getBlockAt(x, y + 1, z - 1).setType(Material.CAMPFIRE);
        world.getBlockAt(x, y + 2, z - 1).setType(Material.MAGMA_BLOCK);
        
        // Chimney
        for (int dy = 3; dy <= 6; dy++) {
            world.getBlockAt(x - 1, y + dy, z + 1).setType(Material.BRICK_WALL);
            world.getBlockAt(x + 1, y + dy, z + 1).setType(Material.BRICK_WALL);
        }
        world.getBlockAt(x - 1, y + 7, z + 1).setType(Material.CAMPFIRE);
        world.getBlockAt(x + 1, y + 7, z + 1).setType(Material.CAMPFIRE);
        
        // Team colored corners
        for (int dy = 1; dy <= 3; dy++) {
            world.getBlockAt(x - 3, y + dy, z - 3).setType(teamBlock);
            world.getBlockAt(x + 3, y + dy, z - 3).setType(teamBlock);
            world.getBlockAt(x - 3, y + dy, z + 3).setType(teamBlock);
            world.getBlockAt(x + 3, y + dy, z + 3).setType(teamBlock);
        }
        world.getBlockAt(x - 3, y + 4, z - 3).setType(Material.LANTERN);
        world.getBlockAt(x + 3, y + 4, z - 3).setType(Material.LANTERN);
        world.getBlockAt(x - 3, y + 4, z + 3).setType(Material.LANTERN);
        world.getBlockAt(x + 3, y + 4, z + 3).setType(Material.LANTERN);
    }
    
    private void buildAltar(World world, int x, int y, int z, Team team) {
        Material teamBlock = team.getWoolMaterial();
        Material teamGlass = team.getGlassMaterial();
        
        // Circular platform
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= 4) {
                    world.getBlockAt(x + dx, y, z + dz).setType(Material.CRYING_OBSIDIAN);
                }
            }
        }
        
        // Middle ring
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (Math.abs(dx) <= 3 && Math.abs(dz) <= 3) {
                    world.getBlockAt(x + dx, y + 1, z + dz).setType(Material.PURPUR_BLOCK);
                }
            }
        }
        
        // Altar pedestal
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.getBlockAt(x + dx, y + 2, z + dz).setType(Material.PURPUR_PILLAR);
            }
        }
        
        // Center altar
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.getBlockAt(x + dx, y + 3, z + dz).setType(Material.AMETHYST_BLOCK);
            }
        }
        world.getBlockAt(x, y + 4, z).setType(Material.ENCHANTING_TABLE);
        
        // Magical bookshelves
        int[][] bookPos = {{-2, -2}, {2, -2}, {-2, 2}, {2, 2}, {-2, 0}, {2, 0}, {0, -2}, {0, 2}};
        for (int[] pos : bookPos) {
            world.getBlockAt(x + pos[0], y + 3, z + pos[1]).setType(teamGlass);
            world.getBlockAt(x + pos[0], y + 4, z + pos[1]).setType(Material.BOOKSHELF);
            world.getBlockAt(x + pos[0], y + 5, z + pos[1]).setType(Material.BOOKSHELF);
        }
        
        // Corner pillars
        for (int dy = 1; dy <= 5; dy++) {
            world.getBlockAt(x - 4, y + dy, z - 4).setType(Material.PURPUR_PILLAR);
            world.getBlockAt(x + 4, y + dy, z - 4).setType(Material.PURPUR_PILLAR);
            world.getBlockAt(x - 4, y + dy, z + 4).setType(Material.PURPUR_PILLAR);
            world.getBlockAt(x + 4, y + dy, z + 4).setType(Material.PURPUR_PILLAR);
        }
        world.getBlockAt(x - 4, y + 6, z - 4).setType(teamBlock);
        world.getBlockAt(x + 4, y + 6, z - 4).setType(teamBlock);
        world.getBlockAt(x - 4, y + 6, z + 4).setType(teamBlock);
        world.getBlockAt(x + 4, y + 6, z + 4).setType(teamBlock);
        
        // Magic lights
        world.getBlockAt(x - 4, y + 7, z - 4).setType(Material.SOUL_LANTERN);
        world.getBlockAt(x + 4, y + 7, z - 4).setType(Material.SOUL_LANTERN);
        world.getBlockAt(x - 4, y + 7, z + 4).setType(Material.SOUL_LANTERN);
        world.getBlockAt(x + 4, y + 7, z + 4).setType(Material.SOUL_LANTERN);
        
        // Crystal on top
        world.getBlockAt(x, y + 7, z).setType(Material.AMETHYST_CLUSTER);
        world.getBlockAt(x - 1, y + 6, z).setType(Material.SMALL_AMETHYST_BUD);
        world.getBlockAt(x + 1, y + 6, z).setType(Material.SMALL_AMETHYST_BUD);
        world.getBlockAt(x, y + 6, z - 1).setType(Material.SMALL_AMETHYST_BUD);
        world.getBlockAt(x, y + 6, z + 1).setType(Material.SMALL_AMETHYST_BUD);
    }
    
    private void buildTemple(World world, int x, int y, int z, Team team) {
        Material teamBlock = team.getWoolMaterial();
        Material teamGlass = team.getGlassMaterial();
        
        // Grand platform with steps
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= 5) world.getBlockAt(x + dx, y, z + dz).setType(Material.SMOOTH_SANDSTONE);
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                world.getBlockAt(x + dx, y + 1, z + dz).setType(Material.CUT_SANDSTONE);
            }
        }
        
        // Main temple structure
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                world.getBlockAt(x + dx, y + 2, z + dz).setType(Material.CHISELED_SANDSTONE);
            }
        }
        
        // Inner sanctum
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.getBlockAt(x + dx, y + 3, z + dz).setType(Material.GOLD_BLOCK);
            }
        }
        world.getBlockAt(x, y + 4, z).setType(Material.LODESTONE);
        world.getBlockAt(x, y + 5, z).setType(Material.BEACON);
        
        // Golden accents
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    world.getBlockAt(x + dx, y + 4, z + dz).setType(Material.GLOWSTONE);
                }
            }
        }
        
        // Pillars around
        int[][] pillarPos = {{-4, -4}, {4, -4}, {-4, 4}, {4, 4}, {-4, 0}, {4, 0}, {0, -4}, {0, 4}};
        for (int[] pos : pillarPos) {
            for (int dy = 2; dy <= 7; dy++) {
                world.getBlockAt(x + pos[0], y + dy, z + pos[1]).setType(Material.SANDSTONE_WALL);
            }
            world.getBlockAt(x + pos[0], y + 8, z + pos[1]).setType(teamBlock);
        }
        
        // Connecting beams
        for (int dx = -4; dx <= 4; dx++) {
            world.getBlockAt(x + dx, y + 8, z - 4).setType(Material.SANDSTONE_SLAB);
            world.getBlockAt(x + dx, y + 8, z + 4).setType(Material.SANDSTONE_SLAB);
        }
        for (int dz = -4; dz <= 4; dz++) {
            world.getBlockAt(x - 4, y + 8, z + dz).setType(Material.SANDSTONE_SLAB);
            world.getBlockAt(x + 4, y + 8, z + dz).setType(Material.SANDSTONE_SLAB);
        }
        
        // Central dome
        world.getBlockAt(x, y + 7, z).setType(teamGlass);
        world.getBlockAt(x - 1, y + 6, z).setType(teamGlass);
        world.getBlockAt(x + 1, y + 6, z).setType(teamGlass);
        world.getBlockAt(x, y + 6, z - 1).setType(teamGlass);
        world.getBlockAt(x, y + 6, z + 1).setType(teamGlass);
    }
    
    private void buildReactor(World world, int x, int y, int z, Team team) {
        Material teamBlock = team.getWoolMaterial();
        Material teamGlass = team.getGlassMaterial();
        
        // Round base
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= 5) world.getBlockAt(x + dx, y, z + dz).setType(Material.IRON_BLOCK);
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                world.getBlockAt(x + dx, y + 1, z + dz).setType(Material.POLISHED_DEEPSLATE);
            }
        }
        
        // Reactor core chamber
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                world.getBlockAt(x + dx, y + 2, z + dz).setType(Material.DEEPSLATE_TILES);
            }
        }
        
        // Central reactor column
        for (int dy = 3; dy <= 8; dy++) {
            world.getBlockAt(x, y + dy, z).setType(Material.DIAMOND_BLOCK);
        }
        world.getBlockAt(x, y + 4, z).setType(Material.SEA_LANTERN);
        world.getBlockAt(x, y + 6, z).setType(Material.SEA_LANTERN);
        world.getBlockAt(x, y + 9, z).setType(Material.CONDUIT);
        
        // Energy rings
        for (int dy = 3; dy <= 8; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if ((Math.abs(dx) == 2 || Math.abs(dz) == 2) && 
                        !(Math.abs(dx) == 2 && Math.abs(dz) == 2)) {
                        world.getBlockAt(x + dx, y + dy, z + dz).setType(teamGlass);
                    }
                }
            }
        }
        
        // Top platform
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                    world.getBlockAt(x + dx, y + 9, z + dz).setType(Material.IRON_BLOCK);
                }
            }
        }
        
        // Outer pillars
        int[][] reactorPillars = {{-4, -4}, {4, -4}, {-4, 4}, {4, 4}, {-4, 0}, {4, 0}, {0, -4}, {0, 4}};
        for (int[] pos : reactorPillars) {
            for (int dy = 2; dy <= 7; dy++) {
                world.getBlockAt(x + pos[0], y + dy, z + pos[1]).setType(Material.IRON_BLOCK);
            }
            world.getBlockAt(x + pos[0], y + 8, z + pos[1]).setType(teamBlock);
            world.getBlockAt(x + pos[0], y + 9, z + pos[1]).setType(Material.END_ROD);
        }
        
        // Energy beams between pillars
        for (int dx = -3; dx <= 3; dx++) {
            world.getBlockAt(x + dx, y + 8, z).setType(Material.IRON_BLOCK);
            world.getBlockAt(x, y + 8, z + dx).setType(Material.IRON_BLOCK);
        }
    }
    
    private void buildNexus(World world, int x, int y, int z, Team team) {
        Material teamBlock = team.getWoolMaterial();
        Material teamGlass = team.getGlassMaterial();
        
        // Massive platform
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= 6) world.getBlockAt(x + dx, y, z + dz).setType(Material.OBSIDIAN);
            }
        }
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                world.getBlockAt(x + dx, y + 1, z + dz).setType(Material.CRYING_OBSIDIAN);
            }
        }
        
        // Command center
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                world.getBlockAt(x + dx, y + 2, z + dz).setType(Material.NETHERITE_BLOCK);
            }
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                world.getBlockAt(x + dx, y + 3, z + dz).setType(Material.DIAMOND_BLOCK);
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.getBlockAt(x + dx, y + 4, z + dz).setType(Material.EMERALD_BLOCK);
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.getBlockAt(x + dx, y + 5, z + dz).setType(Material.GOLD_BLOCK);
            }
        }
        world.getBlockAt(x, y + 6, z).setType(Material.BEACON);
        
        // Massive energy dome
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    world.getBlockAt(x + dx, y + 7, z + dz).setType(teamGlass);
                    world.getBlockAt(x + dx, y + 8, z + dz).setType(teamGlass);
                }
            }
        }
        world.getBlockAt(x, y + 9, z).setType(teamGlass);
        world.getBlockAt(x - 1, y + 9, z).setType(teamGlass);
        world.getBlockAt(x + 1, y + 9, z).setType(teamGlass);
        world.getBlockAt(x, y + 9, z - 1).setType(teamGlass);
        world.getBlockAt(x, y + 9, z + 1).setType(teamGlass);
        
        // Massive corner pillars
        int[][] nexusPillars = {{-5, -5}, {5, -5}, {-5, 5}, {5, 5}, {-5, 0}, {5, 0}, {0, -5}, {0, 5}};
        for (int[] pos : nexusPillars) {
            for (int dy = 2; dy <= 10; dy++) {
                world.getBlockAt(x + pos[0], y + dy, z + pos[1]).setType(Material.QUARTZ_PILLAR);
            }
            world.getBlockAt(x + pos[0], y + 11, z + pos[1]).setType(teamBlock);
            world.getBlockAt(x + pos[0], y + 12, z + pos[1]).setType(Material.AMETHYST_CLUSTER);
        }
        
        // Rings around
        for (int i = -4; i <= 4; i++) {
            world.getBlockAt(x + i, y + 11, z - 5).setType(Material.QUARTZ_SLAB);
            world.getBlockAt(x + i, y + 11, z + 5).setType(Material.QUARTZ_SLAB);
            world.getBlockAt(x - 5, y + 11, z + i).setType(Material.QUARTZ_SLAB);
            world.getBlockAt(x + 5, y + 11, z + i).setType(Material.QUARTZ_SLAB);
        }
        
        // Lights
        int[][] lightPos = {{-3, -3}, {3, -3}, {-3, 3}, {3, 3}, {-3, 0}, {3, 0}, {0, -3}, {0, 3}};
        for (int[] pos : lightPos) {
            world.getBlockAt(x + pos[0], y + 5, z + pos[1]).setType(Material.END_ROD);
        }
    }
    
    /**
     * The label floats one block above the type's nominal structure height. For a fountain, with
     * height 5, it stands 6 blocks above the placement block, centred on it.
     */
    private void spawnMachineHologram(Machine machine) {
        int height = getStructureHeight(machine.type.structureType);
        Location loc = machine.location.clone().add(0.5, height + 1, 0.5);
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setCanPickupItems(false);
        stand.setCustomName(MessageUtil.colorize(machine.type.displayName));
        stand.setCustomNameVisible(true);
        // Marker, invisible, gravity-free and invulnerable, so the stand only carries the floating
        // name and stays where it was spawned.
        stand.setMarker(true);
        stand.setInvulnerable(true);
        // This metadata key is the mark clearAllMachines scans for when it removes holograms, so a
        // stand without it would survive that sweep.
        stand.setMetadata("machine_hologram", new FixedMetadataValue(plugin, machine.location.toString()));
        // The UUID is the link that updateMachineHologram and removeAllMachines use to find this
        // stand again among the world's entities.
        machine.hologramId = stand.getUniqueId();
    }
    
    /**
     * Nominal heights per structure key, used to place the hologram, the cookie drops and the
     * particles. Any key not listed falls back to 4.
     */
    private int getStructureHeight(String structureType) {
        return switch (structureType) {
            case "fountain" -> 5;
            case "oven" -> 8;
            case "altar" -> 8;
            case "temple" -> 9;
            case "reactor" -> 10;
            case "nexus" -> 13;
            default -> 4;
        };
    }
    
    /**
     * Any earlier timer is cancelled before a new one is scheduled, so repeated calls leave
     * exactly one task counting the machines.
     */
    public void startProduction() {
        if (productionTask != null) {
            productionTask.cancel();
        }
        
        productionTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Machine machine : machines.values()) {
                // tickCounter counts timer runs, which are one tick apart.
                machine.tickCounter++;
                
                // Only produce cookies at the machine's interval (in ticks)
                if (machine.tickCounter < machine.type.tickInterval) continue;
                machine.tickCounter = 0;
                
                Team team = plugin.getTeamManager().getTeam(machine.teamId);
                // The counter was already reset above, so a cycle that hits a missing or
                // memberless team is skipped without output, and counting starts over.
                if (team == null || team.getMemberCount() == 0) continue;
                
                // Drop actual cookie items!
                dropCookieFromMachine(machine);
                
                // Particle and sound effect
                int height = getStructureHeight(machine.type.structureType);
                // Effects appear at the structure's nominal height, half a block below where the
                // cookies spawn.
                Location loc = machine.location.clone().add(0.5, height, 0.5);
                loc.getWorld().spawnParticle(machine.type.particle, loc, 10, 0.3, 0.3, 0.3, 0.02);
                loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_AMBIENT, 0.4f, 1.5f);
            }
        }, 20L, 1L); // Runs every tick
    }
    
    /**
     * Drops actual cookie items from machines
     */
    private void dropCookieFromMachine(Machine machine) {
        World world = machine.location.getWorld();
        // A location whose world is null produces nothing, and the caller still shows its
        // particles and sound afterwards.
        if (world == null) return;
        
        // Calculate drop location (on top of machine)
        int height = getStructureHeight(machine.type.structureType);
        Location dropLoc = machine.location.clone().add(0.5, height + 0.5, 0.5);
        
        // Drop the appropriate number of cookies based on machine level
        for (int i = 0; i < machine.getCookiesPerTick(); i++) {
            ItemStack cookie = plugin.getGameManager().createCookieItem();
            Item dropped = world.dropItem(dropLoc, cookie);
            
            // Give it a little velocity for a nice arc effect
            dropped.setVelocity(new Vector(
                (Math.random() - 0.5) * 0.3,
                0.3 + Math.random() * 0.2,
                (Math.random() - 0.5) * 0.3
            ));
            
            // Named item entity with hidden name
            dropped.setCustomName("§6Cookie");
            dropped.setCustomNameVisible(false);
        }
    }
    
    /**
     * Returns null when no machine is registered at a location equal to the given one, including
     * while its structure is still being built.
     */
    public Machine getMachineAt(Location location) {
        return machines.get(location);
    }
    
    /**
     * Upgrades a machine to the next level
     */
    public boolean upgradeMachine(Player player, Location location) {
        Machine machine = machines.get(location);
        if (machine == null) return false;
        
        Team playerTeam = plugin.getTeamManager().getPlayerTeam(player);
        if (playerTeam == null || !playerTeam.getId().equals(machine.teamId)) {
            MessageUtil.send(player, "&cThis machine does not belong to your team!");
            return false;
        }
        
        if (!machine.canUpgrade()) {
            MessageUtil.send(player, "&cDiese Maschine ist bereits auf Max-Level!");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return false;
        }
        
        // Half the type's base cost times the current level. A fountain at level 1 costs (int)(30
        // × 0.5 × 1) = 15, and at level 2 it costs 30.
        int cost = machine.getUpgradeCost();
        if (playerTeam.getTeamCookies() < cost) {
            MessageUtil.send(player, "&cNot enough team cookies! (" + playerTeam.getTeamCookies() + "/" + cost + ")");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return false;
        }
        
        // Deduct cost and upgrade
        playerTeam.removeCookies(cost);
        // Level is only raised while canUpgrade held above, so it stays within 1 to MAX_LEVEL.
        machine.level++;
        
        // Update hologram
        updateMachineHologram(machine);
        
        // Visual feedback
        MessageUtil.send(player, "&a&l✓ &aMaschine auf Level " + machine.level + " upgraded!");
        MessageUtil.send(player, "&7Now produces: &e" + machine.getCookiesPerTick() + " Cookies");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
        player.getWorld().spawnParticle(Particle.TOTEM, machine.location.clone().add(0.5, 2, 0.5), 30, 1, 1, 1);
        
        return true;
    }
    
    /**
     * Updates the hologram to show new level
     */
    private void updateMachineHologram(Machine machine) {
        // A machine without a recorded hologram, or one whose world is gone, is left as is.
        if (machine.hologramId == null) return;
        
        World world = machine.location.getWorld();
        if (world == null) return;
        
        // Every entity in the world is scanned to find the stand by UUID. If the stand is gone,
        // nothing matches and no error follows.
        world.getEntities().stream()
            .filter(e -> e.getUniqueId().equals(machine.hologramId))
            .filter(e -> e instanceof ArmorStand)
            .forEach(e -> {
                // The star count equals the level, and MAX appears once the level reaches
                // MAX_LEVEL. For example, a level-2 fountain shows two stars and [2/tick].
                String levelStars = "⭐".repeat(machine.level);
                String maxText = machine.level >= Machine.MAX_LEVEL ? " &6MAX" : "";
                e.setCustomName(MessageUtil.colorize("&e" + levelStars + " " + machine.type.displayName + maxText + " &7[" + machine.getCookiesPerTick() + "/tick]"));
            });
    }
    
    /**
     * Opens a GUI with machine upgrade options
     */
    public void openUpgradeMenu(Player player, Location machineLocation) {
        Machine machine = machines.get(machineLocation);
        if (machine == null) return;
        
        Team playerTeam = plugin.getTeamManager().getPlayerTeam(player);
        if (playerTeam == null || !playerTeam.getId().equals(machine.teamId)) {
            MessageUtil.send(player, "&cThis machine does not belong to your team!");
            return;
        }
        
        Inventory inv = Bukkit.createInventory(null, 27, MessageUtil.colorize("&6&l⚙ Machine Upgrade"));
        
        // Machine info in top row
        ItemStack infoItem = new ItemStack(machine.type.material);
        ItemMeta infoMeta = infoItem.getItemMeta();
        String levelStars = "⭐".repeat(machine.level);
        infoMeta.setDisplayName(MessageUtil.colorize("&e" + levelStars + " &6" + machine.type.displayName));
        // The level denominator is written as the literal 3 here, not read from Machine.MAX_LEVEL.
        infoMeta.setLore(Arrays.asList(
            MessageUtil.colorize("&7Level: &e" + machine.level + "/3"),
            MessageUtil.colorize("&7Produktion: &6" + machine.getCookiesPerTick() + " Cookies/tick"),
            MessageUtil.colorize(""),
            MessageUtil.colorize("&7Team-Kasse: &e" + playerTeam.getTeamCookies() + " Cookies")
        ));
        infoItem.setItemMeta(infoMeta);
        inv.setItem(4, infoItem);
        
        // Upgrade button (center)
        if (machine.canUpgrade()) {
            int cost = machine.getUpgradeCost();
            boolean canAfford = playerTeam.getTeamCookies() >= cost;
            
            ItemStack upgradeItem = new ItemStack(canAfford ? Material.LIME_DYE : Material.GRAY_DYE);
            ItemMeta upgradeMeta = upgradeItem.getItemMeta();
            upgradeMeta.setDisplayName(MessageUtil.colorize(canAfford ? "&a&lUpgrade to Level " + (machine.level + 1) : "&c&lUpgrade to Level " + (machine.level + 1)));
            
            // The same formula as getCookiesPerTick, taken one level ahead. An oven at level 1
            // previews ceil(2 × 1.5) = 3, and at level 2 previews ceil(2 × 2.0) = 4.
            int nextCookies = (int) Math.ceil(machine.type.cookiesPerTick * (1.0 + machine.level * 0.5));
            upgradeMeta.setLore(Arrays.asList(
                MessageUtil.colorize("&7Cost: &e" + cost + " Team Cookies"),
                MessageUtil.colorize(""),
                MessageUtil.colorize("&7Neue Produktion: &6" + nextCookies + " Cookies/tick"),
                MessageUtil.colorize(""),
                MessageUtil.colorize(canAfford ? "&aClick to upgrade!" : "&cNot enough team cookies!")
            ));
            upgradeItem.setItemMeta(upgradeMeta);
            inv.setItem(13, upgradeItem);
        } else {
            ItemStack maxItem = new ItemStack(Material.NETHER_STAR);
            ItemMeta maxMeta = maxItem.getItemMeta();
            maxMeta.setDisplayName(MessageUtil.colorize("&6&l⭐ MAX LEVEL ⭐"));
            maxMeta.setLore(Arrays.asList(
                MessageUtil.colorize("&7Diese Maschine ist bereits"),
                MessageUtil.colorize("&7at max level!")
            ));
            maxItem.setItemMeta(maxMeta);
            inv.setItem(13, maxItem);
        }
        
        // Store machine location for click handler
        player.setMetadata("upgrade_machine_loc", new FixedMetadataValue(plugin, 
            machine.location.getBlockX() + "," + machine.location.getBlockY() + "," + machine.location.getBlockZ()));
        
        // Fill remaining slots with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        // This runs after slots 4 and 13 are set, so only the still-empty slots receive panes.
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
        
        player.openInventory(inv);
    }
    
    /**
     * Handles upgrade menu click
     */
    public void handleUpgradeClick(Player player, int slot) {
        if (slot != 13) return;
        if (!player.hasMetadata("upgrade_machine_loc")) return;
        
        // Reads the first metadata value under the key and splits it back into three integers. A
        // string not in "x,y,z" form would make the parse below throw.
        String locStr = player.getMetadata("upgrade_machine_loc").get(0).asString();
        String[] parts = locStr.split(",");
        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null) return;
        
        // The rebuilt Location has whole-block coordinates in the cookie world. upgradeMachine
        // finds the machine only if the stored key is equal to it.
        Location machineLoc = new Location(world, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        
        // On success the menu closes. On any refusal the menu is rebuilt, so cost, balance and
        // button colour show current values.
        if (upgradeMachine(player, machineLoc)) {
            player.closeInventory();
        } else {
            // Reopen menu to update
            openUpgradeMenu(player, machineLoc);
        }
    }
    
    /**
     * Cancels the timer and clears the handle. Machines and their counters stay as they are, so a
     * later startProduction resumes counting from the stored values.
     */
    public void stopProduction() {
        if (productionTask != null) {
            productionTask.cancel();
            productionTask = null;
        }
    }
    
    /**
     * Per machine, only the placement block is set to air, and its hologram is removed by UUID.
     * The production task is not stopped here.
     */
    public void removeAllMachines() {
        for (Machine machine : machines.values()) {
            // Remove center block
            machine.location.getBlock().setType(Material.AIR);
            // Remove hologram
            if (machine.hologramId != null) {
                // The scan is over the machine's own world, matching the stand by the UUID
                // recorded when it was spawned.
                machine.location.getWorld().getEntities().stream()
                    .filter(e -> e.getUniqueId().equals(machine.hologramId))
                    .forEach(Entity::remove);
            }
        }
        // Clearing after the loop avoids changing the map while its values are being iterated.
        machines.clear();
    }
    
    public boolean isMachine(Location location) {
        return machines.containsKey(location);
    }
    
    /**
     * Returns the same list the manager uses, so its order is the order behind the shop slots and
     * the purchase indices.
     */
    public List<MachineType> getMachineTypes() {
        return machineTypes;
    }
    
    /**
     * Immutable description of one machine kind. cookiesPerTick is the base amount dropped per
     * production cycle, and tickInterval is the number of production-task runs between drops.
     */
    public static class MachineType {
        public final String id;
        public final String displayName;
        public final Material material;
        public final int cost;
        public final int cookiesPerTick;
        public final int tickInterval;
        public final Particle particle;
        public final String structureType;
        
        public MachineType(String id, String displayName, Material material, int cost, 
                          int cookiesPerTick, int tickInterval, Particle particle, String structureType) {
            this.id = id;
            this.displayName = displayName;
            this.material = material;
            this.cost = cost;
            this.cookiesPerTick = cookiesPerTick;
            this.tickInterval = tickInterval;
            this.particle = particle;
            this.structureType = structureType;
        }
    }
    
    /**
     * One placed machine. Location, team and type are fixed at creation, while hologramId,
     * tickCounter and level change as the manager works with it.
     */
    public static class Machine {
        public final Location location;
        public final String teamId;
        public final MachineType type;
        public UUID hologramId;
        /**
         * Counts up once per production-task run and resets to 0 when it reaches
         * type.tickInterval.
         */
        public int tickCounter = 0;
        public int level = 1; // Machine level (1-3)
        public static final int MAX_LEVEL = 3;
        
        public Machine(Location location, String teamId, MachineType type) {
            this.location = location;
            this.teamId = teamId;
            this.type = type;
        }
        
        /**
         * Gets cookies produced per tick, scaled by level
         */
        public int getCookiesPerTick() {
            // Each level above 1 adds half the base amount, rounded up. A fountain (base 1) yields
            // 1, 2, 2 at levels 1 to 3, and a reactor (base 15) yields 15, ceil(22.5) = 23, and
            // 30.
            return (int) Math.ceil(type.cookiesPerTick * (1.0 + (level - 1) * 0.5));
        }
        
        /**
         * Gets upgrade cost for next level
         */
        public int getUpgradeCost() {
            // The cast truncates, so an odd cost × level halves downward. For example, a level-1
            // fountain gives (int)(30 × 0.5) = 15, and a level-2 reactor gives 1200.
            return (int) (type.cost * 0.5 * level); // 50% of base cost * current level
        }
        
        public boolean canUpgrade() {
            // True only for levels 1 and 2, since upgradeMachine raises the level by one after
            // each successful check.
            return level < MAX_LEVEL;
        }
    }
    
    /**
     * Stoppt die Produktion, entfernt alle Maschinen-Hologramme und leert die Maschinenliste
     */
    public void clearAllMachines() {
        // Stoppe Produktion
        if (productionTask != null) {
            productionTask.cancel();
            productionTask = null;
        }
        
        // Entferne alle Hologramme
        World world = plugin.getIslandManager().getCookieWorld();
        if (world != null) {
            // Only armor stands carrying the machine_hologram metadata are removed; other armor
            // stands in the world stay.
            world.getEntities().stream()
                .filter(e -> e instanceof ArmorStand)
                .filter(e -> e.hasMetadata("machine_hologram"))
                .forEach(Entity::remove);
        }
        
        // Leere Maschinen-Liste
        machines.clear();
        
        plugin.getLogger().info("All machines cleared");
    }
}

package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages Cookie Towers.
 * Towers built by baby villagers block by block.
 * Features:
 * - Builders move to the current tower height while building
 * - Goal: Build to defined height to trigger gameover
 * - Other teams can destroy by breaking tower blocks
 */
public class CookieTowerManager {

    /**
     * Towers are keyed by team id, one per team. A later createTower for the same id replaces the
     * entry.
     */
    private final DrateMex plugin;
    private final Map<String, TowerData> towers;

    // Tower dimensions
    private final int towerHeight = 10; // Level 10 = goal
    /**
     * Null whenever no build timer is scheduled; startBuildTask and stopBuildTask both keep that
     * true.
     */
    private BukkitTask buildTask;

    // Tower constants
    private static final int TOWER_SIZE = 5; // 5x5 base
    /**
     * Built blocks only use offsets -2..2 on x and z, so they stay inside the frame columns at ±3.
     */
    private static final int BLOCKS_PER_LAYER = TOWER_SIZE * TOWER_SIZE; // 25 blocks per layer (no hole for beacon)
    private static final int COOKIES_PER_BLOCK = 10; // Cookies needed per block placement

    public CookieTowerManager(DrateMex plugin) {
        this.plugin = plugin;
        this.towers = new HashMap<>();
    }

    /**
     * Lays a 7x7 floor one block below the base, clears the area, then puts up the frame, cap and
     * marker. The order matters: the clearing loop covers base to base + 11 and would erase any
     * frame block or marker placed before it.
     */
    public void createTower(Team team, Location baseLocation) {
        World world = baseLocation.getWorld();
        if (world == null)
            return;

        // Store tower data
        TowerData data = new TowerData(baseLocation, team.getId());
        towers.put(team.getId(), data);

        // Get team glass and wool materials
        Material frameMaterial = team.getGlassMaterial();
        Material baseMaterial = team.getWoolMaterial();

        int baseX = baseLocation.getBlockX();
        int baseY = baseLocation.getBlockY();
        int baseZ = baseLocation.getBlockZ();

        // Build floor (7x7 wool base)
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // The floor sits at baseY - 1 so the first built layer lands at baseY, matching
                // currentHeight 0.
                world.getBlockAt(baseX + x, baseY - 1, baseZ + z).setType(baseMaterial);
                // Clear interior
                for (int y = 0; y <= towerHeight + 1; y++) {
                    // Clears y 0..towerHeight + 1, which is 0..11, including the marker height.
                    world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.AIR);
                }
            }
        }

        // Build visible frame (corners only for display)
        for (int y = 0; y <= towerHeight; y++) {
            // Corner columns run from 0 to towerHeight, 11 blocks, the same range isTowerFrame
            // treats as frame.
            world.getBlockAt(baseX - 3, baseY + y, baseZ - 3).setType(frameMaterial);
            world.getBlockAt(baseX + 3, baseY + y, baseZ - 3).setType(frameMaterial);
            world.getBlockAt(baseX - 3, baseY + y, baseZ + 3).setType(frameMaterial);
            world.getBlockAt(baseX + 3, baseY + y, baseZ + 3).setType(frameMaterial);
        }

        // Cap
        for (int x = -3; x <= 3; x++) {
            // The cap is a ring at y = towerHeight only. Built layers stop at y 9, so they never
            // reach it.
            world.getBlockAt(baseX + x, baseY + towerHeight, baseZ - 3).setType(frameMaterial);
            world.getBlockAt(baseX + x, baseY + towerHeight, baseZ + 3).setType(frameMaterial);
        }
        for (int z = -3; z <= 3; z++) {
            world.getBlockAt(baseX - 3, baseY + towerHeight, baseZ + z).setType(frameMaterial);
            world.getBlockAt(baseX + 3, baseY + towerHeight, baseZ + z).setType(frameMaterial);
        }

        // Place glowstone marker on top
        world.getBlockAt(baseX, baseY + towerHeight + 1, baseZ).setType(Material.GLOWSTONE);

        plugin.getLogger().info("Tower for Team " + team.getDisplayName() + " created at " + baseX + ", " + baseY + ", "
                + baseZ);
    }

    /**
     * Cancels any running timer first so two build loops never run side by side.
     */
    public void startBuildTask() {
        if (buildTask != null) {
            buildTask.cancel();
        }

        // Build task runs every 5 ticks
        buildTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs on the main thread every 5 ticks after a 20-tick delay; buildTickCounter counts
            // these runs, not ticks.
            for (TowerData tower : towers.values()) {
                // Update baby builders positions
                if (!tower.babyBuilders.isEmpty()) {
                    updateBabyBuilders(tower);
                }

                // With 1 to 9 cookies the counter still advances, but buildNextBlock then returns
                // without placing anything.
                if (tower.cookiesDeposited > 0 && tower.currentHeight < towerHeight) {
                    tower.buildTickCounter++;

                    // Build interval shrinks with builder count and speed upgrades
                    int baseInterval = 40;
                    int builderReduction = tower.babyBuilders.size() * 10;
                    int upgradeReduction = tower.buildSpeedLevel * 5;
                    // The interval is in 5-tick runs. Example: 2 builders at speed level 3 give 40
                    // - 20 - 15 = 5 runs, which is 25 ticks. 3 builders at level 5 give -15, held
                    // at the floor of 5. No builders at level 0 give 40 runs, which is 200 ticks.
                    int buildInterval = Math.max(5, baseInterval - builderReduction - upgradeReduction);

                    // The counter resets even when buildNextBlock returns early, so a skipped
                    // attempt waits a full interval.
                    if (tower.buildTickCounter >= buildInterval) {
                        tower.buildTickCounter = 0;
                        buildNextBlock(tower);
                    }
                }
            }
        }, 20L, 5L);
    }

    /**
     * Places one gold block for COOKIES_PER_BLOCK cookies, filling each 5x5 layer row by row
     * before moving up. Without a builder or with fewer than 10 cookies nothing changes.
     */
    private void buildNextBlock(TowerData tower) {
        // Check if we have builders and cookies
        if (tower.babyBuilders.isEmpty()) {
            return;
        }

        if (tower.cookiesDeposited < COOKIES_PER_BLOCK) {
            return;
        }

        World world = tower.baseLocation.getWorld();
        if (world == null)
            return;

        Team team = plugin.getTeamManager().getTeam(tower.teamId);
        if (team == null)
            return;

        int baseX = tower.baseLocation.getBlockX();
        int baseY = tower.baseLocation.getBlockY();
        int baseZ = tower.baseLocation.getBlockZ();

        // Check if tower is complete - trigger game over!
        int totalBlocks = tower.currentHeight * BLOCKS_PER_LAYER + tower.currentBlockInLayer;
        // The goal is 10 layers of 25 blocks, which is 250.
        int goalBlocks = towerHeight * BLOCKS_PER_LAYER;
        // Checked before cookies are taken, so reaching the goal spends nothing.
        if (totalBlocks >= goalBlocks) {
            // Tower complete - triggers game over!
            plugin.getGameManager().endGame(team);
            return;
        }

        // Consume cookies for block placement
        tower.cookiesDeposited -= COOKIES_PER_BLOCK;

        // Calculate which block to build (row by row)
        int blockIndex = tower.currentBlockInLayer;

        // Convert linear index to x,z coordinates in the layer
        int offsetX = (blockIndex % TOWER_SIZE) - 2;
        // Index 0..24 maps to offsets -2..2. For example, index 7 gives x = 7 % 5 - 2 = 0 and z =
        // 7 / 5 - 2 = -1.
        int offsetZ = (blockIndex / TOWER_SIZE) - 2;

        // Build the block as gold and tag it with the team
        Block block = world.getBlockAt(baseX + offsetX, baseY + tower.currentHeight, baseZ + offsetZ);
        block.setType(Material.GOLD_BLOCK);
        // The team id stored under "tower_block" is what getTowerTeamAt reads back to find the
        // owning team. Bukkit metadata lives only in memory, so the tag is gone after a server
        // restart.
        block.setMetadata("tower_block", new FixedMetadataValue(plugin, tower.teamId));

        // Effects
        Location blockLoc = block.getLocation().add(0.5, 0.5, 0.5);
        world.spawnParticle(Particle.VILLAGER_HAPPY, blockLoc, 5, 0.2, 0.2, 0.2);
        world.playSound(blockLoc, Sound.BLOCK_STONE_PLACE, 0.5f, 1.2f);

        // Move to next position
        tower.currentBlockInLayer++;

        // After the 25th block of a layer the index wraps to 0 and the height rises by one.
        if (tower.currentBlockInLayer >= BLOCKS_PER_LAYER) {
            tower.currentBlockInLayer = 0;
            tower.currentHeight++;

            // Layer complete - special effect
            Location layerLoc = new Location(world, baseX, baseY + tower.currentHeight, baseZ);
            world.spawnParticle(Particle.TOTEM, layerLoc, 50, 2.5, 0.5, 2.5);
            world.playSound(layerLoc, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);
        }

        // Update progress on team (percentage to goal)
        int progress = ((tower.currentHeight * BLOCKS_PER_LAYER + tower.currentBlockInLayer) * 100) / goalBlocks;
        // Progress counts single blocks, so partial layers show. Height 3 with 12 blocks in the
        // layer gives (75 + 12) * 100 / 250 = 34.
        team.setCookieTowerProgress(progress);
    }

    /**
     * Deposit cookies for building.
     */
    public void depositCookies(String teamId, int amount) {
        // Does nothing for an unknown team id. The amount is added as given.
        TowerData tower = towers.get(teamId);
        if (tower == null)
            return;

        tower.cookiesDeposited += amount;
    }

    /**
     * Upgrade build speed for this tower.
     */
    public boolean upgradeBuildSpeed(String teamId) {
        // Raises the level without charging cookies. Returns false when there is no tower or the
        // level is already 5.
        TowerData tower = towers.get(teamId);
        if (tower == null)
            return false;

        // Max level is 5
        if (tower.buildSpeedLevel >= 5) {
            return false;
        }

        tower.buildSpeedLevel++;
        return true; // Upgrade successful
    }

    public int getBuildSpeedLevel(String teamId) {
        TowerData tower = towers.get(teamId);
        return tower != null ? tower.buildSpeedLevel : 0;
    }

    public int getBuildSpeedUpgradeCost(String teamId) {
        TowerData tower = towers.get(teamId);
        if (tower == null)
            return 0;
        // The cost doubles per level: 50 at level 0, 400 at level 3, 1600 at level 5.
        // upgradeBuildSpeed(Player) uses its own cost formula, not this one.
        return 50 * (int) Math.pow(2, tower.buildSpeedLevel);
    }

    /* Deposit cookies from player's inventory to tower fuel. */
    public void depositCookiesFromInventory(Player player) {
        // Moves every cookie from the player's inventory into the team tower. Cookies are counted
        // first, so a player with none gets the hint and the inventory is not touched.
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cYou are not in a team!");
            return;
        }

        TowerData tower = towers.get(team.getId());
        if (tower == null) {
            MessageUtil.send(player, "&cNo tower found!");
            return;
        }

        // Count cookies in inventory
        int cookieCount = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                cookieCount += item.getAmount();
            }
        }

        if (cookieCount == 0) {
            MessageUtil.send(player, "&cYou have no cookies to deposit!");
            MessageUtil.send(player, "&7Collect cookies in the center and bring them here!");
            return;
        }

        // Remove all cookies
        int removed = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                // The tower is credited with removed, not cookieCount.
                removed += item.getAmount();
                item.setAmount(0);
            }
        }

        // Deposit
        tower.cookiesDeposited += removed;

        // Effects
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
        player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                player.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5);

        // This percentage counts whole layers only: height 4 shows 40 however many blocks the
        // current layer has. buildNextBlock stores a block-based figure instead.
        int progress = (tower.currentHeight * 100) / towerHeight;
        MessageUtil.send(player, "&a" + removed + " Cookies deposited!");
        MessageUtil.send(player, "&7The builder is constructing your tower... &e" + progress + "%");
    }

    /* Reduce tower height by the given number of levels (never below 0). */
    public void damageTower(Player attacker, String targetTeamId, int damage) {
        // Lowers currentHeight by damage levels, clamped at 0. Does nothing for an unknown team or
        // a tower already at 0. A player with no team passes the own-tower check; a null attacker
        // (an explosion) gets no own-tower check and no message.
        TowerData tower = towers.get(targetTeamId);
        if (tower == null || tower.currentHeight <= 0) {
            return;
        }

        Team attackerTeam = attacker == null ? null : plugin.getTeamManager().getPlayerTeam(attacker);
        if (attackerTeam != null && attackerTeam.getId().equals(targetTeamId)) {
            MessageUtil.send(attacker, "&cYou cannot destroy your own tower!");
            return;
        }

        World world = tower.baseLocation.getWorld();
        if (world == null)
            return;

        // Remove damage blocks (top-down)
        int baseX = tower.baseLocation.getBlockX();
        int baseY = tower.baseLocation.getBlockY();
        int baseZ = tower.baseLocation.getBlockZ();

        // currentBlockInLayer is left as it is, so building resumes at the same index on the lower
        // layer.
        tower.currentHeight -= damage;
        if (tower.currentHeight < 0) {
            tower.currentHeight = 0;
        }

        // Remove every block above the new state; on the new top layer the blocks before
        // currentBlockInLayer stay.
        for (int y = tower.currentHeight; y < towerHeight; y++) {
            for (int i = (y == tower.currentHeight ? tower.currentBlockInLayer : 0); i < BLOCKS_PER_LAYER; i++) {
                world.getBlockAt(baseX + (i % TOWER_SIZE) - 2, baseY + y, baseZ + (i / TOWER_SIZE) - 2)
                        .setType(Material.AIR);
            }
        }

        // Break effect
        Location effectLoc = tower.baseLocation.clone().add(0, tower.currentHeight + 1, 0);
        world.spawnParticle(Particle.BLOCK_CRACK, effectLoc, 30, 0.5, 0.5, 0.5,
                Material.GOLD_BLOCK.createBlockData());
        world.playSound(effectLoc, Sound.BLOCK_ANVIL_LAND, 0.8f, 0.5f);

        // Update progress
        Team targetTeam = plugin.getTeamManager().getTeam(targetTeamId);
        if (targetTeam != null) {
            // Whole layers again: height 3 gives 30.
            int progress = (tower.currentHeight * 100) / towerHeight;
            targetTeam.setCookieTowerProgress(progress);

            // Notify defender
            for (UUID memberId : targetTeam.getMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    MessageUtil.send(member, "&c&l⚠ Your tower is under attack! &7(" + progress + "%)");
                }
            }
        }

        if (attacker != null) {
            MessageUtil.send(attacker, "&aTower damaged! &7(-" + damage + " blocks)");
        }

        // Tower can never be "destroyed" - only go to level 0
        // No completion check needed
    }

    /**
     * The cost is checked before anything changes, so a refused purchase leaves both the level and
     * the team cookies as they were.
     */
    public void upgradeBuildSpeed(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
            return;

        TowerData tower = towers.get(team.getId());
        if (tower == null)
            return;

        // Max level is 5
        if (tower.buildSpeedLevel >= 5) {
            MessageUtil.send(player, "&cMaximum upgrade level reached!");
            return;
        }

        // Upgrade costs according to level
        int cost = (tower.buildSpeedLevel + 1) * 100; // 100, 200, 300, etc.

        if (team.getTeamCookies() < cost) {
            MessageUtil.send(player, "&cNot enough team cookies! Cost: " + cost);
            return;
        }

        team.removeCookies(cost);
        tower.buildSpeedLevel++;

        MessageUtil.send(player, "&aBuild speed improved! &7(Level " + tower.buildSpeedLevel + ")");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
    }

    /**
     * Nulling the field lets startBuildTask, and a second stop, see that no timer is running.
     */
    public void stopBuildTask() {
        if (buildTask != null) {
            buildTask.cancel();
            buildTask = null;
        }
    }

    public void clearAllTowers() {
        // The timer is stopped before the map is emptied, so no build run follows the clear.
        stopBuildTask();

        for (TowerData tower : towers.values()) {
            if (tower.baseLocation.getWorld() == null)
                continue;

            World world = tower.baseLocation.getWorld();
            int baseX = tower.baseLocation.getBlockX();
            int baseY = tower.baseLocation.getBlockY();
            int baseZ = tower.baseLocation.getBlockZ();

            // Clear tower blocks
            for (int y = -1; y <= towerHeight + 1; y++) {
                for (int x = -3; x <= 3; x++) {
                    for (int z = -3; z <= 3; z++) {
                        world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.AIR);
                    }
                }
            }

            // Remove builder villager
            if (tower.builderVillagerId != null) {
                // Only builderVillagerId is looked up here. Entities listed in babyBuilders are
                // not touched by this loop.
                world.getEntities().stream()
                        .filter(e -> e.getUniqueId().equals(tower.builderVillagerId))
                        .forEach(e -> e.remove());
            }
        }

        towers.clear();
    }

    public Location getTowerLocation(String teamId) {
        TowerData tower = towers.get(teamId);
        return tower != null ? tower.baseLocation : null;
    }

    public int getCookiesDeposited(String teamId) {
        TowerData tower = towers.get(teamId);
        return tower != null ? tower.cookiesDeposited : 0;
    }

    /**
     * Check if a location is a tower block (placed by tower building)
     */
    public boolean isTowerBlock(Location location) {
        // True only for blocks tagged by buildNextBlock. The frame, floor and cap carry no tag.
        Block block = location.getBlock();
        return block.hasMetadata("tower_block");
    }

    /**
     * Check if location is part of any tower frame (corner columns)
     */
    public boolean isTowerFrame(Location location) {
        // Matches only the four corner columns from the base up to base + towerHeight. Example: dx
        // -3, dz 3, dy 10 is frame; dx 0, dz 3, dy 10, a cap block between corners, is not. The
        // world is not compared.
        for (TowerData tower : towers.values()) {
            Location base = tower.baseLocation;

            // Offset from the tower base
            int dx = location.getBlockX() - base.getBlockX();
            int dz = location.getBlockZ() - base.getBlockZ();
            int dy = location.getBlockY() - base.getBlockY();

            // Frame columns are at corners only: |dx| == 3 && |dz| == 3
            if (dy >= 0 && dy <= towerHeight) {
                if (Math.abs(dx) == 3 && Math.abs(dz) == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the team ID of the tower this block belongs to
     */
    public String getTowerTeamAt(Location location) {
        Block block = location.getBlock();
        if (block.hasMetadata("tower_block")) {
            // Reads the first value stored under the key; buildNextBlock stores the team id there
            // as a string.
            return block.getMetadata("tower_block").get(0).asString();
        }
        return null;
    }

    /**
     * Called when a player breaks a tower block
     * Reduces tower height and notifies both teams
     */
    public void onTowerBlockBreak(Player breaker, Location location) {
        // Each broken tagged block lowers the tower by a whole level, not by one block. Breaking
        // your own team's blocks is refused; a breaker without a team, or outside a running round,
        // does no damage.
        String targetTeamId = getTowerTeamAt(location);
        if (targetTeamId == null)
            return;

        Team breakerTeam = plugin.getTeamManager().getPlayerTeam(breaker);
        if (breakerTeam == null || plugin.getGameManager().getGameState() != de.dratemex.data.GameState.RUNNING)
            return;

        // Can't break own tower blocks
        if (breakerTeam.getId().equals(targetTeamId)) {
            MessageUtil.send(breaker, "&cYou cannot destroy your own tower!");
            return;
        }

        TowerData tower = towers.get(targetTeamId);
        if (tower == null)
            return;

        // Reduce tower height
        tower.currentHeight--;
        if (tower.currentHeight < 0)
            tower.currentHeight = 0;

        // Update team progress
        Team targetTeam = plugin.getTeamManager().getTeam(targetTeamId);
        if (targetTeam != null) {
            // Whole layers: height 5 gives 50.
            int progress = (tower.currentHeight * 100) / towerHeight;
            targetTeam.setCookieTowerProgress(progress);

            // Notify defender
            for (UUID memberId : targetTeam.getMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    MessageUtil.send(member, "&c&l⚠ Your tower was attacked! &7(" + progress + "%)");
                    member.playSound(member.getLocation(), Sound.ENTITY_BLAZE_HURT, 1.0f, 0.5f);
                }
            }
        }

        MessageUtil.send(breaker, "&a+1 Tower block destroyed!");
        breaker.playSound(breaker.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.5f);

        // Tower can never be "destroyed" - only go to level 0
    }

    public int getTowerHeight() {
        return towerHeight;
    }

    /**
     * Get the number of baby builders for display in inventory.
     */
    public int getBuilderCount(String teamId) {
        TowerData tower = towers.get(teamId);
        return tower != null ? tower.babyBuilders.size() : 0;
    }

    /**
     * Add a baby builder (called when team purchases one).
     */
    public void addBabyBuilder(String teamId) {
        // Spawns one builder, up to three per tower. Ignored with no message beyond that limit or
        // for an unknown team.
        TowerData tower = towers.get(teamId);
        if (tower == null)
            return;

        // Check max builders (3)
        if (tower.babyBuilders.size() >= 3) {
            return; // Max reached
        }

        World world = tower.baseLocation.getWorld();
        if (world == null)
            return;

        // Spawn baby villager near tower
        Location spawnLoc = tower.baseLocation.clone().add(4, 0, 0); // Spawn next to tower

        org.bukkit.entity.Villager villager = (org.bukkit.entity.Villager) world.spawnEntity(spawnLoc,
                org.bukkit.entity.EntityType.VILLAGER);
        villager.setBaby();
        // Numbered from the list size before adding, so builders read #1 to #3.
        villager.setCustomName(MessageUtil.colorize("&e⚒ Builder #" + (tower.babyBuilders.size() + 1)));
        villager.setCustomNameVisible(true);
        villager.setProfession(org.bukkit.entity.Villager.Profession.MASON);
        villager.setAI(true);
        villager.setInvulnerable(true);
        villager.setSilent(false); // Allow some sounds
        // Stops despawning at a distance; updateBabyBuilders respawns any builder it cannot find.
        villager.setRemoveWhenFarAway(false);

        // Mark as baby builder for this team
        villager.setMetadata("baby_builder", new FixedMetadataValue(plugin, teamId));

        // Add to builder list
        tower.babyBuilders.add(villager.getUniqueId());

        plugin.getLogger().info("Baby Builder spawned for team " + teamId);
    }

    /**
     * Update all baby builder positions based on tower progress.
     * Builders move to the current tower height and work there.
     */
    private void updateBabyBuilders(TowerData tower) {
        // Called on every 5-tick run for towers with builders. Missing or invalid builders are
        // respawned in the same slot, so the list never shrinks and numbering stays stable.
        World world = tower.baseLocation.getWorld();
        if (world == null)
            return;

        int baseX = tower.baseLocation.getBlockX();
        int baseY = tower.baseLocation.getBlockY();
        int baseZ = tower.baseLocation.getBlockZ();

        for (int i = 0; i < tower.babyBuilders.size(); i++) {
            UUID villagerId = tower.babyBuilders.get(i);
            org.bukkit.entity.Entity entity = Bukkit.getEntity(villagerId);

            // If entity is dead or missing, respawn
            if (entity == null || !entity.isValid()) {
                // Respawn the builder
                Location spawnLoc = tower.baseLocation.clone().add(4 + i, 0, 0);
                // Slot i respawns at x + 4 + i, just outside the frame at +3, the same spot it
                // waits at.
                org.bukkit.entity.Villager villager = (org.bukkit.entity.Villager) world.spawnEntity(spawnLoc,
                        org.bukkit.entity.EntityType.VILLAGER);
                villager.setBaby();
                villager.setCustomName(MessageUtil.colorize("&e⚒ Builder #" + (i + 1)));
                villager.setCustomNameVisible(true);
                villager.setProfession(org.bukkit.entity.Villager.Profession.MASON);
                villager.setAI(true);
                villager.setInvulnerable(true);
                villager.setMetadata("baby_builder", new FixedMetadataValue(plugin, tower.teamId));
                // Replaces the UUID in place so index i keeps referring to the same builder.
                tower.babyBuilders.set(i, villager.getUniqueId());
                entity = villager;
            }

            // Position builder at the current tower height
            org.bukkit.entity.Villager villager = (org.bukkit.entity.Villager) entity;

            // Same condition as the build loop, so builders work whenever the counter runs, even
            // with fewer than 10 cookies.
            if (tower.cookiesDeposited > 0 && tower.currentHeight < towerHeight) {
                // Building - move to tower at current height
                Location buildLoc = new Location(world, baseX, baseY + tower.currentHeight, baseZ);

                // Move villager towards build location
                if (villager.getLocation().distance(buildLoc) > 3.0) {
                    // Try to move to work location
                    Location targetLoc = buildLoc.clone().add(
                            (Math.random() * 2 - 1), // Random offset
                            0,
                            (Math.random() * 2 - 1));
                    // Teleports only beyond 3 blocks, so builders are not moved on every run. A
                    // random offset of up to ±1 on x and z spreads them around the centre.
                    villager.teleport(targetLoc);
                }

                // Visual: Swing arm to show working
                villager.swingMainHand();
                villager.setCustomName(MessageUtil.colorize("&e⚒ Builder #" + (i + 1)));

                // Spawn particles at tower
                world.spawnParticle(Particle.BLOCK_CRACK,
                        villager.getLocation().add(0, 1, 0), 5, 0.3, 0.3, 0.3, 0,
                        Material.GOLD_BLOCK.createBlockData());
            } else {
                // Waiting - stand at base
                Location waitLoc = tower.baseLocation.clone().add(4 + i, 0, 0);
                // The waiting spot x + 4 + i gives each builder its own block; a 2-block allowance
                // avoids teleporting them on every run.
                if (villager.getLocation().distance(waitLoc) > 2.0) {
                    villager.teleport(waitLoc);
                }

                // Visual hint
                villager.setCustomName(MessageUtil.colorize("&7⏸ Builder #" + (i + 1) + " &8(waiting)"));
            }
        }
    }

    /**
     * Tower data class.
     */
    public static class TowerData {
        /**
         * Ranges kept by this class: currentHeight 0..towerHeight, currentBlockInLayer 0..24,
         * buildSpeedLevel 0..5, and at most 3 entries added by addBabyBuilder.
         */
        public final Location baseLocation;
        public final String teamId;
        public int currentHeight = 0;
        public int currentBlockInLayer = 0; // Position within current layer
        public int cookiesDeposited = 0;
        public int buildSpeedLevel = 0;
        public int buildTickCounter = 0;
        public UUID builderVillagerId; // Removed on cleanup
        public java.util.List<UUID> babyBuilders; // Multiple builders

        public TowerData(Location baseLocation, String teamId) {
            this.baseLocation = baseLocation;
            this.teamId = teamId;
            this.babyBuilders = new java.util.ArrayList<>();
        }
    }
}

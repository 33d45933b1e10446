/*
 * Runs one round of a team cookie-collecting minigame on a Bukkit server. Players join into a UUID
 * set, and a per-second countdown starts once the configured minimum is reached. startGame then
 * equips the teams, backs up the cookie world's region files and schedules repeating tasks for
 * block respawns, scoreboards and win checks, cookie drops, spawner levels, effects and iron
 * spawners. The gameState field gates every public entry point and moves through WAITING,
 * STARTING, RUNNING, ENDING, RESETTING and back to WAITING; forceFullReset goes from RESETTING
 * straight to WAITING. Each BukkitTask handle is kept in a field so stopAllTasks can cancel them
 * together, and both reset paths call it before clearing teams, towers, machines, players and
 * respawn entries.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.GameState;
import de.dratemex.data.PlayerData;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Hauptmanager für den Spielablauf.
 * Verwaltet Spielstart, Countdown, Spielende und Reset.
 */
public class GameManager {

    private final DrateMex plugin;
    /**
     * Current phase of the round. addPlayer, removePlayer, checkStartConditions, startCountdown,
     * onBlockBreak and the delayed cookie start all read it before acting, so it must be set
     * before the work of each phase begins.
     */
    private GameState gameState;
    /**
     * UUIDs of the players in the round, including offline ones. Every loop resolves each UUID
     * with Bukkit.getPlayer and skips null results, so an entry may outlive its player's
     * connection.
     */
    private final Set<UUID> playingPlayers;
    /**
     * Maps a broken cookie block's location to the System.currentTimeMillis value at which it was
     * scheduled. The block respawn task reads this map once per second, and both reset paths empty
     * it.
     */
    private final Map<Location, Long> respawningBlocks;

    /**
     * Repeating countdown task. It is cancelled by its own final tick, by startGame, by
     * removePlayer when players drop below the minimum, and by stopAllTasks.
     */
    private BukkitTask countdownTask;
    /**
     * Holds a one-shot delayed task, not a repeating one. Cancelling it through stopAllTasks
     * within the first 40 ticks prevents generator production from being started at all.
     */
    private BukkitTask generatorTask;
    private BukkitTask blockRespawnTask;
    private BukkitTask gameTickTask;
    private BukkitTask cookieDropperTask;
    private BukkitTask effectsTask;
    private BukkitTask ironSpawnerTask;

    /**
     * Seconds left in the countdown, decremented once per countdown tick. It stays at 0 after the
     * last tick because that tick returns before decrementing.
     */
    private int countdown;
    /**
     * Set to true by saveMap.
     */
    private boolean mapSaved;
    private Location lobbyLocation;
    /**
     * Folder inside the plugin data folder that holds the copied region files. It stays null until
     * saveWorldBackup finds a cookie world, and cleanupGameWorld restores only when it is set and
     * exists.
     */
    private File worldBackupFolder;
    /**
     * Wall-clock start of the round in milliseconds, written only by startGame. Elapsed and
     * remaining time, spawner levels and effect timing are all derived from it, so they follow
     * real time rather than server ticks.
     */
    private long gameStartTime;
    /**
     * Length of a round as reported by getRemainingSeconds: 20 × 60 = 1200 seconds.
     */
    private static final int GAME_DURATION_MINUTES = 20;
    /**
     * Delay between startGame and the first cookie drops, converted to ticks as 20 × 20 = 400.
     */
    private static final int COOKIE_SPAWN_DELAY_SECONDS = 20;

    // Spawner Level System
    private int spawnerLevel = 1;
    /**
     * Cap on spawnerLevel. The level task computes min(3, 1 + elapsedSeconds / 400), so the level
     * never exceeds 3, and stopAllTasks puts it back to 1.
     */
    private static final int MAX_SPAWNER_LEVEL = 3;
    private static final int LEVEL_UP_INTERVAL_SECONDS = 400; // 6:40 pro Level
    /**
     * Marker armor stands that show level and countdown text, keyed by spawner location. They are
     * filled by spawnSpawnerHolograms, renamed every second by the level task and emptied by
     * removeSpawnerHolograms.
     */
    private Map<Location, ArmorStand> spawnerHolograms = new HashMap<>();
    /**
     * Repeating task that raises spawnerLevel and refreshes the hologram text. It is started only
     * by startCookieDropperTask.
     */
    private BukkitTask spawnerLevelTask;

    /**
     * Starts in WAITING with no players, no lobby and gameStartTime 0. getRemainingSeconds and
     * getElapsedSeconds treat 0 as a round that has not started.
     */
    public GameManager(DrateMex plugin) {
        this.plugin = plugin;
        this.gameState = GameState.WAITING;
        this.playingPlayers = new HashSet<>();
        this.respawningBlocks = new HashMap<>();
        this.mapSaved = false;
        this.lobbyLocation = null;
        this.gameStartTime = 0;
    }

    /**
     * Setzt die Lobby-Position
     */
    public void setLobbyLocation(Location location) {
        // The stored location is used as-is by getLobbyLocation and replaces the fallback computed
        // there.
        this.lobbyLocation = location;
        plugin.getLogger().info("Lobby location set: " + location);
    }

    /**
     * Gibt die Lobby-Position zurück
     * Standard: y=65 über dem Block bei Layer 64
     */
    public Location getLobbyLocation() {
        // With no stored lobby, the spawn above block column 0,0 of the cookie world is computed
        // again on every call and is never cached. If both the lobby and the cookie world are
        // null, the method returns null and addPlayer skips the teleport.
        if (lobbyLocation == null) {
            // Fallback: Zentrum der Cookie-Welt
            World cookieWorld = plugin.getIslandManager().getCookieWorld();
            if (cookieWorld != null) {
                Location spawn = new Location(cookieWorld, 0.5, 65, 0.5); // y=65 für ersten Block über Layer 64
                
                // Prüfe ob es einen Block bei 64 gibt
                if (cookieWorld.getBlockAt(0, 64, 0).getType().isSolid()) {
                    return spawn;
                }
                
                // Fallback: Höchster Block
                int highestY = cookieWorld.getHighestBlockYAt(0, 0);
                return new Location(cookieWorld, 0.5, highestY + 1, 0.5);
            }
        }
        return lobbyLocation;
    }

    /**
     * Fügt einen Spieler dem Spiel hinzu
     */
    public void addPlayer(Player player) {
        // Only RUNNING and ENDING are refused. A join during STARTING counts toward the running
        // countdown, and a join during RESETTING is accepted before the reset finishes.
        if (gameState == GameState.RUNNING || gameState == GameState.ENDING) {
            MessageUtil.send(player, "&cThe game is already running!");
            return;
        }

        // Initialisiere Teams falls noch nicht geschehen
        if (plugin.getTeamManager().getActiveTeamCount() == 0 || plugin.getTeamManager().getAllTeams().isEmpty()) {
            plugin.getTeamManager().setupTeams(4);
            plugin.getLogger().info("Teams were automatically initialized (4 teams)");
        }

        // Adding a UUID that is already present leaves the set unchanged, but the rest of the
        // method still runs. The inventory is cleared again, armor is given again and the join
        // message is broadcast again.
        playingPlayers.add(player.getUniqueId());
        plugin.getPlayerDataManager().getOrCreatePlayerData(player);

        // Scoreboard erstellen (sofort anzeigen)
        plugin.getScoreboardManager().createScoreboard(player);

        // Inventar leeren, bevor Rüstung und Starteq kommen
        player.getInventory().clear();

        // Automatisch Team zuweisen
        Team team = plugin.getTeamManager().autoAssignTeam(player);
        // When autoAssignTeam returns null, the player gets no armor or starter items here.
        // balanceTeams places that player when the round starts.
        if (team != null) {
            MessageUtil.send(player, "&aYou were assigned to Team " + team.getColoredName() + "&a!");
            giveTeamArmor(player, team);
        }

        // Zur Lobby teleportieren
        Location lobby = getLobbyLocation();
        if (lobby != null) {
            player.teleport(lobby);
        }
        player.setHealth(20);
        player.setFoodLevel(20);
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);

        // The shown capacity is per-team maximum times active teams. For example, 4 per team and 4
        // teams shows "(3/16)" after the third join.
        int maxPlayers = plugin.getConfigManager().getMaxPlayersPerTeam()
                * plugin.getTeamManager().getActiveTeamCount();
        broadcast("&e" + player.getName() + " &7joined the game! &8(" +
                playingPlayers.size() + "/" + maxPlayers + ")");

        // Beitritts-Werbung senden
        plugin.getAdvertisementManager().sendJoinAd(player);
        
        // Scoreboard updaten (mit kurzer Verzögerung für Teleport)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.getScoreboardManager().updateScoreboard(player);
        }, 5L);

        // Prüfe ob Spiel starten soll
        checkStartConditions();
    }

    /**
     * Gibt teamfarbige Rüstung mit Upgrades
     */
    private void giveTeamArmor(Player player, Team team) {
        // The diamond upgrade is checked first, so a player who owns both upgrades gets diamond
        // pieces with Protection III. Iron gives Protection II, and the default is dyed leather,
        // also with Protection II.
        GameShopManager gameShopManager = plugin.getGameShopManager();
        
        // Prüfe auf gekaufte Rüstungs-Upgrades
        boolean hasIronArmor = gameShopManager.hasUpgrade(player, "iron_armor");
        boolean hasDiamondArmor = gameShopManager.hasUpgrade(player, "diamond_armor");
        
        if (hasDiamondArmor) {
            // Diamant-Rüstung
            giveUpgradedArmor(player, team, Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, 
                Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS, 3);
        } else if (hasIronArmor) {
            // Eisen-Rüstung
            giveUpgradedArmor(player, team, Material.IRON_HELMET, Material.IRON_CHESTPLATE, 
                Material.IRON_LEGGINGS, Material.IRON_BOOTS, 2);
        } else {
            // Standard Leder-Rüstung
            giveLeatherArmor(player, team);
        }
        
        // Starteq bereitstellen (Schwert + Pickaxe basierend auf Upgrades)
        giveStarterEquipment(player);
    }
    
    /**
     * Gibt Leder-Rüstung
     */
    private void giveLeatherArmor(Player player, Team team) {
        // Each piece gets its own meta from getItemMeta and is written back with setItemMeta,
        // because changes to a meta object have no effect until they are set on the item.
        ItemStack helmet = new ItemStack(Material.LEATHER_HELMET);
        ItemStack chestplate = new ItemStack(Material.LEATHER_CHESTPLATE);
        ItemStack leggings = new ItemStack(Material.LEATHER_LEGGINGS);
        ItemStack boots = new ItemStack(Material.LEATHER_BOOTS);

        // Helm färben
        org.bukkit.inventory.meta.LeatherArmorMeta meta =
                (org.bukkit.inventory.meta.LeatherArmorMeta) helmet.getItemMeta();
        meta.setColor(team.getArmorColor());
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Helmet"));
        // The true argument lets addEnchant ignore the enchantment's normal level limit. The same
        // applies to every addEnchant call in this class.
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, 2, true);
        helmet.setItemMeta(meta);

        // Brust färben
        meta = (org.bukkit.inventory.meta.LeatherArmorMeta) chestplate.getItemMeta();
        meta.setColor(team.getArmorColor());
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Chestplate"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, 2, true);
        chestplate.setItemMeta(meta);

        // Hose färben
        meta = (org.bukkit.inventory.meta.LeatherArmorMeta) leggings.getItemMeta();
        meta.setColor(team.getArmorColor());
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Leggings"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, 2, true);
        leggings.setItemMeta(meta);

        // Schuhe färben
        meta = (org.bukkit.inventory.meta.LeatherArmorMeta) boots.getItemMeta();
        meta.setColor(team.getArmorColor());
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Boots"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, 2, true);
        boots.setItemMeta(meta);

        // Setting the armor slots directly replaces any pieces already worn, so calling this again
        // does not leave duplicate armor.
        player.getInventory().setHelmet(helmet);
        player.getInventory().setChestplate(chestplate);
        player.getInventory().setLeggings(leggings);
        player.getInventory().setBoots(boots);
    }
    
    /**
     * Gibt aufgewertete Rüstung (Eisen/Diamant)
     */
    private void giveUpgradedArmor(Player player, Team team, Material helmetMat, 
            Material chestMat, Material legsMat, Material bootsMat, int protLevel) {
        // The team shows only in the display names here; iron and diamond armor cannot be dyed.
        // protLevel is 3 for diamond and 2 for iron, as passed by giveTeamArmor.
        ItemStack helmet = new ItemStack(helmetMat);
        ItemStack chestplate = new ItemStack(chestMat);
        ItemStack leggings = new ItemStack(legsMat);
        ItemStack boots = new ItemStack(bootsMat);
        
        ItemMeta meta;
        
        // Helm
        meta = helmet.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Helmet"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, protLevel, true);
        helmet.setItemMeta(meta);
        
        // Brust
        meta = chestplate.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Chestplate"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, protLevel, true);
        chestplate.setItemMeta(meta);
        
        // Hose
        meta = leggings.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Leggings"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, protLevel, true);
        leggings.setItemMeta(meta);
        
        // Schuhe
        meta = boots.getItemMeta();
        meta.setDisplayName(MessageUtil.colorize(team.getColoredName() + " Boots"));
        meta.addEnchant(org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL, protLevel, true);
        boots.setItemMeta(meta);
        
        player.getInventory().setHelmet(helmet);
        player.getInventory().setChestplate(chestplate);
        player.getInventory().setLeggings(leggings);
        player.getInventory().setBoots(boots);
    }
    
    /**
     * Gibt Starteq wie Schwert und Pickaxe basierend auf Upgrades
     */
    private void giveStarterEquipment(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        // A player with no team gets the "&e" colour code as the prefix for item names.
        String teamColor = (team != null) ? team.getChatColor().toString() : "&e";
        
        GameShopManager gameShopManager = plugin.getGameShopManager();
        
        // Schwert basierend auf Upgrades
        ItemStack sword;
        ItemMeta swordMeta;
        
        boolean hasStoneSword = gameShopManager.hasUpgrade(player, "stone_sword");
        boolean hasIronSword = gameShopManager.hasUpgrade(player, "iron_sword");
        boolean hasDiamondSword = gameShopManager.hasUpgrade(player, "diamond_sword");
        
        if (hasDiamondSword) {
            sword = new ItemStack(Material.DIAMOND_SWORD);
            swordMeta = sword.getItemMeta();
            swordMeta.setDisplayName(MessageUtil.colorize(teamColor + "\u2694 Diamond Sword"));
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DAMAGE_ALL, 2, true);
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 2, true);
            sword.setItemMeta(swordMeta);
        } else if (hasIronSword) {
            sword = new ItemStack(Material.IRON_SWORD);
            swordMeta = sword.getItemMeta();
            swordMeta.setDisplayName(MessageUtil.colorize(teamColor + "\u2694 Iron Sword"));
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DAMAGE_ALL, 1, true);
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 1, true);
            sword.setItemMeta(swordMeta);
        } else if (hasStoneSword) {
            sword = new ItemStack(Material.STONE_SWORD);
            swordMeta = sword.getItemMeta();
            swordMeta.setDisplayName(MessageUtil.colorize(teamColor + "\u2694 Stone Sword"));
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DAMAGE_ALL, 1, true);
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 1, true);
            sword.setItemMeta(swordMeta);
        } else {
            // Standard: Holzschwert
            sword = new ItemStack(Material.WOODEN_SWORD);
            swordMeta = sword.getItemMeta();
            swordMeta.setDisplayName(MessageUtil.colorize(teamColor + "\u2694 Starter Sword"));
            swordMeta.addEnchant(org.bukkit.enchantments.Enchantment.DAMAGE_ALL, 1, true);
            sword.setItemMeta(swordMeta);
        }
        
        // Pickaxe
        ItemStack pickaxe = new ItemStack(Material.STONE_PICKAXE);
        ItemMeta pickMeta = pickaxe.getItemMeta();
        pickMeta.setDisplayName(MessageUtil.colorize(teamColor + "\u26cf Team Pickaxe"));
        pickMeta.addEnchant(org.bukkit.enchantments.Enchantment.DIG_SPEED, 1, true);
        pickMeta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 1, true);
        pickaxe.setItemMeta(pickMeta);
        
        // Essen (16x gebratenes Rindfleisch)
        ItemStack food = new ItemStack(Material.COOKED_BEEF, 16);
        
        // The sword, pickaxe and food go into free inventory slots. Armor is equipped separately
        // in the armor slots before this runs.
        player.getInventory().addItem(sword, pickaxe, food);
    }

    /**
     * Gibt einem Spieler seine Rüstung neu
     */
    public void regiveTeamArmor(Player player) {
        // Does nothing for a player without a team. It does not clear the inventory first, so a
        // new sword, pickaxe and 16 beef are added on top of what the player already holds.
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team != null) {
            giveTeamArmor(player, team);
        }
    }

    /**
     * Balanciert Spieler auf Teams - mehrere Durchläufe für Gleichgewicht
     */
    private void balanceTeams() {
        // The team collection is copied into a list so it can be streamed several times and
        // indexed for the orElse fallback.
        List<Team> allTeams = new ArrayList<>(plugin.getTeamManager().getAllTeams());
        if (allTeams.isEmpty()) return;

        // Sammle alle Spieler ohne Team
        List<Player> playersToAssign = new ArrayList<>();
        // Only online players who still lack a team are collected, which normally means players
        // for whom autoAssignTeam returned null at join.
        for (UUID uuid : playingPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                Team currentTeam = plugin.getTeamManager().getPlayerTeam(player);
                if (currentTeam == null) {
                    playersToAssign.add(player);
                }
            }
        }

        // Phase 1: Spieler ohne Team anhand der aktuellen Teamgrößen verteilen
        for (Player player : playersToAssign) {
            // The smallest team is found again for each player because every joinTeam changes the
            // sizes. Stream.min keeps the first of equal candidates, so ties go to the earliest
            // team in list order.
            Team smallestTeam = allTeams.stream()
                    .min((t1, t2) -> Integer.compare(t1.getMemberCount(), t2.getMemberCount()))
                    .orElse(allTeams.get(0));
            
            plugin.getTeamManager().joinTeam(player, smallestTeam.getId());
            MessageUtil.send(player, "&7You were assigned to Team " + smallestTeam.getDisplayName() + "&7!");
        }

        // Phase 2: Teams rebalancieren (größtes → kleinstes) bis die Differenz höchstens 1 ist
        boolean rebalanced = true;
        // The loop caps the number of single-player moves at 10.
        int maxIterations = 10; // Sicherheit gegen Endlosschleife
        
        while (rebalanced && maxIterations-- > 0) {
            rebalanced = false;
            
            // max and min both keep the first of equal candidates. When all teams are the same
            // size they return the same team, the identity check fails and the loop ends.
            Team largest = allTeams.stream()
                    .max((t1, t2) -> Integer.compare(t1.getMemberCount(), t2.getMemberCount()))
                    .orElse(null);
            
            Team smallest = allTeams.stream()
                    .min((t1, t2) -> Integer.compare(t1.getMemberCount(), t2.getMemberCount()))
                    .orElse(null);
            
            if (largest != null && smallest != null && largest != smallest) {
                int diff = largest.getMemberCount() - smallest.getMemberCount();
                
                // Only gaps above one trigger a move. For example, sizes 4 and 1 give a difference
                // of 3, one move makes them 3 and 2, and the next pass sees a difference of 1 and
                // stops.
                if (diff > 1) {
                    // Verschiebe einen Spieler
                    List<UUID> members = new ArrayList<>(largest.getMembers());
                    if (!members.isEmpty()) {
                        // The member moved is the last one in the order returned by getMembers,
                        // copied into a list.
                        UUID toMove = members.get(members.size() - 1);
                        Player playerToMove = Bukkit.getPlayer(toMove);
                        // If that member is offline, rebalanced stays false and the loop stops,
                        // even when the gap is still above one.
                        if (playerToMove != null) {
                            plugin.getTeamManager().leaveTeam(playerToMove);
                            plugin.getTeamManager().joinTeam(playerToMove, smallest.getId());
                            MessageUtil.send(playerToMove, "&7You were moved to Team " + smallest.getDisplayName() + " &7for balance!");
                            rebalanced = true;
                        }
                    }
                }
            }
        }
        
        // Log final team sizes
        for (Team team : allTeams) {
            // Sizes are logged for every team in the list, including empty ones.
            plugin.getLogger().info("Team " + team.getId() + ": " + team.getMemberCount() + " players");
        }
    }

    /**
     * Entfernt einen Spieler aus dem Spiel
     */
    public void removePlayer(Player player) {
        // The player is taken out of the set before the count checks below, so those checks see
        // the new smaller size.
        playingPlayers.remove(player.getUniqueId());
        plugin.getTeamManager().leaveTeam(player);
        plugin.getScoreboardManager().removeScoreboard(player);

        // Bewegungsgeschwindigkeit zurücksetzen
        player.setWalkSpeed(0.2f);
        player.getInventory().clear();

        // Wenn zu wenige Spieler da sind -> Map komplett zurücksetzen
        if (gameState == GameState.RUNNING) {
            if (playingPlayers.isEmpty()) {
                broadcast("&cAll players have left the game!");
                forceFullReset();
            } else if (playingPlayers.size() < 2) {
                broadcast("&cNot enough players! Game ending...");
                forceFullReset();
            }
        } else if (gameState == GameState.STARTING
                && playingPlayers.size() < plugin.getConfigManager().getMinPlayersToStart()) {
            // Zu wenige Spieler für den Countdown -> zurück ins Warten
            countdownTask.cancel();
            countdownTask = null;
            gameState = GameState.WAITING;
            broadcast("&cNot enough players! Countdown stopped.");
        }
    }

    /**
     * Setzt die Map komplett zurück wenn Spieler das Spiel verlassen
     */
    public void forceFullReset() {
        // Unlike resetGame, this path regenerates the map through the map generator without
        // restoring the region backup first.
        gameState = GameState.RESETTING;

        // Stoppe alle Tasks
        stopAllTasks();

        // Reset Teams & Towers
        plugin.getTeamManager().resetAllTeams();
        plugin.getGeneratorManager().resetGenerators();
        plugin.getCookieTowerManager().clearAllTowers();

        // Reset Machines
        plugin.getMachineManager().clearAllMachines();

        // Alle Spieler aus der Map entfernen
        for (UUID uuid : new HashSet<>(playingPlayers)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.getInventory().clear();
                p.setWalkSpeed(0.2f);
                p.setHealth(20);
                p.setFoodLevel(20);
                p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
                // Index 0 of Bukkit.getWorlds is the server's default world, so players leave the
                // cookie world before the map is regenerated.
                World mainWorld = Bukkit.getWorlds().get(0);
                if (mainWorld != null) {
                    p.teleport(mainWorld.getSpawnLocation());
                }
                plugin.getScoreboardManager().removeScoreboard(p);
            }
        }
        playingPlayers.clear();
        respawningBlocks.clear();

        // Map-Reset
        World cookieWorld = plugin.getIslandManager().getCookieWorld();
        if (cookieWorld != null) {
            // Alle Nicht-Spieler-Entities entfernen
            cookieWorld.getEntities().stream()
                    .filter(e -> !(e instanceof Player))
                    .forEach(Entity::remove);

            // Map regenerieren
            plugin.getMapGenerator().regenerateMap();
        }

        // WAITING is restored only after the regeneration call returns, so addPlayer refuses no
        // one during the reset, but checkStartConditions cannot start a countdown before this
        // line.
        gameState = GameState.WAITING;
        broadcast("&aMap has been completely reset!");

        // Join-Schild updaten
        plugin.getSignManager().updateAllSigns();
    }

    private void checkStartConditions() {
        // The countdown is started only from WAITING, which prevents a second timer from starting
        // while one is already running.
        if (gameState != GameState.WAITING) return;

        int minPlayers = plugin.getConfigManager().getMinPlayersToStart();
        if (playingPlayers.size() >= minPlayers) {
            startCountdown();
        }
    }

    /**
     * Startet den Countdown
     */
    public void startCountdown() {
        // Unlike checkStartConditions, this does not check the player count; the only precondition
        // is WAITING.
        if (gameState != GameState.WAITING) return;

        gameState = GameState.STARTING;
        countdown = plugin.getConfigManager().getCountdownSeconds();

        broadcast("&a&lEnough players! &7Countdown starting...");

        // The timer runs every 20 ticks starting immediately. With a configured value of 15, the
        // ticks show 15 down to 1, and the next tick, about 15 seconds later, cancels the task and
        // calls startGame.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (countdown <= 0) {
                countdownTask.cancel();
                startGame();
                return;
            }

            // Color codes at or below 3 take the first color, 4 and 5 the second, and higher
            // values the third. The pitch below likewise rises only for the last three seconds.
            String color = countdown <= 3 ? "&c" : countdown <= 5 ? "&6" : "&e";

            for (UUID uuid : playingPlayers) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    // Titles appear only for the final ten seconds, while the sound plays on every
                    // tick.
                    if (countdown <= 10) {
                        player.sendTitle(
                                MessageUtil.colorize(color + "&l" + countdown),
                                MessageUtil.colorize("&7The game is starting..."),
                                5, 15, 5
                        );
                    }

                    float pitch = countdown <= 3 ? 2.0f : 1.0f;
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, pitch);
                }
            }

            // Chat announcements are sent on multiples of ten and on each of the last ten seconds.
            // For example, a start value of 30 announces 30, 20 and then 10 to 1.
            if (countdown <= 10 || countdown % 10 == 0) {
                broadcast("&eGame starts in &6" + countdown + " &eseconds!");
            }

            countdown--;
        }, 0L, 20L);
    }

    /**
     * Startet das eigentliche Spiel
     */
    public void startGame() {
        // RUNNING is set before anything else so that the delayed cookie start and onBlockBreak
        // accept the round. gameStartTime anchors every time-based calculation that follows.
        gameState = GameState.RUNNING;
        gameStartTime = System.currentTimeMillis();
        // Ends a countdown still running (e.g. /ca start during it), so it cannot start again.
        if (countdownTask != null) countdownTask.cancel();

        // Backup der Welt erstellen
        saveWorldBackup();

        broadcast("&a&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        broadcast("&6&l\ud83c\udf6a COOKIE GAME \ud83c\udf6a");
        broadcast("&8FREE Plugin by &b&lcookieplugins.example");
        broadcast("");
        broadcast("&7Collect cookies and fill your Cookie Tower!");
        broadcast("&7The first team with a full tower wins!");
        broadcast("&eCookies spawn in &620 seconds&e!");
        broadcast("");
        broadcast("&a&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");

        // Start-Werbung senden
        plugin.getAdvertisementManager().sendGameStartAd();

        // Balanciere Teams - verteile Spieler gleichmäßig
        balanceTeams();

        // Spieler auf Teams verteilen und ausrüsten
        for (UUID uuid : playingPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                Team team = plugin.getTeamManager().getPlayerTeam(player);
                if (team != null) {
                    // The resolved spawn is written back into the team, so later calls to
                    // findTeamSpawn return the same location.
                    Location spawn = findTeamSpawn(team);
                    if (spawn != null) {
                        player.teleport(spawn);
                        team.setSpawnLocation(spawn);
                    }

                    // Inventar leeren und Upgrade-Rüstung geben
                    player.getInventory().clear();
                    player.setHealth(20);
                    player.setFoodLevel(20);
                    player.setSaturation(20f);
                    giveTeamArmor(player, team);
                }

                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f);
                player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 1f);
                MessageUtil.sendTitle(player, "&6&l\ud83c\udf6a START! \ud83c\udf6a", "&eCookies spawn in 20s!", 10, 60, 10);

                player.getWorld().spawnParticle(
                        org.bukkit.Particle.TOTEM,
                        player.getLocation().add(0, 1, 0),
                        50, 1, 1, 1, 0.5
                );
            }
        }

        // Generatoren aktivieren
        startGeneratorTask();

        // Block-Respawn-Task starten
        startBlockRespawnTask();

        // Game Tick für Scoreboard starten
        startGameTickTask();
        
        // Effekt-Task für visuelle Effekte starten
        startEffectsTask();

        // Iron Spawner Task starten
        startIronSpawnerTask();

        // Maschinen-Produktion starten
        plugin.getMachineManager().startProduction();

        // Cookie Tower Manager starten und Baby-Arbeiter hinzufügen
        plugin.getCookieTowerManager().startBuildTask();
        // A baby builder is added only to teams that have members and no builder yet, so empty
        // teams get none and existing builders are not doubled.
        for (Team team : plugin.getTeamManager().getAllTeams()) {
            if (team.getMemberCount() > 0 && plugin.getCookieTowerManager().getBuilderCount(team.getId()) == 0) {
                plugin.getCookieTowerManager().addBabyBuilder(team.getId());
            }
        }

        // 20 Sekunden warten bevor Cookies spawnen
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (gameState == GameState.RUNNING) {
                broadcast("&a&l\ud83c\udf6a Cookies are spawning now! \ud83c\udf6a");
                // Sound für alle Spieler
                for (UUID uuid : playingPlayers) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) {
                        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
                        MessageUtil.sendTitle(p, "&a&lCOOKIES!", "&eCollect them in the center!", 10, 40, 10);
                    }
                }
                startCookieDropperTask(); // Starte Cookie-Spawning an den Spawnern
            }
        }, COOKIE_SPAWN_DELAY_SECONDS * 20L);

        plugin.getLogger().info("Cookie Game started with " + playingPlayers.size() + " players!");
    }

    /**
     * Findet einen Spawn für das Team
     */
    private Location findTeamSpawn(Team team) {
        // The team's own spawn is used when set. Otherwise the cookie world's spawn is used, and
        // null is returned when there is no cookie world, in which case startGame skips the
        // teleport.
        Location spawn = team.getSpawnLocation();
        if (spawn != null) return spawn;

        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null) return null;

        return world.getSpawnLocation();
    }

    /**
     * Beendet das Spiel
     */
    public void endGame(Team winner) {
        // The winner is dereferenced for its name and membership, so a team must be passed in; the
        // game tick task passes only a non-null winner.
        gameState = GameState.ENDING;

        // Stopping every task here also cancels the game tick task that called this method, so the
        // win check cannot fire a second time before the reset.
        stopAllTasks();

        broadcast("");
        broadcast("&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        broadcast("&a&lGAME OVER!");
        broadcast("");
        broadcast("&7Winner: " + winner.getColoredName());
        broadcast("");
        broadcast("&8FREE Plugin by &b&lcookieplugins.example");
        broadcast("&6&l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");

        // End-Werbung senden
        plugin.getAdvertisementManager().sendGameEndAd();

        // Scoreboards are updated one last time before the titles, while the team data still
        // exists; resetGame wipes the teams 10 seconds later.
        for (UUID uuid : playingPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                plugin.getScoreboardManager().updateScoreboard(player);
                if (winner.isMember(uuid)) {
                    MessageUtil.sendTitle(player, "&6&lVICTORY!", "&aYour team won!", 10, 100, 20);
                    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
                } else {
                    MessageUtil.sendTitle(player, "&c&lDEFEAT", "&7" + winner.getDisplayName() + " won", 10, 100, 20);
                    player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 1f);
                }
            }
        }

        // 200 ticks is 10 seconds of victory screen before resetGame runs.
        Bukkit.getScheduler().runTaskLater(plugin, this::resetGame, 200L);
    }

    /**
     * Resettet das Spiel
     */
    public void resetGame() {
        // Unlike forceFullReset, this path removes only tagged entities and dropped items and then
        // restores the saved region files, which also regenerates the map.
        gameState = GameState.RESETTING;

        broadcast("&eGame is resetting...");

        stopAllTasks();
        plugin.getTeamManager().resetAllTeams();
        plugin.getGeneratorManager().resetGenerators();

        // Towers löschen
        plugin.getCookieTowerManager().clearAllTowers();

        // Maschinen löschen
        plugin.getMachineManager().clearAllMachines();

        // Iterates over a copy of the player set, which is cleared after the loop.
        for (UUID uuid : new HashSet<>(playingPlayers)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Complete player reset
                player.getInventory().clear();
                player.setWalkSpeed(0.2f);
                player.setHealth(20);
                player.setFoodLevel(20);
                player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));

                // Teleport to main world spawn (not any lobby)
                World mainWorld = Bukkit.getWorlds().get(0);
                if (mainWorld != null) {
                    player.teleport(mainWorld.getSpawnLocation());
                }

                // Remove scoreboard
                plugin.getScoreboardManager().removeScoreboard(player);
            }
        }

        // Clear all tracking data
        playingPlayers.clear();
        respawningBlocks.clear();

        // Reset game arena to original state
        cleanupGameWorld();

        // WAITING is set only after cleanup returns. When no backup exists, the world keeps its
        // in-game changes because the restore and regeneration steps are skipped.
        gameState = GameState.WAITING;
        broadcast("&aGame ready for new round!");

        // Update join signs
        plugin.getSignManager().updateAllSigns();
    }

    /**
     * Erstellt ein Backup der Welt vor dem Spiel
     */
    private void saveWorldBackup() {
        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null) return;

        // Spielwelt speichern
        world.save();

        // Backup-Ordner erstellen
        worldBackupFolder = new File(plugin.getDataFolder(), "world_backup");
        // Any earlier backup is deleted so that region files from a previous round cannot mix with
        // this one.
        if (worldBackupFolder.exists()) {
            deleteDirectory(worldBackupFolder);
        }
        worldBackupFolder.mkdirs();

        // Kopiere Welt-Dateien (nur region-Ordner)
        File worldFolder = world.getWorldFolder();
        File regionFolder = new File(worldFolder, "region");
        File backupRegion = new File(worldBackupFolder, "region");

        if (regionFolder.exists()) {
            copyDirectory(regionFolder, backupRegion);
        }

        plugin.getLogger().info("World backup created for: " + world.getName());
    }

    /**
     * Räumt die Spielwelt auf und stellt das Backup wieder her
     */
    private void cleanupGameWorld() {
        // Without a cookie world, nothing is removed and no restore is attempted.
        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null) return;

        // Lösche alle Items in der Welt
        world.getEntities().stream()
                .filter(e -> e instanceof Item)
                .forEach(Entity::remove);

        // Entferne alle Baby-Arbeiter (markiert mit metadata)
        world.getEntities().stream()
                .filter(e -> e instanceof Villager)
                .filter(e -> e.hasMetadata("baby_builder"))
                .forEach(Entity::remove);

        // Entferne alle Maschinen-Holograms (ArmorStands)
        world.getEntities().stream()
                .filter(e -> e instanceof ArmorStand)
                .filter(e -> e.hasMetadata("machine_hologram"))
                .forEach(Entity::remove);

        // Stelle das Backup wieder her
        if (worldBackupFolder != null && worldBackupFolder.exists()) {
            restoreWorldFromBackup();
        }

        plugin.getLogger().info("Game world cleaned up");
    }

    /**
     * Stellt die Welt aus dem Backup wieder her
     */
    private void restoreWorldFromBackup() {
        // The cookie world is fetched again here because this method unloads it and loads a new
        // World object under the same name.
        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null || worldBackupFolder == null) return;

        // Teleportiere alle Spieler weg bevor die Welt entladen wird
        String worldName = world.getName();
        // A world can be unloaded only when no players are in it, so any remaining players are
        // moved to the default world first.
        for (Player p : world.getPlayers()) {
            p.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
        }

        // Entlade die Welt
        Bukkit.unloadWorld(world, false);

        // Kopiere Dateien zurück
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        File regionFolder = new File(worldFolder, "region");
        File backupRegion = new File(worldBackupFolder, "region");

        // Files are replaced only when both folders exist. Otherwise the world is reloaded from
        // its current files.
        if (backupRegion.exists() && regionFolder.exists()) {
            // Lösche alte Region-Dateien
            deleteDirectory(regionFolder);
            // Kopiere Backup zurück
            copyDirectory(backupRegion, regionFolder);
        }

        // Lade die Welt neu
        Bukkit.createWorld(new WorldCreator(worldName));
        // The reloaded world is a new object without towers, team spawns or tagged villagers, so
        // the managers are pointed at it and the map generator builds those again.
        plugin.getIslandManager().setActiveCookieWorld(worldName);
        plugin.getMapGenerator().regenerateMap();

        plugin.getLogger().info("World restored: " + worldName);
    }

    /**
     * Copies recursively, creating each target folder as needed and overwriting files that already
     * exist. An IOException ends the copy of the current directory's remaining entries and is
     * logged as a warning; errors in subfolders are caught by their own recursive call.
     */
    private void copyDirectory(File source, File target) {
        try {
            if (!target.exists()) target.mkdirs();

            File[] files = source.listFiles();
            // listFiles returns null when the source is not a directory or cannot be read, so
            // nothing is copied in that case.
            if (files == null) return;

            for (File file : files) {
                File destFile = new File(target, file.getName());
                if (file.isDirectory()) {
                    copyDirectory(file, destFile);
                } else {
                    Files.copy(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Error copying: " + e.getMessage());
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete removes a directory only
     * when it is empty.
     */
    private void deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            directory.delete();
        }
    }

    /**
     * Generator Task starten
     */
    private void startGeneratorTask() {
        // Starts generator production 2 s after start; it then runs every 40 ticks (2 s) itself.
        generatorTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.getGeneratorManager().startProduction();
        }, 40L);
    }

    /**
     * Block-Respawn-Task starten - UNBEGRENZTE Ressourcen
     */
    private void startBlockRespawnTask() {
        // Checks once per second. For example, a block scheduled at t is refilled on the first
        // check at or after t + 10000 ms, so between 10 and 11 seconds after it broke.
        blockRespawnTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            long respawnTime = 10000; // 10 Sekunden Respawn-Zeit

            Iterator<Map.Entry<Location, Long>> iterator = respawningBlocks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Location, Long> entry = iterator.next();
                if (now - entry.getValue() >= respawnTime) {
                    Location loc = entry.getKey();
                    // Only an empty location is refilled, so a block placed there in the meantime
                    // is kept.
                    if (loc.getBlock().getType() == Material.AIR) {
                        loc.getBlock().setType(plugin.getConfigManager().getCookieBlock());

                        // Partikel-Effekt
                        loc.getWorld().spawnParticle(
                                org.bukkit.Particle.SPELL_WITCH,
                                loc.clone().add(0.5, 0.5, 0.5),
                                15
                        );

                        // Sound
                        loc.getWorld().playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.2f);
                    }
                    // The entry is removed whether or not the block was refilled, so an occupied
                    // location is not retried.
                    iterator.remove();
                }
            }
        }, 20L, 20L);
    }

    /**
     * Game Tick Task für Scoreboard-Updates
     */
    private void startGameTickTask() {
        // Runs once per second starting after 1 second. It refreshes scoreboards and then asks the
        // team manager for a winner.
        gameTickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Update scoreboards
            for (UUID uuid : playingPlayers) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    plugin.getScoreboardManager().updateScoreboard(player);
                }
            }

            // Prüfe Gewinnbedingungen
            Team winner = plugin.getTeamManager().getWinningTeam();
            if (winner != null) {
                // endGame cancels this same task through stopAllTasks while it is running.
                endGame(winner);
            }
        }, 20L, 20L);
    }

    /**
     * Cookie Dropper Task - Spawnt Cookies an speziellen Spawner-Locations
     * Level steigt alle 6:40 Minuten
     */
    private void startCookieDropperTask() {
        // Hole alle Spawner-Locations vom Map Generator
        List<Location> spawnerLocations = plugin.getMapGenerator().getCookieSpawnerLocations();
        
        // With no spawner locations, no holograms are created, the level task never starts and
        // spawnerLevel stays at 1 for the whole round.
        if (spawnerLocations.isEmpty()) {
            return;
        }
        
        // The team count is read once when the task starts and then kept for the rest of the
        // round.
        int teamCount = plugin.getTeamManager().getActiveTeamCount();
        
        // Erstelle Holograms für alle Spawner
        spawnSpawnerHolograms(spawnerLocations);
        
        // Starte Level-Up Task
        startSpawnerLevelTask();
        
        cookieDropperTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Anzahl Cookies basierend auf Level
            int cookiesPerSpawn = spawnerLevel == 1 ? 1 : (spawnerLevel == 2 ? 2 : 4);
            
            // Wenige Teams = weniger Spawns
            if (teamCount <= 2) {
                // With two or fewer teams, each level drops one fewer cookie but never fewer than
                // one, giving 1, 1 and 3.
                cookiesPerSpawn = Math.max(1, cookiesPerSpawn - 1);
            }
            
            for (Location spawnerLoc : spawnerLocations) {
                if (spawnerLoc.getWorld() == null) continue;
                
                for (int i = 0; i < cookiesPerSpawn; i++) {
                    // Erstelle Cookie-Item
                    ItemStack cookieItem = createCookieItem();
                    
                    // Zufällige Velocity für natürlichen Drop-Effekt (nach oben werfen)
                    double angle = Math.random() * Math.PI * 2;
                    double radius = 0.5 + Math.random() * 1.5;
                    
                    Location dropLoc = spawnerLoc.clone().add(
                        Math.cos(angle) * radius,
                        2 + Math.random(),
                        Math.sin(angle) * radius
                    );
                    
                    Item dropped = spawnerLoc.getWorld().dropItem(dropLoc, cookieItem);
                    // The velocity points slightly outward along the same angle and upward by 0.3
                    // to 0.5, which throws the cookie up before it falls.
                    dropped.setVelocity(new org.bukkit.util.Vector(
                        Math.cos(angle) * 0.1,
                        0.3 + Math.random() * 0.2,
                        Math.sin(angle) * 0.1
                    ));
                    // This sets the entity's name, not the item's. The hidden name leaves the
                    // item's own display name, which the auto collector compares with isSimilar,
                    // unchanged.
                    dropped.setCustomName("\u00a76\u2726 Cookie \u2726");
                    dropped.setCustomNameVisible(false);
                    dropped.setGlowing(true); // Cookies glowen
                }
                
                // Partikel-Effekt basierend auf Level
                World world = spawnerLoc.getWorld();
                // Effects are centred half a block in and 1.5 above the spawner block.
                Location effectLoc = spawnerLoc.clone().add(0.5, 1.5, 0.5);
                
                // Basis-Verzauberungs-Partikel
                world.spawnParticle(
                    org.bukkit.Particle.SPELL_WITCH,
                    effectLoc,
                    5 * spawnerLevel,
                    0.5, 0.5, 0.5,
                    0.1
                );
                
                // Stern-Partikel für höhere Level
                world.spawnParticle(
                    org.bukkit.Particle.END_ROD,
                    effectLoc,
                    2 * spawnerLevel,
                    0.3, 0.3, 0.3,
                    0.05
                );
                
                // Flammen für Level 2+
                if (spawnerLevel >= 2) {
                    world.spawnParticle(
                        org.bukkit.Particle.FLAME,
                        effectLoc,
                        8,
                        0.4, 0.4, 0.4,
                        0.02
                    );
                }
                
                // Seelen-Partikel für Level 3
                if (spawnerLevel >= 3) {
                    world.spawnParticle(
                        org.bukkit.Particle.SOUL_FIRE_FLAME,
                        effectLoc,
                        5,
                        0.3, 0.3, 0.3,
                        0.02
                    );
                }
                
                // Sound mit Verzauberungsklang
                world.playSound(
                    effectLoc,
                    Sound.BLOCK_AMETHYST_BLOCK_CHIME,
                    0.6f,
                    1.0f + (spawnerLevel * 0.2f)
                );
            }
        }, 60L, 60L); // Alle 3 Sekunden
    }

    /**
     * Erstellt Holograms für alle Cookie-Spawner
     */
    private void spawnSpawnerHolograms(List<Location> spawnerLocations) {
        for (Location loc : spawnerLocations) {
            if (loc.getWorld() == null) continue;
            
            // The stand is placed centred on the block, 3 blocks above the spawner location.
            Location holoLoc = loc.clone().add(0.5, 3, 0.5); // 3 Blöcke über dem Spawner
            
            // Passing a consumer to spawn configures the stand before it appears in the world. The
            // marker flag gives it no hitbox, so players cannot hit or push it.
            ArmorStand hologram = loc.getWorld().spawn(holoLoc, ArmorStand.class, stand -> {
                stand.setVisible(false);
                stand.setGravity(false);
                stand.setCustomNameVisible(true);
                stand.setMarker(true);
                stand.setInvulnerable(true);
                // The starting text matches level 1 at zero seconds. The level task replaces it
                // after one second with the real remaining time, which already counts the
                // 20-second cookie delay.
                stand.setCustomName(MessageUtil.colorize("&e\u2b50 Level 1 &7| &a6:40 to Level 2"));
            });
            
            spawnerHolograms.put(loc, hologram);
        }
    }

    /**
     * Level-Up Task - Erhöht die Spawn-Rate alle 6:40 Minuten
     */
    private void startSpawnerLevelTask() {
        // Runs once per second. The level is recomputed from elapsed time rather than counted up,
        // so a delayed tick cannot skip or repeat a level.
        spawnerLevelTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long elapsedMs = System.currentTimeMillis() - gameStartTime;
            int elapsedSeconds = (int) (elapsedMs / 1000);
            
            // Berechne aktuelles Level basierend auf verstrichener Zeit
            int newLevel = Math.min(MAX_SPAWNER_LEVEL, 1 + (elapsedSeconds / LEVEL_UP_INTERVAL_SECONDS));
            
            // The level is only ever raised here, so each level-up is broadcast once. Only
            // stopAllTasks sets it back to 1.
            if (newLevel > spawnerLevel) {
                spawnerLevel = newLevel;
                
                // Broadcast Level-Up
                broadcast("&6&l\u2b06 SPAWNER LEVEL " + spawnerLevel + "! &eMore cookies spawning now!");
                
                // Sound für alle
                playGlobalSound(Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            }
            
            // Update Holograms mit verbleibender Zeit
            int secondsToNextLevel = spawnerLevel < MAX_SPAWNER_LEVEL 
                ? (LEVEL_UP_INTERVAL_SECONDS * spawnerLevel) - elapsedSeconds 
                : 0;
            
            String levelText;
            if (spawnerLevel >= MAX_SPAWNER_LEVEL) {
                levelText = "&6\u2b50\u2b50\u2b50 &lMAX LEVEL";
            } else {
                // 350 seconds become 5 minutes and 50 seconds, shown as "5:50"; the %02d format
                // pads single-digit seconds, such as 5:05.
                int minutes = secondsToNextLevel / 60;
                int seconds = secondsToNextLevel % 60;
                String stars = spawnerLevel == 1 ? "\u2b50" : "\u2b50\u2b50";
                levelText = "&e" + stars + " Level " + spawnerLevel + " &7| &a" + minutes + ":" + String.format("%02d", seconds) + " to Level " + (spawnerLevel + 1);
            }
            
            for (ArmorStand hologram : spawnerHolograms.values()) {
                // Stands that were removed or unloaded are skipped.
                if (hologram != null && hologram.isValid()) {
                    hologram.setCustomName(MessageUtil.colorize(levelText));
                }
            }
        }, 20L, 20L); // Jede Sekunde prüfen
    }

    /**
     * Entfernt alle Spawner-Holograms
     */
    private void removeSpawnerHolograms() {
        for (ArmorStand hologram : spawnerHolograms.values()) {
            if (hologram != null && hologram.isValid()) {
                hologram.remove();
            }
        }
        // The map is cleared so the next round starts with only its own stands.
        spawnerHolograms.clear();
    }

    /**
     * Effekt-Task für visuelle Verbesserungen
     */
    private void startEffectsTask() {
        // Runs once per second. Each elapsed-time check uses whole seconds since gameStartTime, so
        // it triggers on the tick whose rounded-down second satisfies it.
        effectsTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Zeit-basierte Effekte
            long elapsedMs = System.currentTimeMillis() - gameStartTime;
            int elapsedSeconds = (int) (elapsedMs / 1000);
            int elapsedMinutes = elapsedSeconds / 60;
            
            // Alle 5 Minuten: Erwähne Spielzeit
            if (elapsedSeconds % 300 == 0 && elapsedMinutes > 0) {
                broadcast("&7\u23f1 Game time: &e" + elapsedMinutes + " minutes");
            }
            
            // Partikel-Regen für aktive Spawner
            if (elapsedSeconds % 5 == 0) {
                // Every fifth second, each spawner gets a column of end-rod particles from 1 to 5
                // blocks above it.
                List<Location> spawners = plugin.getMapGenerator().getCookieSpawnerLocations();
                for (Location loc : spawners) {
                    if (loc.getWorld() == null) continue;
                    // Kleine Partikel-Säule
                    for (int y = 0; y < 5; y++) {
                        loc.getWorld().spawnParticle(
                            org.bukkit.Particle.END_ROD,
                            loc.clone().add(0.5, 1 + y, 0.5),
                            2, 0.1, 0.1, 0.1, 0
                        );
                    }
                }
            }

            // Auto Collector holt Cookies im Radius heran, Cookie Rain wirft welche beim Spieler ab
            int rainInterval = plugin.getUpgradeManager().getCookieRainInterval();
            // A single template cookie is built for the isSimilar comparisons, which match type
            // and meta and ignore stack size, so cookies from createCookieItem of any amount
            // qualify.
            ItemStack cookieItem = createCookieItem();
            for (UUID uuid : playingPlayers) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null) continue;
                // Only item entities within this radius in the player's own world are pulled, and
                // they are teleported onto the player's position.
                int radius = plugin.getUpgradeManager().getAutoCollectorRadius(player);
                for (Entity entity : player.getWorld().getEntities()) {
                    if (entity instanceof Item item && cookieItem.isSimilar(item.getItemStack())
                            && item.getLocation().distance(player.getLocation()) <= radius) {
                        item.teleport(player.getLocation());
                    }
                }
                // Second 0 is skipped. Otherwise each player gets their own number of cookies
                // dropped at their feet whenever elapsed seconds is a multiple of the shared
                // interval.
                if (elapsedSeconds > 0 && elapsedSeconds % rainInterval == 0) {
                    for (int i = 0; i < plugin.getUpgradeManager().getCookieRainAmount(player); i++) {
                        player.getWorld().dropItem(player.getLocation(), createCookieItem());
                    }
                }
            }
        }, 20L, 20L); // Jede Sekunde
    }

    /**
     * Spielt Sound für alle Spieler
     */
    private void playGlobalSound(Sound sound, float volume, float pitch) {
        // Only players in the round hear it, each at their own position.
        for (UUID uuid : playingPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.playSound(player.getLocation(), sound, volume, pitch);
            }
        }
    }

    /**
     * Iron Spawner Task - Tickt die Eisen-Spawner des Shop-Managers
     */
    private void startIronSpawnerTask() {
        // Ticks the shop manager's iron spawners every 200 ticks (10 seconds); the first tick
        // comes after 10 seconds.
        ironSpawnerTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            plugin.getGameShopManager().tickIronSpawners();
        }, 200L, 200L); // Alle 10 Sekunden
    }

    /**
     * Alle Tasks stoppen
     */
    private void stopAllTasks() {
        // Each handle is cancelled and set to null, so calling this twice, as endGame followed by
        // resetGame does, is harmless.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        if (generatorTask != null) {
            generatorTask.cancel();
            generatorTask = null;
        }

        if (blockRespawnTask != null) {
            blockRespawnTask.cancel();
            blockRespawnTask = null;
        }

        if (gameTickTask != null) {
            gameTickTask.cancel();
            gameTickTask = null;
        }

        if (cookieDropperTask != null) {
            cookieDropperTask.cancel();
            cookieDropperTask = null;
        }

        if (effectsTask != null) {
            effectsTask.cancel();
            effectsTask = null;
        }

        if (ironSpawnerTask != null) {
            ironSpawnerTask.cancel();
            ironSpawnerTask = null;
        }

        if (spawnerLevelTask != null) {
            spawnerLevelTask.cancel();
            spawnerLevelTask = null;
        }

        // Entferne Spawner-Holograms
        removeSpawnerHolograms();

        // Reset spawner level für nächstes Spiel
        spawnerLevel = 1;

        // Generator production and the shop state are stopped and reset here as well, because they
        // are not tied to a BukkitTask field in this class.
        plugin.getGeneratorManager().stopProduction();
        plugin.getGameShopManager().resetAll();
    }

    /**
     * Erzwingt Stopp des Spiels
     */
    public void forceStop() {
        // Stops tasks and returns to WAITING without touching players, teams, towers or the world.
        stopAllTasks();
        gameState = GameState.WAITING;
    }

    /**
     * Gibt die Spieleranzahl zurück
     */
    public int getPlayerCount() {
        return playingPlayers.size();
    }
    
    /**
     * Gibt die verbleibende Spielzeit in Sekunden zurück
     */
    public int getRemainingSeconds() {
        // Before the first startGame, the full 1200 seconds are reported. Afterwards, for example,
        // 90 elapsed seconds give 1200 − 90 = 1110, and the value never drops below 0.
        if (gameStartTime == 0) {
            return GAME_DURATION_MINUTES * 60;
        }
        long elapsedMs = System.currentTimeMillis() - gameStartTime;
        int elapsedSeconds = (int) (elapsedMs / 1000);
        int totalSeconds = GAME_DURATION_MINUTES * 60;
        return Math.max(0, totalSeconds - elapsedSeconds);
    }
    
    /**
     * Gibt die vergangene Spielzeit in Sekunden zurück
     */
    public int getElapsedSeconds() {
        if (gameStartTime == 0) {
            return 0;
        }
        long elapsedMs = System.currentTimeMillis() - gameStartTime;
        // Whole seconds, rounded down: 1999 ms count as 1.
        return (int) (elapsedMs / 1000);
    }

    /**
     * Behandelt das Abbauen eines Cookie-Blocks
     */
    public void onBlockBreak(Player player, org.bukkit.block.Block block) {
        // Drops happen only for a running round, a player in the cookie world, the configured
        // cookie block and a player who has a team.
        if (gameState != GameState.RUNNING) return;

        // Nur in der Cookie-Welt erlauben
        if (!plugin.getIslandManager().isInCookieWorld(player)) return;

        Material cookieBlock = plugin.getConfigManager().getCookieBlock();
        if (block.getType() != cookieBlock) return;

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) return;

        // Cookies droppen
        int cookies = calculateCookies(player, 1);

        // The cookies spawn at the block's centre with a small random sideways push and an upward
        // push of 0.3.
        Location dropLoc = block.getLocation().add(0.5, 0.5, 0.5);
        for (int i = 0; i < cookies; i++) {
            ItemStack cookieItem = createCookieItem();
            Item dropped = block.getWorld().dropItem(dropLoc, cookieItem);
            dropped.setVelocity(
                    new org.bukkit.util.Vector(
                            (Math.random() - 0.5) * 0.2,
                            0.3,
                            (Math.random() - 0.5) * 0.2
                    )
            );
            dropped.setCustomName("\u00a76Cookie");
            dropped.setCustomNameVisible(false);
        }

        // Block respawnen lassen
        scheduleBlockRespawn(block.getLocation());

        // Sound und Partikel
        Sound sound = plugin.getConfigManager().getSound("cookie-collect");
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 0.5f, 1.2f);
        }
        block.getWorld().spawnParticle(org.bukkit.Particle.VILLAGER_HAPPY,
                block.getLocation().add(0.5, 0.5, 0.5), 5);
    }

    /**
     * Erstellt ein Cookie-Item
     */
    public ItemStack createCookieItem() {
        // A new stack is built on every call. Cookies stay comparable with isSimilar only while
        // this name and lore are unchanged.
        ItemStack cookie = new ItemStack(Material.COOKIE);
        ItemMeta meta = cookie.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.colorize("&6&lCookie"));
            List<String> lore = new ArrayList<>();
            lore.add(MessageUtil.colorize("&7Bring this cookie"));
            lore.add(MessageUtil.colorize("&7to your tower villager!"));
            meta.setLore(lore);
            cookie.setItemMeta(meta);
        }
        return cookie;
    }

    /**
     * Behandelt das Aufsammeln von Cookies
     */
    public void onCookiePickup(Player player, int amount) {
        // Players without a team are ignored: no statistic is recorded and no action bar is shown.
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) return;

        // Zu den Spielerdaten hinzufügen
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (data != null) {
            data.addCookies(amount);
        }

        // Anzahl der Cookies im Inventar des Spielers berechnen
        int playerCookies = countPlayerCookies(player);

        // ActionBar anzeigen
        MessageUtil.sendActionBar(player, "&6&l\ud83c\udf6a " + playerCookies + " Cookies &7| &eBring to tower!");
    }

    /**
     * Zählt Cookies im Inventar des Spielers
     */
    public int countPlayerCookies(Player player) {
        // Counts stack amounts of cookie items whose display name contains "Cookie", which
        // createCookieItem's name does; cookies without a display name are not counted.
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COOKIE) {
                if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                    String name = item.getItemMeta().getDisplayName();
                    if (name.contains("Cookie")) {
                        count += item.getAmount();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Plant Block-Respawn
     */
    public void scheduleBlockRespawn(Location location) {
        // Scheduling the same location again overwrites its timestamp and restarts the 10-second
        // wait.
        respawningBlocks.put(location, System.currentTimeMillis());
    }

    /**
     * Berechnet Cookies basierend auf Upgrades
     */
    public int calculateCookies(Player player, int baseAmount) {
        // The configured base is multiplied by baseAmount and by both multipliers, then rounded
        // up. For example, a base of 2 with multipliers 1.25 and 1.0 gives 2.5, which rounds up to
        // 3.
        int base = plugin.getConfigManager().getBaseCookiesPerBreak() * baseAmount;
        double multiplier = plugin.getUpgradeManager().getCookieMultiplier(player)
                * plugin.getGameShopManager().getCookieMultiplier(player);
        return (int) Math.ceil(base * multiplier);
    }

    /**
     * Broadcastet an alle Spieler im Spiel
     */
    public void broadcast(String message) {
        // Only online players in the round receive it; other players on the server do not.
        for (UUID uuid : playingPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                MessageUtil.sendRaw(player, message);
            }
        }
    }

    /**
     * Speichert die Map als Template
     */
    public void saveMap() {
        // The main island is saved as a template named "current_map".
        mapSaved = true;
        plugin.getIslandManager().saveTemplate("current_map", plugin.getIslandManager().getMainIsland());
    }

    // Getters
    public boolean isPlaying(Player player) {
        // Membership is checked by UUID, so it still holds after a reconnect.
        return playingPlayers.contains(player.getUniqueId());
    }

    public boolean isGameRunning() {
        return gameState == GameState.RUNNING;
    }

    public GameState getGameState() {
        return gameState;
    }

    public Set<UUID> getPlayingPlayers() {
        // Returns a copy, so callers cannot change the player set through it.
        return new HashSet<>(playingPlayers);
    }

    public int getCountdown() {
        return countdown;
    }
}

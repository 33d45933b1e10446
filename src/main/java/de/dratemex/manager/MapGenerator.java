/*
 * Builds a circular team map in a Bukkit world by setting blocks directly around a floor layer at
 * Y 63: a disc arena at the origin with five cookie spawner pads, two to eight team bases on a
 * 65-block ring, and paths joining them. generateDefaultMap runs the steps in order: team setup,
 * the arena (which records spawner locations), each base (which sets team spawn and tower
 * locations, requests a tower and spawns four fixed shop villagers), the paths, then the world
 * spawn. Later steps overwrite earlier blocks where their areas meet. The spawner location list
 * persists between calls and is rebuilt from a fixed table when read empty. regenerateMap clears
 * entities and blocks first.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.metadata.FixedMetadataValue;

public class MapGenerator {

    /**
     * Supplies the logger and the team, island and tower managers, and is the owning plugin for
     * the villager metadata.
     */
    private final DrateMex plugin;

    /**
     * Every structure is placed relative to this height: floor blocks at 63, the layer beneath at
     * 62, and standing items, spawns and villagers at 64.
     */
    private final int PLATFORM_HEIGHT = 64;
    /**
     * Horizontal distance from the origin to each team base centre; bases use an 18-block disc, so
     * their inner edge sits about 47 blocks out, beyond the 25-block arena.
     */
    private final int BASE_DISTANCE = 65;

    // Stores generated cookie spawner locations
    private final List<Location> cookieSpawnerLocations = new ArrayList<>();

    public MapGenerator(DrateMex plugin) {
        this.plugin = plugin;
    }

    /**
     * Generates a circular cookie map with the specified number of teams (2-8)
     */
    public void generateDefaultMap(World world, int teamCount) {
        // Ensure valid team count
        if (teamCount < 2) teamCount = 2;
        // Out-of-range counts are clamped rather than rejected, so a request for 1 team builds 2
        // bases and a request for 12 builds 8.
        if (teamCount > 8) teamCount = 8;

        plugin.getLogger().info("Generiere Cookie Map mit " + teamCount + " Teams...");

        // Setup teams dynamically based on count
        plugin.getTeamManager().setupTeams(teamCount);

        // Clear previous generated locations
        cookieSpawnerLocations.clear();

        // Generate central arena
        generateCenterArena(world);

        // Calculate team positions based on team count
        int[][] teamPositions = calculateTeamPositions(teamCount);

        // Get team templates for this count
        List<TeamManager.TeamTemplate> templates = plugin.getTeamManager().getTeamTemplates(teamCount);

        // Generate team bases at each position
        for (int i = 0; i < teamCount; i++) {
            // Template i and position i share an index, so the first template's base goes at the
            // top of the circle and later ones follow around it; the template list must hold at
            // least teamCount entries.
            generateTeamBase(world, templates.get(i), teamPositions[i][0], teamPositions[i][1]);
        }

        // Generate paths from center to each team base
        generatePaths(world, teamPositions);

        // Set world spawn to center
        world.setSpawnLocation(new Location(world, 0, PLATFORM_HEIGHT + 1, 0));

        plugin.getLogger().info("Cookie Map mit " + teamCount + " Teams generiert!");
        // Only the arena adds spawner locations and the list was cleared above, so this reports 5
        // after a full build.
        plugin.getLogger().info("Cookie-Spawner platziert: " + cookieSpawnerLocations.size());
    }

    /**
     * Calculates team base positions in a circular pattern
     */
    private int[][] calculateTeamPositions(int teamCount) {
        int[][] positions = new int[teamCount][2];
        // For example, 4 teams give a step of π/2, which is 90 degrees between neighbouring bases.
        double angleStep = 2 * Math.PI / teamCount;
        // Offset angle to start from top
        double startAngle = -Math.PI / 2;

        for (int i = 0; i < teamCount; i++) {
            double angle = startAngle + i * angleStep;
            // Worked case for 4 teams starting at -π/2: i=0 gives (0,-65), i=1 gives (65,0), i=2
            // gives (-65,0) and i=3 gives (0,65). Rounding to whole blocks absorbs the tiny
            // floating error cos and sin return at these angles.
            positions[i][0] = (int) Math.round(Math.cos(angle) * BASE_DISTANCE);
            positions[i][1] = (int) Math.round(Math.sin(angle) * BASE_DISTANCE);
        }

        return positions;
    }

    /**
     * Erstellt die zentrale Cookie-Arena mit einem Haupt-Spawner und 4 äußeren Cookie-Spawnern
     */
    private void generateCenterArena(World world) {
        // Arena-Radius
        int radius = 25;

        // Arena-Boden mit dekorativem Muster
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Distance from the origin decides both whether a column belongs to the disc and
                // which decorative ring it falls in.
                double distance = Math.sqrt(x * x + z * z);

                if (distance <= radius) {
                    // Arena-Boden (auf Y=63)
                    Block floorBlock = world.getBlockAt(x, PLATFORM_HEIGHT - 1, z);
                    // Rings by distance: above 23 is the wall edge, above 21 up to 23 polished
                    // deepslate, above 18 up to 21 tiles, and 18 or less the inner circle; each
                    // band also sets its own block at Y 62.
                    Block baseBlock = world.getBlockAt(x, PLATFORM_HEIGHT - 2, z);

                    // Dekoratives Arena-Muster in mehreren Ringen
                    if (distance > radius - 2) {
                        // Äußerster Ring - Wachleiste
                        floorBlock.setType(Material.DEEPSLATE_BRICK_WALL);
                        baseBlock.setType(Material.DEEPSLATE_BRICKS);
                    } else if (distance > radius - 4) {
                        // Zweiter Ring - Glänzend Polished Deepslate
                        floorBlock.setType(Material.POLISHED_DEEPSLATE);
                        baseBlock.setType(Material.DEEPSLATE_BRICKS);
                    } else if (distance > radius - 7) {
                        // Dritter Ring - Deepslate Tiles
                        if ((x + z) % 3 == 0) {
                            // Java's % keeps the sign of the left operand, so only exact multiples
                            // of 3, negative ones such as -3 included, match here; a sum of -1
                            // gives -1, not 2.
                            floorBlock.setType(Material.CHISELED_DEEPSLATE);
                        } else {
                            floorBlock.setType(Material.DEEPSLATE_TILES);
                        }
                        baseBlock.setType(Material.DEEPSLATE);
                    } else {
                        // Innerer Kreis - Gold-Verzierung
                        if ((x + z) % 8 == 0 && distance > 5) {
                            floorBlock.setType(Material.GOLD_BLOCK);
                        } else if ((x * z) % 11 == 0 && distance > 8) {
                            // x*z is 0 whenever x or z is 0, so both axes become glowstone lines
                            // beyond 8 blocks except where the gold test wins first; for example
                            // (0,10) is glowstone, while (0,16) is gold because 16 is a multiple
                            // of 8.
                            floorBlock.setType(Material.GLOWSTONE);
                        } else {
                            floorBlock.setType(Material.POLISHED_BLACKSTONE);
                        }
                        baseBlock.setType(Material.BLACKSTONE);
                    }
                }
            }
        }

        // ===== COOKIE-SPAWNER =====

        // Zentraler Haupt-Spawner (GROẞ)
        generateCookieSpawnerArea(world, 0, 0, true);

        // Vier äußere Spawner in Kreuzformation
        int spawnerDist = 14;
        // Outer pads sit 14 blocks out along each axis; these offsets and this order must match
        // the table in findExistingSpawnerLocations, which rebuilds the same list without
        // generating.
        generateCookieSpawnerArea(world, spawnerDist, 0, false);
        generateCookieSpawnerArea(world, -spawnerDist, 0, false);
        generateCookieSpawnerArea(world, 0, spawnerDist, false);
        generateCookieSpawnerArea(world, 0, -spawnerDist, false);

        // ===== EPISCHE ARENA-DEKORATIONEN =====

        // Vier massive Pillare an den Ecken (außerhalb der Spawner)
        int[][] pillarPositions = {{-22, -22}, {22, -22}, {-22, 22}, {22, 22}};
        // Corner points lie about 31 blocks from the origin, outside the 25-block disc, so each
        // pillar gets its own 3x3 footing at floor level; the shaft runs from Y 64 to 71 and the
        // four end rods ring its top block.
        for (int[] pos : pillarPositions) {
            // Pillarfundament
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(pos[0] + dx, PLATFORM_HEIGHT - 1, pos[1] + dz).setType(Material.POLISHED_BLACKSTONE);
                }
            }
            // Pillar selbst (hoch)
            for (int y = PLATFORM_HEIGHT; y < PLATFORM_HEIGHT + 8; y++) {
                world.getBlockAt(pos[0], y, pos[1]).setType(Material.QUARTZ_PILLAR);
            }
            // Seelaterne auf Pillar
            world.getBlockAt(pos[0], PLATFORM_HEIGHT + 8, pos[1]).setType(Material.SEA_LANTERN);
            // End Rod Spitzen
            world.getBlockAt(pos[0] - 1, PLATFORM_HEIGHT + 7, pos[1]).setType(Material.END_ROD);
            world.getBlockAt(pos[0] + 1, PLATFORM_HEIGHT + 7, pos[1]).setType(Material.END_ROD);
            world.getBlockAt(pos[0], PLATFORM_HEIGHT + 7, pos[1] - 1).setType(Material.END_ROD);
            world.getBlockAt(pos[0], PLATFORM_HEIGHT + 7, pos[1] + 1).setType(Material.END_ROD);
        }

        // Ketten-Bögen zwischen den Pillaren
        generateArch(world, -22, -22, 22, -22, PLATFORM_HEIGHT + 6);
        // Each arch spans 44 blocks between two pillars, starting at Y 70, just below the pillar
        // tops.
        generateArch(world, -22, 22, 22, 22, PLATFORM_HEIGHT + 6);
        generateArch(world, -22, -22, -22, 22, PLATFORM_HEIGHT + 6);
        generateArch(world, 22, -22, 22, 22, PLATFORM_HEIGHT + 6);

        // Zentrumspunkt - Beacon Säule
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.getBlockAt(dx, PLATFORM_HEIGHT - 4, dz).setType(Material.IRON_BLOCK);
            }
        }
        // Runs after the main spawner pad was built, so the glass at Y 62 replaces that pad's sea
        // lantern marker; the 3x3 iron layer at Y 60 is the one-level base a beacon needs.
        world.getBlockAt(0, PLATFORM_HEIGHT - 3, 0).setType(Material.BEACON);
        world.getBlockAt(0, PLATFORM_HEIGHT - 2, 0).setType(Material.GLASS);
        world.getBlockAt(0, PLATFORM_HEIGHT - 1, 0).setType(Material.GLASS);
    }

    /**
     * Erstellt einen Bogen zwischen zwei Punkten
     */
    private void generateArch(World world, int x1, int z1, int x2, int z2, int y) {
        // Steps is the longer axis difference, so a straight line gets one sample per block along
        // it; every call here passes points 44 apart along a single axis, giving chains at i = 0,
        // 4, ..., 44.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(z2 - z1));
        for (int i = 0; i <= steps; i += 4) {
            double t = (double) i / steps;
            int x = (int) (x1 + (x2 - x1) * t);
            int z = (int) (z1 + (z2 - z1) * t);
            // Bogenhöhe
            double archHeight = Math.sin(t * Math.PI) * 3;
            // Height is truncated: at i=20, t is about 0.45 and sin(tπ)*3 about 2.97, giving +2;
            // t=0.5 would need i=22, which the step of 4 skips, so the peak is 2 above y and both
            // ends sit at y.
            world.getBlockAt(x, y + (int) archHeight, z).setType(Material.CHAIN);
        }
    }

    /**
     * Erstellt einen Cookie-Spawner-Bereich (7x7 oder 9x9 für groß)
     */
    private void generateCookieSpawnerArea(World world, int centerX, int centerZ, boolean isMain) {
        // The main pad is built with size 4 and the outer pads with size 3; the square loops below
        // cover -size..size on each axis.
        int size = isMain ? 4 : 3; // 9x9 oder 7x7

        // Luft über dem Spawner-Bereich freiräumen
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                // Two air layers above the floor are cleared across the whole square, including
                // the corners outside the round pad.
                world.getBlockAt(centerX + x, PLATFORM_HEIGHT, centerZ + z).setType(Material.AIR);
                world.getBlockAt(centerX + x, PLATFORM_HEIGHT + 1, centerZ + z).setType(Material.AIR);
            }
        }

        // Spawner-Plattform (Runde Goldplatte)
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                double distance = Math.sqrt(x * x + z * z);
                // The gold disc is placed at Y 62, one layer below the floor, leaving the floor
                // block above it as the arena built it.
                if (distance <= size) {
                    world.getBlockAt(centerX + x, PLATFORM_HEIGHT - 2, centerZ + z).setType(Material.GOLD_BLOCK);
                    // Verzierung im Inneren
                    if (isMain && (x + z) % 2 == 0 && distance < size - 1) {
                        // For the main pad only, cells with an even x+z closer than 3 blocks to
                        // its centre become raw gold, giving a checkerboard; odd negative sums
                        // give -1 and stay gold.
                        world.getBlockAt(centerX + x, PLATFORM_HEIGHT - 2, centerZ + z).setType(Material.RAW_GOLD_BLOCK);
                    }
                }
            }
        }

        // Rand-Rahmen auf Bodenhöhe
        for (int x = -size - 1; x <= size + 1; x++) {
            for (int z = -size - 1; z <= size + 1; z++) {
                double distance = Math.sqrt(x * x + z * z);
                // Ring cells lie beyond size and within size+1.5; for a size-3 pad, (4,0) at 4,
                // (3,3) at about 4.24 and (4,2) at about 4.47 are included, while (4,3) at 5 is
                // not.
                if (distance > size && distance <= size + 1.5) {
                    // Obsidian-Rand
                    world.getBlockAt(centerX + x, PLATFORM_HEIGHT - 1, centerZ + z).setType(Material.CRYING_OBSIDIAN);
                }
            }
        }

        // Spawner-Marker in der Mitte des Gold-Blocks
        world.getBlockAt(centerX, PLATFORM_HEIGHT - 2, centerZ).setType(Material.SEA_LANTERN);

        // Location speichern
        Location spawnerLoc = new Location(world, centerX + 0.5, PLATFORM_HEIGHT - 1, centerZ + 0.5);
        // The stored point is the centre of the pad's column at floor height Y 63;
        // findExistingSpawnerLocations builds identical values, so both routes agree.
        cookieSpawnerLocations.add(spawnerLoc);

        // Nur für Hauptspawner: Dekorative Ecksäulen
        if (isMain) {
            int[][] corners = {{-size, -size}, {size, -size}, {-size, size}, {size, size}};
            for (int[] c : corners) {
                // Corners at (±4, ±4) are about 5.66 out, beyond both the 4-block disc and the 5.5
                // ring, so these gold columns from Y 63 to 67 stand just outside the pad.
                for (int y = PLATFORM_HEIGHT - 1; y < PLATFORM_HEIGHT + 4; y++) {
                    world.getBlockAt(centerX + c[0], y, centerZ + c[1]).setType(Material.GOLD_BLOCK);
                }
                world.getBlockAt(centerX + c[0], PLATFORM_HEIGHT + 4, centerZ + c[1]).setType(Material.GLOWSTONE);
                // Replaces the gold block the loop above placed at Y 67, so each column ends gold,
                // chain, glowstone.
                world.getBlockAt(centerX + c[0], PLATFORM_HEIGHT + 3, centerZ + c[1]).setType(Material.CHAIN);
            }
        } else {
            // Laternen an den Ecken der äußeren Spawner
            world.getBlockAt(centerX - size, PLATFORM_HEIGHT, centerZ - size).setType(Material.LANTERN);
            // For size 3 the corners are about 4.24 out, inside the crying obsidian ring, so each
            // lantern stands on that ring at Y 64.
            world.getBlockAt(centerX + size, PLATFORM_HEIGHT, centerZ - size).setType(Material.LANTERN);
            world.getBlockAt(centerX - size, PLATFORM_HEIGHT, centerZ + size).setType(Material.LANTERN);
            world.getBlockAt(centerX + size, PLATFORM_HEIGHT, centerZ + size).setType(Material.LANTERN);
        }
    }

    /**
     * Gibt die Liste der Cookie-Spawner Locations zurück
     */
    public List<Location> getCookieSpawnerLocations() {
        // An empty list means nothing has been generated or found in this instance; it is then
        // filled from the fixed coordinate table, and it stays empty if the cookie world is
        // unavailable.
        if (cookieSpawnerLocations.isEmpty()) {
            findExistingSpawnerLocations();
        }
        // Returns the field itself, so callers see later clears and refills made by generation.
        return cookieSpawnerLocations;
    }

    /**
     * Setzt die Cookie-Spawner Locations ohne neue Generierung
     * Die Spawner sind bei: Mitte (0,0), (14,0), (-14,0), (0,14), (0,-14)
     */
    public void findExistingSpawnerLocations() {
        World world = plugin.getIslandManager().getCookieWorld();
        // Without a cookie world the current list is left as it is.
        if (world == null) return;

        // Cleared first so repeated calls do not append duplicate entries.
        cookieSpawnerLocations.clear();

        // Spawner-Positionen (muss mit generateCenterArena übereinstimmen)
        int[][] positions = {
            {0, 0},     // Zentrum
            {14, 0},
            {-14, 0},
            {0, 14},
            {0, -14}
        };

        for (int[] pos : positions) {
            // Uses the same Y and half-block offsets as generateCookieSpawnerArea; for example
            // (14,0) becomes (14.5, 63, 0.5).
            Location loc = new Location(world, pos[0] + 0.5, PLATFORM_HEIGHT - 1, pos[1] + 0.5);
            cookieSpawnerLocations.add(loc);
        }

        plugin.getLogger().info("Cookie-Spawner Locations gefunden: " + cookieSpawnerLocations.size());
    }

    private void generateTeamBase(World world, TeamManager.TeamTemplate template, int centerX, int centerZ) {
        Team team = plugin.getTeamManager().getTeam(template.id);
        // A template with no matching team builds nothing at that position, though generatePaths
        // still lays a path toward it.
        if (team == null) return;

        // Wool and glass come from the template here, while spawnAllTeamShops later reads the same
        // kind of materials from the team object.
        Material baseMaterial = template.woolMaterial;
        Material glassMaterial = template.glassMaterial;

        // Basis-Plattform
        int baseSize = 18;
        for (int x = -baseSize; x <= baseSize; x++) {
            for (int z = -baseSize; z <= baseSize; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance <= baseSize) {
                    // Rings by distance from the base centre: above 16 is wool on both layers,
                    // above 14 up to 16 glass over stone bricks, above 11 up to 14 an andesite and
                    // diorite checker, and 11 or less smooth stone.
                    Block block = world.getBlockAt(centerX + x, PLATFORM_HEIGHT - 1, centerZ + z);
                    Block baseBlock = world.getBlockAt(centerX + x, PLATFORM_HEIGHT - 2, centerZ + z);

                    // Dekoratives Muster
                    if (distance > baseSize - 2) {
                        block.setType(baseMaterial);
                        baseBlock.setType(baseMaterial);
                    } else if (distance > baseSize - 4) {
                        block.setType(glassMaterial);
                        baseBlock.setType(Material.STONE_BRICKS);
                    } else if (distance > baseSize - 7) {
                        if ((x + z) % 2 == 0) {
                            block.setType(Material.POLISHED_ANDESITE);
                        } else {
                            block.setType(Material.POLISHED_DIORITE);
                        }
                        baseBlock.setType(Material.STONE_BRICKS);
                    } else {
                        if ((x + z) % 6 == 0 && distance > 5) {
                            // Sea lanterns go where x+z is a multiple of 6 and the cell is more
                            // than 5 blocks from the centre, which keeps the middle of the base
                            // plain.
                            block.setType(Material.SEA_LANTERN);
                        } else {
                            block.setType(Material.SMOOTH_STONE);
                        }
                        baseBlock.setType(Material.STONE);
                    }
                }
            }
        }

        // Spawn-Punkt setzen - 5 Blöcke von der Basis-Mitte in Richtung Center
        double distanceToCenter = Math.sqrt(centerX * centerX + centerZ * centerZ);
        // Offsets are truncated toward zero: a base at (0,-65) gets (0,5) and spawns at (0,-60),
        // while a diagonal base at (46,-46), about 65.05 out, gets (-3,3) instead of rounding 3.54
        // up, and spawns at (43,-43).
        int spawnOffsetX = (int)(-centerX / distanceToCenter * 5); // 5 Blöcke Richtung Center
        int spawnOffsetZ = (int)(-centerZ / distanceToCenter * 5);

        int spawnX = centerX + spawnOffsetX;
        int spawnZ = centerZ + spawnOffsetZ;

        // The spawn is the centre of the block column one above the floor, so players land
        // standing on the marker.
        Location spawnLoc = new Location(world, spawnX + 0.5, PLATFORM_HEIGHT, spawnZ + 0.5);
        team.setSpawnLocation(spawnLoc);

        // Spawn-Markierung in Kreuzform
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A Manhattan distance of at most 1 keeps the centre and its four neighbours, a
                // plus of five floor blocks.
                if (Math.abs(dx) + Math.abs(dz) <= 1) {
                    world.getBlockAt(spawnX + dx, PLATFORM_HEIGHT - 1, spawnZ + dz)
                        .setType(baseMaterial);
                }
            }
        }

        // ===== COOKIE TOWER (Richtung Center) =====
        double dirX = -centerX / Math.sqrt(centerX * centerX + centerZ * centerZ);
        double dirZ = -centerZ / Math.sqrt(centerX * centerX + centerZ * centerZ);
        // dirX and dirZ form the unit vector toward the origin; for a base at (0,-65) the tower
        // sits at (0,-55), inside the base disc on the arena-facing side, with no half-block
        // offset.
        int towerX = centerX + (int)(dirX * 10);
        int towerZ = centerZ + (int)(dirZ * 10);

        Location towerLoc = new Location(world, towerX, PLATFORM_HEIGHT, towerZ);
        team.setCookieTowerLocation(towerLoc);
        // The tower location is stored on the team first and then handed, together with the team,
        // to the tower manager.
        plugin.getCookieTowerManager().createTower(team, towerLoc);

        // ===== COOKIE MACHINE PLATFORM =====
        // Auf der vom Center abgewandten Seite der Basis
        int machineX = centerX - (int)(dirX * 10);
        // Mirrors the tower offset: for a base at (0,-65) the machine platform centres on (0,-75).
        int machineZ = centerZ - (int)(dirZ * 10);

        // Runde Plattform für die Cookie Machine (Radius 5)
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                double dist = Math.sqrt(x * x + z * z);
                if (dist <= 5) {
                    // Kreisförmige Plattform mit Tech-Look
                    if (dist > 4) {
                        // Radius-5 disc: the outer band above 4 is iron and the rest polished
                        // deepslate, with air set above every disc cell.
                        world.getBlockAt(machineX + x, PLATFORM_HEIGHT - 1, machineZ + z).setType(Material.IRON_BLOCK);
                    } else {
                        world.getBlockAt(machineX + x, PLATFORM_HEIGHT - 1, machineZ + z).setType(Material.POLISHED_DEEPSLATE);
                    }
                    // Luft über der Plattform für die Maschine
                    world.getBlockAt(machineX + x, PLATFORM_HEIGHT, machineZ + z).setType(Material.AIR);
                }
            }
        }

        // Lodestone als Markierung für die Machine
        world.getBlockAt(machineX, PLATFORM_HEIGHT - 1, machineZ).setType(Material.LODESTONE);

        // ===== TEAM SHOPS =====
        spawnAllTeamShops(world, centerX, centerZ, team);

        // Beacon-Unterbau unter der Basis-Mitte
        for (int bx = -1; bx <= 1; bx++) {
            for (int bz = -1; bz <= 1; bz++) {
                // Same beacon layout as the arena centre: a 3x3 iron base at Y 60, the beacon at
                // 61, and the template glass at 62 and 63 in the beam's path up through the floor.
                world.getBlockAt(centerX + bx, PLATFORM_HEIGHT - 4, centerZ + bz).setType(Material.IRON_BLOCK);
            }
        }
        // Beacon für Team-Farbe
        world.getBlockAt(centerX, PLATFORM_HEIGHT - 3, centerZ).setType(Material.BEACON);
        world.getBlockAt(centerX, PLATFORM_HEIGHT - 2, centerZ).setType(glassMaterial);
        world.getBlockAt(centerX, PLATFORM_HEIGHT - 1, centerZ).setType(glassMaterial);

        // Ecksäulen (dezenter)
        int[][] corners = {{-baseSize + 2, -baseSize + 2}, {baseSize - 2, -baseSize + 2},
                          {-baseSize + 2, baseSize - 2}, {baseSize - 2, baseSize - 2}};
        // Corner columns at (±16, ±16) lie about 22.6 from the base centre, outside the 18-block
        // disc; each is five blocks of team wool from Y 64 with a lantern at 69.
        for (int[] c : corners) {
            int px = centerX + c[0];
            int pz = centerZ + c[1];
            for (int y = PLATFORM_HEIGHT; y < PLATFORM_HEIGHT + 5; y++) {
                world.getBlockAt(px, y, pz).setType(baseMaterial);
            }
            world.getBlockAt(px, PLATFORM_HEIGHT + 5, pz).setType(Material.LANTERN);
        }

        plugin.getLogger().info("Team " + team.getDisplayName() + " Base generiert bei " + centerX + ", " + centerZ);
    }

    /**
     * Generiert stilvolle Pfade von der Zentralen Arena zu jeder Team-Base
     * mit Laternen und Stützpfeilern
     */
    private void generatePaths(World world, int[][] teamPositions) {
        // Paths start 22 blocks out, inside the 25-block arena, so their first blocks overwrite
        // the arena's outer rings and wall to open an exit.
        int arenaRadius = 22; // Innerhalb der Arena

        for (int[] pos : teamPositions) {
            int targetX = pos[0];
            int targetZ = pos[1];

            // Berechne Richtung
            double distance = Math.sqrt(targetX * targetX + targetZ * targetZ);
            // Team positions sit about 65 out, so distance is never zero here and the division is
            // defined.
            double dirX = targetX / distance;
            double dirZ = targetZ / distance;

            // Generiere Pfad-Blöcke
            for (int i = arenaRadius; i < distance - 16; i++) {
                // For a base 65 out the loop runs i = 22 to 48; steps 47 and 48 fall inside the
                // base disc, whose edge starts at 47, so the path overwrites that edge because
                // paths are built after bases.
                int pathX = (int) Math.round(dirX * i);
                int pathZ = (int) Math.round(dirZ * i);

                // Breiterer Pfad (5 Blöcke) mit Mittellinie
                for (int w = -2; w <= 2; w++) {
                    // (-dirZ, dirX) is perpendicular to the path; for the path toward (0,-65),
                    // direction (0,-1), w from -2 to 2 gives x offsets -2 to 2 at the same z, a
                    // 5-block cross section.
                    int offsetX = (int) Math.round(-dirZ * w);
                    int offsetZ = (int) Math.round(dirX * w);

                    int bx = pathX + offsetX;
                    int bz = pathZ + offsetZ;

                    // Pfad-Bodenmaterial mit Mustern
                    if (Math.abs(w) <= 1) {
                        if (w == 0) {
                            // Mittellinie - goldene Bänder
                            if (i % 4 == 0) {
                                // Centre blocks turn gold at every fourth step, i = 24, 28, ...,
                                // 48 for a 65-block base distance.
                                world.getBlockAt(bx, PLATFORM_HEIGHT - 1, bz).setType(Material.GOLD_BLOCK);
                            } else {
                                world.getBlockAt(bx, PLATFORM_HEIGHT - 1, bz).setType(Material.SMOOTH_STONE);
                            }
                        } else {
                            world.getBlockAt(bx, PLATFORM_HEIGHT - 1, bz).setType(Material.POLISHED_ANDESITE);
                        }
                        world.getBlockAt(bx, PLATFORM_HEIGHT - 2, bz).setType(Material.STONE_BRICKS);
                    } else {
                        // Randsteine
                        world.getBlockAt(bx, PLATFORM_HEIGHT - 1, bz).setType(Material.STONE_BRICK_WALL);
                        world.getBlockAt(bx, PLATFORM_HEIGHT - 2, bz).setType(Material.STONE_BRICKS);

                        // Laternen alle 8 Blöcke
                        if (i % 8 == 0) {
                            // Edge lanterns at i = 24, 32, 40 and 48 stand on the wall blocks at Y
                            // 64, one on each side.
                            world.getBlockAt(bx, PLATFORM_HEIGHT, bz).setType(Material.LANTERN);
                        }
                    }
                }

                // Stützpfeiler unter dem Pfad alle 12 Blöcke
                if (i % 12 == 0) {
                    // Supports fill Y 58 to 61 under the centre line at i = 24, 36 and 48.
                    for (int y = PLATFORM_HEIGHT - 6; y < PLATFORM_HEIGHT - 2; y++) {
                        world.getBlockAt(pathX, y, pathZ).setType(Material.STONE_BRICK_WALL);
                    }
                }
            }
        }
    }

    // ===== SHOP VILLAGER METHODEN =====

    /**
     * Spawnt einen Shop-Villager mit benutzerdefiniertem Namen (IMMOBIL)
     */
    private void spawnShopVillager(World world, Location location, String name, Villager.Profession profession, String shopType) {
        // Villager muss ZUR MITTE schauen (Richtung 0,0)
        // Berechne Blickrichtung zur Mitte
        double centerX = 0;
        double centerZ = 0;
        // Direction from the villager to the world origin, not to its own base.
        double dx = centerX - location.getX();
        double dz = centerZ - location.getZ();

        // Yaw in Grad (Minecraft: 0° = Süden/Positive Z, 90° = Westen/Negative X)
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Yaw 0 faces +Z and 90 faces -X, so atan2(-dx, dz) gives the facing angle; a villager at
        // (0,-77) has dx 0 and dz 77, so yaw is 0 and it looks toward the origin. Setting yaw
        // changes the Location object passed in.
        location.setYaw(yaw);

        // The cast relies on spawnEntity creating a villager for EntityType.VILLAGER.
        Villager villager = (Villager) world.spawnEntity(location, EntityType.VILLAGER);
        villager.setCustomName(MessageUtil.colorize(name));
        villager.setCustomNameVisible(true);
        villager.setProfession(profession);
        villager.setVillagerLevel(5); // Meister-Level
        villager.setAI(false); // KEINE KI - stehen still!
        villager.setInvulnerable(true);
        villager.setSilent(true);
        villager.setRemoveWhenFarAway(false);
        // With AI off it keeps the spawn yaw and never walks, and invulnerability, no despawning
        // and no collision keep it in place; the lines after give it no trades and tag it with
        // cookie_villager metadata holding the shop type, which Bukkit keeps in memory only.
        villager.setCollidable(false);

        // Keine Trades
        villager.setRecipes(new ArrayList<>());

        // Metadata setzen für Identifikation
        villager.setMetadata("cookie_villager", new FixedMetadataValue(plugin, shopType));

        plugin.getLogger().info("Shop Villager gespawnt: " + shopType + " bei " + location.getBlockX() + ", " + location.getBlockZ());
    }

    /**
     * Spawnt alle 4 Team Shops mit Blick zur Mitte
     */
    private void spawnAllTeamShops(World world, int centerX, int centerZ, Team team) {
        // Richtung von der Mitte (0,0) weg zur Basis
        double dist = Math.sqrt(centerX * centerX + centerZ * centerZ);
        // Unit vector away from the origin, the opposite of the tower direction in
        // generateTeamBase.
        double dirX = centerX / dist;
        double dirZ = centerZ / dist;

        // Shops 12 Blöcke von der Basis-Mitte nach außen
        int shopBaseX = centerX + (int)(dirX * 12);
        // For a base at (0,-65) the shop area centres on (0,-77), 12 blocks further out.
        int shopBaseZ = centerZ + (int)(dirZ * 12);

        // Shop-Bereich bauen (runde Plattform)
        int shopRadius = 6;
        // Rings by distance: above 4.5 is team wool, above 3 up to 4.5 team glass, and 3 or less a
        // quartz checker; every cell gets stone bricks at Y 62.
        for (int x = -shopRadius; x <= shopRadius; x++) {
            for (int z = -shopRadius; z <= shopRadius; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d <= shopRadius) {
                    // Boden-Material
                    if (d > shopRadius - 1.5) {
                        world.getBlockAt(shopBaseX + x, PLATFORM_HEIGHT - 1, shopBaseZ + z).setType(team.getWoolMaterial());
                    } else if (d > shopRadius - 3) {
                        world.getBlockAt(shopBaseX + x, PLATFORM_HEIGHT - 1, shopBaseZ + z).setType(team.getGlassMaterial());
                    } else {
                        if ((x + z) % 2 == 0) {
                            world.getBlockAt(shopBaseX + x, PLATFORM_HEIGHT - 1, shopBaseZ + z).setType(Material.QUARTZ_BLOCK);
                        } else {
                            world.getBlockAt(shopBaseX + x, PLATFORM_HEIGHT - 1, shopBaseZ + z).setType(Material.SMOOTH_QUARTZ);
                        }
                    }
                    world.getBlockAt(shopBaseX + x, PLATFORM_HEIGHT - 2, shopBaseZ + z).setType(Material.STONE_BRICKS);
                }
            }
        }

        // Säulen am Rand
        int[][] shopPillars = {{-shopRadius, 0}, {shopRadius, 0}, {0, -shopRadius}, {0, shopRadius}};
        // Pillars sit exactly 6 out along the four axis directions, inside the wool ring, three
        // quartz blocks high with a lantern at Y 67.
        for (int[] p : shopPillars) {
            for (int y = PLATFORM_HEIGHT; y < PLATFORM_HEIGHT + 3; y++) {
                world.getBlockAt(shopBaseX + p[0], y, shopBaseZ + p[1]).setType(Material.QUARTZ_PILLAR);
            }
            world.getBlockAt(shopBaseX + p[0], PLATFORM_HEIGHT + 3, shopBaseZ + p[1]).setType(Material.LANTERN);
        }

        // Senkrechte Richtung zur Mitte (für Villager-Formation)
        double perpX = -dirZ;
        // For a base at (0,-65), dir is (0,-1) and perp is (1,0), so the four villagers line up
        // along x at offsets 2, 0.7, -0.7 and -2 on the line z = -77.
        double perpZ = dirX;

        // ===== 4 TEAM SHOP VILLAGER NEBENEINANDER =====
        // Position berechnen basierend auf Senkrechte zur Richtung

        // Cookie Shop (links)
        Location cookieShopLoc = new Location(world, shopBaseX + perpX * 2, PLATFORM_HEIGHT, shopBaseZ + perpZ * 2);
        // Names get the team chat colour prefix here and are colourised in spawnShopVillager; the
        // last argument is the shop type stored as metadata.
        spawnShopVillager(world, cookieShopLoc, team.getChatColor() + "🍪 Cookie Shop", Villager.Profession.FARMER, "cookie-shop");

        // Iron Shop (mitte-links)
        Location ironShopLoc = new Location(world, shopBaseX + perpX * 0.7, PLATFORM_HEIGHT, shopBaseZ + perpZ * 0.7);
        spawnShopVillager(world, ironShopLoc, team.getChatColor() + "⚔ Premium Shop", Villager.Profession.WEAPONSMITH, "iron-shop");

        // Cookie Exchange (mitte-rechts)
        Location exchangeLoc = new Location(world, shopBaseX - perpX * 0.7, PLATFORM_HEIGHT, shopBaseZ - perpZ * 0.7);
        spawnShopVillager(world, exchangeLoc, team.getChatColor() + "💰 Deposit", Villager.Profession.CLERIC, "cookie-exchange");

        // Machine Shop (rechts)
        Location machineShopLoc = new Location(world, shopBaseX - perpX * 2, PLATFORM_HEIGHT, shopBaseZ - perpZ * 2);
        spawnShopVillager(world, machineShopLoc, team.getChatColor() + "⚙ Machines", Villager.Profession.TOOLSMITH, "machine-shop");

        plugin.getLogger().info("Team " + team.getDisplayName() + " shops spawned at " + shopBaseX + ", " + shopBaseZ);
    }

    /**
     * Regeneriert die Map komplett (alte Map entfernen und neue generieren)
     */
    public void regenerateMap() {
        World world = plugin.getIslandManager().getCookieWorld();
        if (world == null) {
            // Nothing is removed or rebuilt without the cookie world.
            plugin.getLogger().warning("Cannot regenerate map - cookie world is null!");
            return;
        }

        int teamCount = plugin.getTeamManager().getActiveTeamCount();
        // Fewer than 2 active teams, 0 included, means 4 bases; counts above 8 are clamped later
        // by generateDefaultMap.
        if (teamCount < 2) teamCount = 4; // Default to 4 if fewer than 2 teams

        // The next step removes every non-player entity in the whole world, not only those inside
        // the cleared box, including the shop villagers the previous build spawned.
        plugin.getLogger().info("Regenerating map with " + teamCount + " teams...");

        // Alle Entities entfernen (außer Spieler)
        world.getEntities().stream()
            .filter(e -> !(e instanceof Player))
            .forEach(Entity::remove);

        // Bereiche löschen (einfacher: größerer Bereich)
        int clearRadius = 95; // Größer als Arena + Bases
        // Covers x and z from -95 to 95 and Y 54 to 84, about 1.13 million blocks set to air;
        // bases reach at most 83 blocks out (65 plus 18) and the tallest blocks sit at Y 72, so
        // the previous build fits inside.
        for (int x = -clearRadius; x <= clearRadius; x++) {
            for (int z = -clearRadius; z <= clearRadius; z++) {
                for (int y = 54; y <= PLATFORM_HEIGHT + 20; y++) {
                    world.getBlockAt(x, y, z).setType(Material.AIR);
                }
            }
        }

        // Neue Map generieren
        generateDefaultMap(world, teamCount);

        plugin.getLogger().info("Map regeneration complete!");
    }
}

/*
 * Holds eight fixed team templates and builds active Team objects from the first N of them when
 * setupTeams runs. Teams live in an insertion-ordered map keyed by lower-case id, so iteration,
 * smallest-team selection and tie-breaking follow template order. Joining removes the player from
 * any earlier team and then equips dyed, unbreakable leather armor. Membership is found by
 * scanning teams, not stored per player. The class also totals members, finds a team whose cookie
 * tower progress has reached 100, and ranks teams by progress.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * Manages teams, team assignments, and team armor.
 */
public class TeamManager {

    private final DrateMex plugin;
    /**
     * Keys are template ids, all lower-case, which matches the toLowerCase lookups in getTeam and
     * joinTeam.
     */
    private final Map<String, Team> teams;
    private final List<TeamTemplate> allTeamTemplates;
    /**
     * Starts at 4 although the teams map stays empty until setupTeams is called. Before that,
     * SignManager's capacity uses 4 while the player count is 0.
     */
    private int activeTeamCount;

    public TeamManager(DrateMex plugin) {
        this.plugin = plugin;
        this.teams = new LinkedHashMap<>();
        this.allTeamTemplates = new ArrayList<>();
        this.activeTeamCount = 4;
        initTeamTemplates();
    }

    /**
     * Order matters: setupTeams takes the first N templates, so a count of 3 yields red, blue and
     * green.
     */
    private void initTeamTemplates() {
        // 8 Standard Teams
        allTeamTemplates.add(new TeamTemplate("red", "Red", ChatColor.RED, Color.RED,
                Material.RED_WOOL, Material.RED_STAINED_GLASS, Material.REDSTONE_BLOCK));

        allTeamTemplates.add(new TeamTemplate("blue", "Blue", ChatColor.BLUE, Color.BLUE,
                Material.BLUE_WOOL, Material.BLUE_STAINED_GLASS, Material.LAPIS_BLOCK));

        allTeamTemplates.add(new TeamTemplate("green", "Green", ChatColor.GREEN, Color.LIME,
                Material.LIME_WOOL, Material.LIME_STAINED_GLASS, Material.EMERALD_BLOCK));

        allTeamTemplates.add(new TeamTemplate("yellow", "Yellow", ChatColor.YELLOW, Color.YELLOW,
                Material.YELLOW_WOOL, Material.YELLOW_STAINED_GLASS, Material.GOLD_BLOCK));

        allTeamTemplates.add(new TeamTemplate("orange", "Orange", ChatColor.GOLD, Color.ORANGE,
                Material.ORANGE_WOOL, Material.ORANGE_STAINED_GLASS, Material.COPPER_BLOCK));

        allTeamTemplates.add(new TeamTemplate("purple", "Purple", ChatColor.DARK_PURPLE, Color.PURPLE,
                Material.PURPLE_WOOL, Material.PURPLE_STAINED_GLASS, Material.AMETHYST_BLOCK));

        allTeamTemplates.add(new TeamTemplate("cyan", "Cyan", ChatColor.AQUA, Color.AQUA,
                Material.CYAN_WOOL, Material.CYAN_STAINED_GLASS, Material.DIAMOND_BLOCK));

        allTeamTemplates.add(new TeamTemplate("white", "White", ChatColor.WHITE, Color.WHITE,
                Material.WHITE_WOOL, Material.WHITE_STAINED_GLASS, Material.IRON_BLOCK));
    }

    /**
     * Setup teams based on the given team count (clamped to 2..8).
     */
    public void setupTeams(int teamCount) {
        // Clamping example: 1 becomes 2 and 12 becomes 8. The upper bound equals the eight
        // templates, so get(i) stays in range.
        if (teamCount < 2)
            teamCount = 2;
        if (teamCount > 8)
            teamCount = 8;

        this.activeTeamCount = teamCount;
        // Clearing discards the previous Team objects together with their members.
        this.teams.clear();

        for (int i = 0; i < teamCount; i++) {
            TeamTemplate template = allTeamTemplates.get(i);
            teams.put(template.id, new Team(
                    template.id,
                    template.name,
                    template.chatColor,
                    template.armorColor,
                    template.woolMaterial,
                    template.glassMaterial,
                    template.spawnOre));
        }

        plugin.getLogger().info("Teams created: " + teamCount + " teams active");
    }

    public int getActiveTeamCount() {
        return activeTeamCount;
    }

    public List<TeamTemplate> getTeamTemplates(int count) {
        // Returns a view backed by the template list, not a copy. Example: a count of 5 gives red
        // through purple.
        return allTeamTemplates.subList(0, Math.min(count, 8));
    }

    /**
     * Template for team creation.
     */
    public static class TeamTemplate {
        public final String id;
        public final String name;
        public final ChatColor chatColor;
        public final Color armorColor;
        public final Material woolMaterial;
        public final Material glassMaterial;
        public final Material spawnOre;

        public TeamTemplate(String id, String name, ChatColor chatColor, Color armorColor,
                Material woolMaterial, Material glassMaterial, Material spawnOre) {
            this.id = id;
            this.name = name;
            this.chatColor = chatColor;
            this.armorColor = armorColor;
            this.woolMaterial = woolMaterial;
            this.glassMaterial = glassMaterial;
            this.spawnOre = spawnOre;
        }
    }

    public Team getTeam(String id) {
        return teams.get(id.toLowerCase());
    }

    public Team getPlayerTeam(Player player) {
        return getPlayerTeam(player.getUniqueId());
    }

    /**
     * Returns the first team in map order that has the UUID as a member, or null if none does.
     */
    public Team getPlayerTeam(UUID uuid) {
        for (Team team : teams.values()) {
            if (team.isMember(uuid)) {
                return team;
            }
        }
        return null;
    }

    public boolean joinTeam(Player player, String teamId) {
        Team team = teams.get(teamId.toLowerCase());
        if (team == null) {
            return false;
        }

        // The capacity check runs before leaving. A full target team therefore leaves the player
        // in their current team with their armor unchanged.
        int maxPerTeam = plugin.getConfigManager().getMaxPlayersPerTeam();
        if (team.getMemberCount() >= maxPerTeam) {
            MessageUtil.send(player, "&cThis team is full!");
            return false;
        }

        // Leave current team first
        leaveTeam(player);

        // Added after leaveTeam, so the leave message and armor clearing come before the new armor
        // is given.
        team.addMember(player.getUniqueId());
        giveTeamArmor(player, team);
        MessageUtil.send(player, "&aYou joined Team " + team.getColoredName() + "&a!");

        // Announce to team
        for (UUID memberId : team.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                MessageUtil.send(member, team.getChatColor() + player.getName() + " &7joined your team!");
            }
        }

        return true;
    }

    public void leaveTeam(Player player) {
        Team currentTeam = getPlayerTeam(player);
        if (currentTeam != null) {
            currentTeam.removeMember(player.getUniqueId());
            player.getInventory().setArmorContents(null);
            MessageUtil.send(player, "&7You left Team " + currentTeam.getColoredName() + "&7.");
        }
    }

    public void giveTeamArmor(Player player, Team team) {
        ItemStack helmet = createColoredArmor(Material.LEATHER_HELMET, team.getArmorColor(),
                team.getDisplayName() + " Helmet");
        ItemStack chestplate = createColoredArmor(Material.LEATHER_CHESTPLATE, team.getArmorColor(),
                team.getDisplayName() + " Chestplate");
        ItemStack leggings = createColoredArmor(Material.LEATHER_LEGGINGS, team.getArmorColor(),
                team.getDisplayName() + " Leggings");
        ItemStack boots = createColoredArmor(Material.LEATHER_BOOTS, team.getArmorColor(),
                team.getDisplayName() + " Boots");

        // Each slot is overwritten, replacing whatever armor the player wore.
        player.getInventory().setHelmet(helmet);
        player.getInventory().setChestplate(chestplate);
        player.getInventory().setLeggings(leggings);
        player.getInventory().setBoots(boots);
    }

    private ItemStack createColoredArmor(Material material, Color color, String name) {
        ItemStack item = new ItemStack(material);
        // The cast relies on callers passing leather armor materials; a null meta leaves a plain,
        // undyed item.
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        if (meta != null) {
            meta.setColor(color);
            meta.setDisplayName(MessageUtil.colorize("&6" + name));
            // Unbreakable, so team armor does not wear out during a game.
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    public Team getSmallestTeam() {
        Team smallest = null;
        int minSize = Integer.MAX_VALUE;

        for (Team team : teams.values()) {
            // The strict comparison keeps the earliest team on ties. Example: red 2, blue 1, green
            // 1 gives blue. With no teams set up, the result is null.
            if (team.getMemberCount() < minSize) {
                minSize = team.getMemberCount();
                smallest = team;
            }
        }
        return smallest;
    }

    public Team autoAssignTeam(Player player) {
        Team smallest = getSmallestTeam();
        if (smallest != null) {
            // The smallest team can still be full under the per-team limit, in which case joinTeam
            // refuses and this returns null.
            return joinTeam(player, smallest.getId()) ? smallest : null;
        }
        return null;
    }

    public Collection<Team> getAllTeams() {
        // A live view of the map values, so it reflects later setupTeams calls.
        return teams.values();
    }

    public void resetAllTeams() {
        for (Team team : teams.values()) {
            // Resets each team's own state; the set of active teams stays the same.
            team.reset();
        }
    }

    public int getTotalPlayerCount() {
        int count = 0;
        for (Team team : teams.values()) {
            count += team.getMemberCount();
        }
        return count;
    }

    public boolean areAllTeamsEmpty() {
        for (Team team : teams.values()) {
            if (team.getMemberCount() > 0) {
                return false;
            }
        }
        return true;
    }

    public Team getWinningTeam() {
        for (Team team : teams.values()) {
            // Returns the first team in map order whose progress is at least 100, so ties at the
            // threshold go to the earlier team.
            if (team.getCookieTowerProgress() >= 100) {
                return team;
            }
        }
        return null;
    }

    public List<Team> getTeamsByProgress() {
        List<Team> sorted = new ArrayList<>(teams.values());
        // Sorts by progress, descending: 80, 100, 40 becomes 100, 80, 40. List.sort is stable, so
        // equal progress keeps map order.
        sorted.sort((a, b) -> Integer.compare(b.getCookieTowerProgress(), a.getCookieTowerProgress()));
        return sorted;
    }
}

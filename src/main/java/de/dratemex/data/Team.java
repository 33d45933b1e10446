/*
 * Holds a team's fixed identity (id, name, chat and armor colors, block materials) together with
 * its changing round state: member UUIDs, a shared cookie pool, tower progress, generator level
 * and three map locations. reset clears members, cookies, progress and generator level but keeps
 * the identity and the locations. Tower progress always passes through setCookieTowerProgress,
 * which clamps it to 0 through 100. getMembers returns a copy, so membership changes only through
 * addMember, removeMember and reset.
 */
package de.dratemex.data;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Represent a team in the cookie game
 */
public class Team {
    private final String id;
    private final String displayName;
    private final ChatColor chatColor;
    private final Color armorColor;
    private final Material woolMaterial;
    private final Material glassMaterial;
    private final Material spawnOre;
    /**
     * The three locations stay null until their setters are called, and reset does not clear them.
     */
    private Location spawnLocation;
    private Location cookieTowerLocation;
    private Location generatorLocation;
    /**
     * Adding a UUID that is already present changes nothing, so each player counts once in
     * getMemberCount.
     */
    private final Set<UUID> members;
    private long teamCookies;
    /**
     * Percentage kept within 0 to 100 by setCookieTowerProgress.
     */
    private int cookieTowerProgress;
    /**
     * Starts at 1, and reset returns it to 1 rather than 0.
     */
    private int generatorLevel;

    public Team(String id, String displayName, ChatColor chatColor, Color armorColor, 
                Material woolMaterial, Material glassMaterial, Material spawnOre) {
        this.id = id;
        this.displayName = displayName;
        this.chatColor = chatColor;
        this.armorColor = armorColor;
        this.woolMaterial = woolMaterial;
        this.glassMaterial = glassMaterial;
        this.spawnOre = spawnOre;
        this.members = new HashSet<>();
        this.teamCookies = 0;
        this.cookieTowerProgress = 0;
        this.generatorLevel = 1;
    }

    /**
     * Add player to team
     */
    public void addMember(UUID uuid) {
        members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    /**
     * Add cookies to team
     */
    public void addCookies(long amount) {
        this.teamCookies += amount;
    }

    /**
     * Remove cookies if team has enough
     */
    public boolean removeCookies(long amount) {
        // Spending fails without change when the pool is short; a pool of 40 rejects 50 but allows
        // 40, leaving 0.
        if (this.teamCookies >= amount) {
            this.teamCookies -= amount;
            return true;
        }
        return false;
    }

    /**
     * Reset team members, cookies, tower progress and generator level
     */
    public void reset() {
        // Locations and the fixed identity fields are left as they are.
        members.clear();
        teamCookies = 0;
        cookieTowerProgress = 0;
        generatorLevel = 1;
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatColor getChatColor() {
        return chatColor;
    }

    public Color getArmorColor() {
        return armorColor;
    }

    public Material getWoolMaterial() {
        return woolMaterial;
    }

    public Material getGlassMaterial() {
        return glassMaterial;
    }

    public Material getSpawnOre() {
        return spawnOre;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location spawnLocation) {
        this.spawnLocation = spawnLocation;
    }

    public Location getCookieTowerLocation() {
        return cookieTowerLocation;
    }

    public void setCookieTowerLocation(Location cookieTowerLocation) {
        this.cookieTowerLocation = cookieTowerLocation;
    }

    public Location getGeneratorLocation() {
        return generatorLocation;
    }

    public void setGeneratorLocation(Location generatorLocation) {
        this.generatorLocation = generatorLocation;
    }

    public Set<UUID> getMembers() {
        // A fresh set, so changes made by the caller do not reach the team's members.
        return new HashSet<>(members);
    }

    public int getMemberCount() {
        return members.size();
    }

    public long getTeamCookies() {
        return teamCookies;
    }

    public void setTeamCookies(long teamCookies) {
        this.teamCookies = teamCookies;
    }

    public int getCookieTowerProgress() {
        return cookieTowerProgress;
    }

    public void setCookieTowerProgress(int progress) {
        // Values outside the range are clamped: 120 becomes 100 and -5 becomes 0.
        this.cookieTowerProgress = Math.min(100, Math.max(0, progress));
    }

    public void addCookieTowerProgress(int amount) {
        // Routed through the setter so the sum is clamped too; progress 95 plus 10 ends at 100.
        setCookieTowerProgress(this.cookieTowerProgress + amount);
    }

    public int getGeneratorLevel() {
        return generatorLevel;
    }

    public void setGeneratorLevel(int level) {
        this.generatorLevel = level;
    }

    public void upgradeGenerator() {
        this.generatorLevel++;
    }

    public String getColoredName() {
        // Prefixes the name with the chat color's formatting code so it shows in the team color.
        return chatColor + displayName;
    }
}

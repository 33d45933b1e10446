/*
 * Holds one player's cookie balance, lifetime cookie total, level, upgrade levels keyed by name,
 * build-mode flag and timing values. The one-argument constructor starts a fresh player, and the
 * longer one restores saved values. addCookies raises both the balance and the lifetime total,
 * while removeCookies and setCookies change only the balance. The lifetime total therefore moves
 * only through addCookies and setTotalCookiesCollected. Upgrade levels stored here feed
 * getCookieMultiplier.
 */
package de.dratemex.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Store player game data
 */
public class PlayerData {
    private final UUID uuid;
    private String playerName;
    /**
     * Spendable balance; removeCookies refuses to take it below zero, but setCookies writes any
     * value unchecked.
     */
    private long cookies;
    /**
     * Lifetime count that spending through removeCookies does not lower.
     */
    private long totalCookiesCollected;
    private int level;
    /**
     * Upgrade name to level; a name with no entry reads as level 0 through getUpgradeLevel.
     * getUpgrades hands out this same map and setUpgrades swaps it in directly, so outside edits
     * change this player's levels.
     */
    private Map<String, Integer> upgrades;
    private boolean buildMode;
    /**
     * Both constructors set this to the construction time in milliseconds rather than to a saved
     * value.
     */
    private long lastPlayed;
    private long playTime;

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
        this.cookies = 0;
        this.totalCookiesCollected = 0;
        this.level = 1;
        this.upgrades = new HashMap<>();
        this.buildMode = false;
        this.lastPlayed = System.currentTimeMillis();
        this.playTime = 0;
    }

    public PlayerData(UUID uuid, String playerName, long cookies, long totalCookiesCollected, 
                      int level, Map<String, Integer> upgrades, long playTime) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.cookies = cookies;
        this.totalCookiesCollected = totalCookiesCollected;
        this.level = level;
        // A null map is replaced with an empty one so that later lookups and puts have a map to
        // work on.
        this.upgrades = upgrades != null ? upgrades : new HashMap<>();
        // Build mode is not taken from the arguments; a restored player always starts outside
        // build mode.
        this.buildMode = false;
        this.lastPlayed = System.currentTimeMillis();
        this.playTime = playTime;
    }

    /**
     * Add cookies to player; update both current and total
     */
    public void addCookies(long amount) {
        this.cookies += amount;
        this.totalCookiesCollected += amount;
    }

    /**
     * Remove cookies if player has enough; return success
     */
    public boolean removeCookies(long amount) {
        // With a balance of 10 and an amount of 15, the check fails and the balance stays 10; an
        // amount of exactly 10 succeeds and leaves 0.
        if (this.cookies >= amount) {
            this.cookies -= amount;
            return true;
        }
        return false;
    }

    public void setCookies(long cookies) {
        this.cookies = cookies;
    }

    /**
     * Get upgrade level for given upgrade type; return 0 if not found
     */
    public int getUpgradeLevel(String upgradeName) {
        return upgrades.getOrDefault(upgradeName, 0);
    }

    public void setUpgradeLevel(String upgradeName, int level) {
        upgrades.put(upgradeName, level);
    }

    /**
     * Increment upgrade level by 1
     */
    public void incrementUpgrade(String upgradeName) {
        // A missing entry reads as 0, so the first call stores 1.
        upgrades.put(upgradeName, getUpgradeLevel(upgradeName) + 1);
    }

    /**
     * Calculate cookie multiplier based on upgrades; include cookie-multiplier upgrades
     */
    public double getCookieMultiplier() {
        double multiplier = 1.0;
        
        // Cookie multiplier upgrade: +25% per level
        int cookieUpgrade = getUpgradeLevel("cookie-multiplier");
        // Each level adds a quarter; level 3 gives 1.0 + 3 * 0.25 = 1.75, and level 0 leaves 1.0.
        multiplier += cookieUpgrade * 0.25;
        
        return multiplier;
    }

    /**
     * Level up the player
     */
    public void levelUp() {
        this.level++;
    }

    // Getters and Setters
    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public long getCookies() {
        return cookies;
    }

    public long getTotalCookiesCollected() {
        return totalCookiesCollected;
    }

    public void setTotalCookiesCollected(long totalCookiesCollected) {
        this.totalCookiesCollected = totalCookiesCollected;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Map<String, Integer> getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(Map<String, Integer> upgrades) {
        this.upgrades = upgrades;
    }

    public boolean isBuildMode() {
        return buildMode;
    }

    public void setBuildMode(boolean buildMode) {
        this.buildMode = buildMode;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void addPlayTime(long time) {
        this.playTime += time;
    }
}

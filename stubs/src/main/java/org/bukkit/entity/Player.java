// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A player on the server. What they are sent is printed as "[Name] text" and kept in order.
 */
public class Player extends Entity implements CommandSender {
    private final String name;
    private boolean op;
    private boolean online = true;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private float walkSpeed = 0.2f;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Long> effectEnds = new LinkedHashMap<>();
    private Scoreboard scoreboard;
    private final List<String> received = new ArrayList<>();

    /** A player who has joined, standing at the location. */
    public Player(String name, UUID uuid, boolean op, Location location) {
        super(uuid, EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public String getName() { return name; }
    public String getDisplayName() { return name; }
    @Override
    public boolean isOp() { return op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { this.allowFlight = allow; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public void setFoodLevel(int level) { this.foodLevel = level; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float speed) { this.walkSpeed = speed; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    /** @return everything the player was sent, oldest first, without colour codes */
    public List<String> getReceived() {
        return received;
    }

    private void show(String kind, String text) {
        String line = ChatColor.stripColor(text);
        received.add(kind.isEmpty() ? line : kind + ": " + line);
        Bukkit.getServer().print("[" + name + (kind.isEmpty() ? "" : " " + kind) + "] " + line);
    }

    @Override
    public void sendMessage(String message) {
        show("", message);
    }

    /** Shows a title and subtitle. */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle));
    }

    /** Shows a line above the hot bar. */
    public void sendActionBar(String message) {
        show("action bar", message);
    }

    /** Plays a sound to the player; the stand-in plays nothing. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Operators hold every permission; others hold those plugin.yml gives everyone. */
    @Override
    public boolean hasPermission(String permission) {
        return op || Bukkit.getPluginManager().isDefaultPermission(permission);
    }

    /** Opens an inventory on top of the player's own. */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(this, top);
        return openView;
    }

    /** @return the open view; with none open, the player's own inventory */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, inventory);
    }

    /** Closes the open inventory. */
    public void closeInventory() {
        openView = null;
    }

    /** Gives an effect, replacing one of the same type; it ends after its duration in ticks. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectEnds.put(effect.getType(), Bukkit.getServer().getCurrentTick() + effect.getDuration());
        return true;
    }

    /** Ends an effect. */
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        effectEnds.remove(type);
    }

    /** @return the effects that have not ended yet */
    public Collection<PotionEffect> getActivePotionEffects() {
        long now = Bukkit.getServer().getCurrentTick();
        effectEnds.values().removeIf(end -> end <= now);
        effects.keySet().retainAll(effectEnds.keySet());
        return new ArrayList<>(effects.values());
    }

    /** @return whether the effect is active */
    public boolean hasPotionEffect(PotionEffectType type) {
        return getActivePotionEffects().stream().anyMatch(e -> e.getType() == type);
    }
}

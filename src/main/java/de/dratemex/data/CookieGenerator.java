package de.dratemex.data;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;

/**
 * A team's cookie generator block with its level and hologram.
 */
public class CookieGenerator {
    private static final double LINE_SPACING = 0.25;

    private final String teamId;
    private final Location location;
    private int level;
    private final List<ArmorStand> hologramLines;

    public CookieGenerator(String teamId, Location location) {
        this.teamId = teamId;
        this.location = location;
        this.level = 1;
        this.hologramLines = new ArrayList<>();
    }

    /**
     * Cookies one production run (every 2 seconds) adds to the team: 2 per level.
     */
    public int getCookiesPerTick() {
        return level * 2;
    }

    /**
     * Team cookies the next level costs: 100 times the current level.
     */
    public long getUpgradeCost() {
        return 100L * level;
    }

    /**
     * Raise the level by one.
     */
    public void upgrade() {
        level++;
    }

    /**
     * Show the text above the generator block, one armour stand per line, replacing any earlier
     * hologram. The first line is the top one.
     */
    public void createHologram(String text) {
        removeHologram();
        String[] lines = text.split("\n");
        Location top = location.clone().add(0.5, 1.5 + LINE_SPACING * lines.length, 0.5);
        for (int i = 0; i < lines.length; i++) {
            Location lineLoc = top.clone().add(0, -LINE_SPACING * i, 0);
            ArmorStand stand = location.getWorld().spawn(lineLoc, ArmorStand.class);
            stand.setVisible(false);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setSmall(true);
            stand.setInvulnerable(true);
            stand.setCustomName(lines[i]);
            stand.setCustomNameVisible(true);
            hologramLines.add(stand);
        }
    }

    /**
     * Remove the hologram's armour stands.
     */
    public void removeHologram() {
        for (ArmorStand stand : hologramLines) {
            if (stand.isValid()) {
                stand.remove();
            }
        }
        hologramLines.clear();
    }

    /**
     * Show production particles at the generator block.
     */
    public void spawnParticles() {
        location.getWorld().spawnParticle(Particle.END_ROD,
                location.clone().add(0.5, 1.2, 0.5), 10, 0.3, 0.3, 0.3, 0.02);
    }

    // Getters and Setters
    public String getTeamId() {
        return teamId;
    }

    public Location getLocation() {
        return location;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

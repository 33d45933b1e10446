// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A villager; the plug-in uses them as shop keepers and builders.
 */
public class Villager extends Entity {

    /** A villager's trade. */
    public enum Profession {
        NONE, ARMORER, CLERIC, FARMER, LIBRARIAN, MASON, TOOLSMITH, WEAPONSMITH
    }

    private Profession profession = Profession.NONE;
    private boolean adult = true;
    private int villagerLevel = 1;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean silent;
    private boolean removeWhenFarAway = true;
    private List<?> recipes = new ArrayList<>();

    /** A villager at the location; the world makes it. */
    public Villager(UUID uuid, Location location) {
        super(uuid, EntityType.VILLAGER, location);
    }

    public void setProfession(Profession profession) { this.profession = profession; }
    public void setBaby() { this.adult = false; }
    public void setVillagerLevel(int level) { this.villagerLevel = level; }
    public void setAI(boolean ai) { this.ai = ai; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
    public void setRecipes(List<?> recipes) { this.recipes = recipes; }

    /** Swings the main hand, as a builder does at work; the stand-in shows no animation. */
    public void swingMainHand() {
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.potion;

import org.bukkit.Color;

/**
 * A kind of potion effect, with the colour its potions show.
 */
public final class PotionEffectType {

    /** Faster walking. */
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED", 0x40C0F0);
    /** Higher jumps. */
    public static final PotionEffectType JUMP = new PotionEffectType("JUMP", 0x30F060);
    /** Health comes back over time. */
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION", 0xD060A0);
    /** More melee damage. */
    public static final PotionEffectType INCREASE_DAMAGE = new PotionEffectType("INCREASE_DAMAGE", 0xA02020);
    /** Faster mining. */
    public static final PotionEffectType FAST_DIGGING = new PotionEffectType("FAST_DIGGING", 0xE0D040);
    /** Less damage taken. */
    public static final PotionEffectType DAMAGE_RESISTANCE = new PotionEffectType("DAMAGE_RESISTANCE", 0x905040);

    private final String name;
    private final Color color;

    private PotionEffectType(String name, int rgb) {
        this.name = name;
        this.color = Color.fromRGB(rgb);
    }

    /** @return the constant's name, e.g. "SPEED" */
    public String getName() {
        return name;
    }

    /** @return the colour of potions with this effect */
    public Color getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }
}

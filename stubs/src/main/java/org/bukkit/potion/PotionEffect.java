// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.potion;

/**
 * An effect of some type, strength and length, as given to a player or a potion.
 */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /**
     * @param type      the effect
     * @param duration  length in ticks (20 a second)
     * @param amplifier strength, 0 for level I
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    /** @return the effect's type */
    public PotionEffectType getType() {
        return type;
    }

    /** @return length in ticks */
    public int getDuration() {
        return duration;
    }

    /** @return strength, 0 for level I */
    public int getAmplifier() {
        return amplifier;
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

/**
 * An RGB colour, e.g. of dyed leather armour or a potion.
 */
public final class Color {

    /** Pure red. */
    public static final Color RED = new Color(0xFF0000);
    /** Pure blue. */
    public static final Color BLUE = new Color(0x0000FF);
    /** Bright green. */
    public static final Color LIME = new Color(0x00FF00);
    /** Yellow. */
    public static final Color YELLOW = new Color(0xFFFF00);
    /** Orange. */
    public static final Color ORANGE = new Color(0xFFA500);
    /** Purple. */
    public static final Color PURPLE = new Color(0x800080);
    /** Cyan. */
    public static final Color AQUA = new Color(0x00FFFF);
    /** White. */
    public static final Color WHITE = new Color(0xFFFFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * @param rgb 0xRRGGBB
     * @throws IllegalArgumentException if the value has bits beyond 24
     */
    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) {
            throw new IllegalArgumentException("Not an RGB value: " + Integer.toHexString(rgb));
        }
        return new Color(rgb);
    }

    /** @return the colour as 0xRRGGBB */
    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("Color[#%06X]", rgb);
    }
}

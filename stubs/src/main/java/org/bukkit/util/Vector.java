// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.util;

/**
 * A direction or speed in three dimensions.
 */
public class Vector {
    private final double x;
    private final double y;
    private final double z;

    /** Makes the vector (x, y, z). */
    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}

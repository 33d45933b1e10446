// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A world's weather is about to change.
 */
public class WeatherChangeEvent extends Event implements Cancellable {
    private final World world;
    private final boolean toRain;

    /** The event with its parts. */
    public WeatherChangeEvent(World world, boolean toRain) {
        this.world = world;
        this.toRain = toRain;
    }

    public World getWorld() { return world; }
    public boolean toWeatherState() { return toRain; }
}

package de.dratemex.generator;

import org.bukkit.generator.ChunkGenerator;

/**
 * Generator of the cookie world. It generates nothing, so the world starts empty (void);
 * MapGenerator and IslandManager build the map and islands themselves.
 */
public class CookieWorldGenerator extends ChunkGenerator {
}

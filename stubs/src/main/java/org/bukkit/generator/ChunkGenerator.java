// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.generator;

/**
 * Lays a world's terrain. This base lays nothing: a world it generates stays empty.
 */
public class ChunkGenerator {
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/**
 * Settings for a world to be created or loaded.
 */
public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;

    /** Settings for the world of this name. */
    public WorldCreator(String name) {
        this.name = name;
    }

    /** @return the world's name */
    public String name() { return name; }

    /** Sets the generator that lays the world's terrain. */
    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    /** @return the generator, or null */
    public ChunkGenerator generator() { return generator; }

    /** Sets the kind of terrain. */
    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    /** @return the kind of terrain */
    public WorldType type() { return type; }

    /** Sets whether structures are generated. */
    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    /** @return whether structures are generated */
    public boolean generateStructures() { return generateStructures; }

    /** Creates the world, or loads it from its folder, through the server. */
    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}

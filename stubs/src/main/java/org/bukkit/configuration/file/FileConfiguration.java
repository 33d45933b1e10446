// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A configuration that can be written to a file, optionally backed by defaults.
 */
public abstract class FileConfiguration extends ConfigurationSection {

    private FileConfiguration defaults;

    /** Creates an empty configuration. */
    protected FileConfiguration() {
    }

    /**
     * Sets the configuration consulted for paths this one lacks.
     */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    @Override
    protected ConfigurationSection getDefaultsRoot() {
        return defaults;
    }

    /**
     * @return this configuration's own values as text
     */
    public abstract String saveToString();

    /**
     * Writes this configuration's own values to the file, creating parent folders.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.plugin;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a plug-in's plugin.yml says: name, main class, version, commands and permissions.
 */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /** Reads plugin.yml. */
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> loaded = new Yaml().load(in);
        this.yaml = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    /** @return each command's settings by name */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands == null ? Map.of() : (Map<String, Map<String, Object>>) commands;
    }

    /** @return each permission's settings by name */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object permissions = yaml.get("permissions");
        return permissions == null ? Map.of() : (Map<String, Map<String, Object>>) permissions;
    }
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Something that carries metadata values under keys, one value per plug-in and key.
 */
public abstract class Metadatable {
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();

    /** Stores a value under the key, replacing the same plug-in's earlier one. */
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    /** @return the values under the key, empty when there are none */
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    /** @return whether any value is stored under the key */
    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /** Removes the plug-in's value under the key. */
    public void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(v -> v.getOwningPlugin() == plugin);
            if (values.isEmpty()) {
                metadata.remove(key);
            }
        }
    }
}

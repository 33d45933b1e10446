// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * A metadata value that never changes once attached.
 */
public class FixedMetadataValue implements MetadataValue {

    private final Plugin owningPlugin;
    private final Object value;

    /**
     * @param owningPlugin the plug-in attaching the value
     * @param value        the value, kept as given
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}

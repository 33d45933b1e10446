// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * A value a plug-in attached to a block or entity under some key.
 */
public interface MetadataValue {

    /** @return the value as text, "" when it is null */
    String asString();

    /** @return the plug-in that attached the value */
    Plugin getOwningPlugin();
}

// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * A loaded plug-in, as the server and metadata values know it.
 */
public interface Plugin {

    /** @return the name from plugin.yml */
    String getName();

    /** @return the plug-in's folder, plugins/&lt;name&gt; */
    File getDataFolder();

    /** @return the plug-in's logger */
    Logger getLogger();
}

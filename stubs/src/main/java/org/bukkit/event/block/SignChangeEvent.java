// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

/**
 * A player has written a sign; handlers may change its lines.
 */
public class SignChangeEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final String[] lines;

    /** The event with its parts. */
    public SignChangeEvent(Block block, Player player, String[] lines) {
        this.block = block;
        this.player = player;
        this.lines = lines;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }

    /** @return line 0 to 3 */
    public String getLine(int index) { return lines[index]; }

    /** Changes line 0 to 3. */
    public void setLine(int index, String text) { lines[index] = text; }

    /** @return the four lines */
    public String[] getLines() { return lines; }
}

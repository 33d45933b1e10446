// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/**
 * A sign's snapshot: four lines on each side, written to the block by update().
 */
public class Sign extends BlockState {
    private final SignSide[] sides = new SignSide[2];

    Sign(Block block) {
        super(block);
        for (int i = 0; i < 2; i++) {
            String[] stored = block.getSignLines(i);
            sides[i] = new SignSide(stored == null ? new String[] {"", "", "", ""} : stored.clone());
        }
    }

    /** @return the text of one side */
    public SignSide getSide(Side side) {
        return sides[side.ordinal()];
    }

    /** @return a line of the front side */
    public String getLine(int index) {
        return sides[0].getLine(index);
    }

    /** Sets a line of the front side. */
    public void setLine(int index, String text) {
        sides[0].setLine(index, text);
    }

    @Override
    public boolean update() {
        for (int i = 0; i < 2; i++) {
            getBlock().setSignLines(i, sides[i].getLines());
        }
        return true;
    }
}

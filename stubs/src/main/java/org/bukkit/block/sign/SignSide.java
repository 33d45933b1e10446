// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.block.sign;

/**
 * The four lines on one side of a sign.
 */
public class SignSide {
    private final String[] lines;

    /** A side holding these four lines. */
    public SignSide(String[] lines) {
        this.lines = lines;
    }

    /** @return line 0 to 3 */
    public String getLine(int index) {
        return lines[index];
    }

    /** Sets line 0 to 3. */
    public void setLine(int index, String text) {
        lines[index] = text;
    }

    /** @return a copy of the four lines */
    public String[] getLines() {
        return lines.clone();
    }
}

package de.dratemex.commands;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CookieCommandTest extends PluginTest {

    @Test
    void helpIsShownToPlayersAndConsoleIsRefused() {
        String out = run("join Alice", "Alice /cookie help", "/cookie help");
        assertTrue(out.contains("[Alice] /cookie play - Join the game"), out);
        assertTrue(out.contains("[console]"), out);
    }
}

package de.dratemex;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server in a fresh folder with the plug-in loaded from plugin.yml and
 * enabled, and runs console lines on it, as the server's console would.
 */
public abstract class PluginTest {

    @TempDir
    protected File folder;
    protected Server server;
    protected DrateMex plugin;
    private StandInServer console;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (DrateMex) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        console = new StandInServer(server);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Stops the server and starts it again in the same folder. */
    protected void restart() throws Exception {
        stopServer();
        startServer();
    }

    /** Runs the console lines and returns what the server printed meanwhile. */
    protected String run(String... lines) {
        output.reset();
        for (String line : lines) {
            console.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Shrinks islands to radius 12 (the default 100 makes templates slow); Alice is op, Bob not. */
    protected void smallIslands() throws Exception {
        Files.writeString(new File(folder, "plugins/DrateMex/config.yml").toPath(), "island:\n  size: 12\n",
                StandardOpenOption.APPEND);
        run("/ca reload", "join Alice op", "join Bob");
    }

    /** @return the online player of this name */
    protected Player player(String name) {
        return server.getPlayer(name);
    }
}

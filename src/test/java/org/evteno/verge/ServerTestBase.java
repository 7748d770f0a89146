package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder with Verge loaded from the classpath, the way the server loads the
 * plugin jar, and stops it after each test.
 */
abstract class ServerTestBase {

    @TempDir
    File folder;
    File dataFolder;
    CraftServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        dataFolder = new File(folder, "plugins/Verge");
        server = new CraftServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Replaces the text in plugins/Verge/config.yml; "verge reload" reads it. */
    void editConfig(String from, String to) throws IOException {
        File config = new File(dataFolder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(from, to));
    }

    /** The users file of the player of that name, online or not. */
    File userFile(String name) {
        return new File(dataFolder, "users/" + server.getOfflinePlayer(name).getUniqueId() + ".yml");
    }

    boolean aliceHas(String node) {
        return server.getPlayerExact("Alice").hasPermission(node);
    }

    /** Runs the console lines and returns what they printed, colour codes taken out. */
    String run(String... lines) {
        return plain(runRaw(lines));
    }

    /** Runs the console lines and returns what they printed. */
    String runRaw(String... lines) {
        int start = output.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8).substring(start);
    }

    /** Waits up to ten seconds for the console to print the text, and returns all it printed. */
    String awaitOutput(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String all = plain(output.toString(StandardCharsets.UTF_8));
            if (all.contains(text)) {
                return all;
            }
            Thread.sleep(50);
        }
        return fail("Not printed within ten seconds: " + text + "\n" + plain(output.toString(StandardCharsets.UTF_8)));
    }

    static String plain(String text) {
        return text.replaceAll("\u00A7.", "");
    }
}

package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    @Test
    void enableWritesDefaultsAndAnswersConsoleCommands() throws Exception {
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(Files.readString(new File(dataFolder, "groups.yml").toPath()).contains("default:"));
        assertTrue(new File(dataFolder, "users").isDirectory());

        run("join Alice");
        String list = run("verge group list");
        assertTrue(list.contains("Verge Groups List"), list);
        assertTrue(list.contains("- default (Weight: 1, Parents: [])"), list);
        assertEquals("[Member] Alice: hi\n", run("chat Alice hi"));
    }
}

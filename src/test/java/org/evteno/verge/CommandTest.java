package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class CommandTest extends ServerTestBase {

    @Test
    void reloadReadsConfigAndGroupsAgain() throws Exception {
        run("join Alice");
        File config = new File(dataFolder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("{prefix}{player}{suffix}&7: &f{message}", "<{player}> {message}"));
        Files.writeString(new File(dataFolder, "groups.yml").toPath(), "vip:\n  weight: 5\n", StandardOpenOption.APPEND);

        assertTrue(run("verge reload").contains("Configuration and groups successfully reloaded!"));
        assertEquals("<Alice> hi\n", run("chat Alice hi"));
        assertTrue(run("verge group list").contains("- vip (Weight: 5, Parents: [])"));
    }
}

/*
 * Checks persistence. Groups and users written through commands are read back after a full
 * restart, with dotted permission nodes intact. A missing default group named in the config is
 * created on reload, and a groups.yml that cannot be parsed is left exactly as it was.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DataManagerTest extends ServerTestBase {

    @Test
    void groupsAndUsersSurviveARestartWithDottedNodes() throws Exception {
        run("verge group vip create", "verge group vip permission set a.b.c false", "verge group vip parent add default",
                "verge user Bob permission set x.y.z", "verge user Bob parent add vip");
        // The four-space indent shows "a.b.c" is saved as one key under permissions, not split
        // into nested sections at the dots.
        assertTrue(Files.readString(new File(dataFolder, "groups.yml").toPath()).contains("    a.b.c: false"));

        stopServer();
        // The restart builds a new server over the same temporary folder, so only what was saved
        // to disk can answer the next queries.
        startServer();
        String group = run("verge group vip info");
        assertTrue(group.contains("a.b.c: false") && group.contains("Parents: [default]"), group);
        String user = run("verge user Bob info");
        assertTrue(user.contains("x.y.z: true") && user.contains("Parent Groups: [vip]"), user);
    }

    @Test
    void missingDefaultGroupIsCreatedAndAnUnreadableGroupsFileIsKept() throws Exception {
        File groups = new File(dataFolder, "groups.yml");
        // Points the default group at a name no group has. The reload then has to create "member",
        // with the "[Member] " prefix.
        editConfig("default-group: default", "default-group: member");
        run("verge reload");
        assertTrue(run("verge group member info").contains("Prefix: \"[Member] \""));
        assertTrue(Files.readString(groups.toPath()).contains("member:"));

        // Writes YAML with an unclosed list. The reload must not overwrite it, which the next
        // assertion checks byte for byte.
        Files.writeString(groups.toPath(), "default: [unclosed\n");
        run("verge reload");
        assertEquals("default: [unclosed\n", Files.readString(groups.toPath()));
    }
}

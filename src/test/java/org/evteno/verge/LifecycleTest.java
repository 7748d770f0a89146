/*
 * Covers the plugin's life cycle on the server. Enabling creates the config, groups and users
 * storage, registers the Vault Permission and Chat services, and writes the bStats config.
 * Stopping saves online users' files and takes away the permissions Verge granted. Joining loads a
 * stored profile and corrects its stored name; quitting unloads the profile, removes its
 * permissions and ends any tutorial.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    @Test
    void enableSetsUpEveryPartAndStopSavesUsersAndRestoresPermissibles() throws Exception {
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(Files.readString(new File(dataFolder, "groups.yml").toPath()).contains("default:"));
        assertTrue(new File(dataFolder, "users").isDirectory());
        // Both Vault services must be registered by the time enabling is done.
        assertNotNull(server.load(Permission.class));
        assertNotNull(server.load(Chat.class));

        run("join Alice", "verge user Alice permission set verge.admin", "join Carol");
        Player alice = server.getPlayerExact("Alice");
        assertTrue(run("as Alice verge group list").contains("- default (Weight: 1, Parents: [])"));
        // A fresh default group already carries the "[Member] " prefix in the chat line.
        assertEquals("[Member] Alice: hi\n", run("chat Alice hi"));
        File carolFile = userFile("Carol");
        // Carol's profile stays in memory while she is online; nothing is written for her until
        // the server stops.
        assertFalse(carolFile.exists());

        stopServer();
        assertTrue(Files.readString(carolFile.toPath()).contains("name: Carol"));
        // Once stopped, Alice no longer has the node Verge gave her.
        assertFalse(alice.hasPermission("verge.admin"));
    }

    @Test
    void joinLoadsAndRenamesTheProfileAndQuitReleasesIt() throws Exception {
        File file = userFile("Alice");
        // Writes a profile under Alice's UUID that still holds an old name, so the join has to
        // load it and rewrite the name.
        Files.writeString(file.toPath(), "name: OldName\nprimary-group: default\npermissions:\n  verge.admin: true\n");

        // The tutorial is started so the quit can be shown to end it.
        run("join Alice", "as Alice verge tutorial");
        Player alice = server.getPlayerExact("Alice");
        assertTrue(Files.readString(file.toPath()).contains("name: Alice"));
        assertTrue(alice.hasPermission("verge.admin"));

        run("quit Alice");
        assertFalse(alice.hasPermission("verge.admin"));
        // After the quit, the data manager no longer holds a profile for her UUID.
        assertNull(Verge.getInstance().getDataManager().getUser(alice.getUniqueId()));
        assertFalse(Verge.getInstance().getTutorialManager().isActive(alice));
    }

    @Test
    void metricsAreCreatedOnEnable() throws Exception {
        // bStats keeps its own config under plugins/bStats, next to Verge's folder rather than
        // inside it.
        assertTrue(Files.readString(new File(folder, "plugins/bStats/config.yml").toPath()).contains("serverUuid:"));
    }
}

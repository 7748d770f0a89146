/*
 * Checks Verge through the Vault Permission and Chat services. Group nodes and membership are
 * added and removed for online and offline players, and requests naming unknown groups are
 * refused. Prefixes, suffixes and groups come back with colour codes already translated. Group
 * names are matched regardless of case throughout.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class VaultTest extends ServerTestBase {

    @Test
    void permissionServiceAnswersForOnlineAndOfflinePlayersAndEditsGroups() {
        Permission perms = server.load(Permission.class);
        run("verge group staff create", "join Alice");
        // A wildcard node added through Vault then grants build.wall and, for Bob, build.roof.
        assertTrue(perms.groupAdd(null, "staff", "build.*"));
        // "Staff" finds the group created as staff.
        assertTrue(perms.groupHas(null, "Staff", "build.*"));
        assertTrue(perms.playerAddGroup(null, "Alice", "staff"));
        assertTrue(perms.playerHas(null, "Alice", "build.wall"));
        assertTrue(perms.playerInGroup(null, "Alice", "staff"));
        // Alice keeps default and gains staff, in that order, and her primary group stays default.
        assertArrayEquals(new String[] {"default", "staff"}, perms.getPlayerGroups(null, "Alice"));
        assertEquals("default", perms.getPrimaryGroup(null, "Alice"));

        // The OfflinePlayer overload edits Bob's stored profile; the name overloads after it reach
        // the same profile.
        assertTrue(perms.playerAddGroup(null, server.getOfflinePlayer("Bob"), "staff"));
        assertTrue(perms.playerHas(null, server.getOfflinePlayer("Bob"), "build.roof"));
        assertTrue(perms.playerRemoveGroup(null, "Bob", "staff"));
        assertFalse(perms.playerHas(null, "Bob", "build.roof"));

        assertTrue(perms.groupRemove(null, "staff", "build.*"));
        // Removing the wildcard from the group takes it away from online Alice at once.
        assertFalse(perms.playerHas(null, "Alice", "build.wall"));
        assertEquals(Set.of("default", "staff"), Set.of(perms.getGroups()));
    }

    @Test
    void unknownGroupsPlayersAndPlayerNodesAreRefused() {
        Permission perms = server.load(Permission.class);
        assertFalse(perms.groupAdd(null, "nope", "x"));
        assertFalse(perms.groupRemove(null, "nope", "x"));
        assertFalse(perms.groupHas(null, "nope", "x"));
        // Per-player node edits through Vault return false.
        assertFalse(perms.playerAdd(null, "Alice", "x"));
        assertFalse(perms.playerRemove(null, "Alice", "x"));
        // "Nobody" is not reported as in default, yet the group list on the last line still falls
        // back to default.
        assertFalse(perms.playerInGroup(null, "Nobody", "default"));
        assertFalse(perms.playerRemoveGroup(null, "Nobody", "default"));
        assertArrayEquals(new String[] {"default"}, perms.getPlayerGroups(null, "Nobody"));
    }

    @Test
    void chatServiceGivesTranslatedPrefixesSuffixesAndGroups() {
        Chat chat = server.load(Chat.class);
        run("verge group default meta setsuffix &e*", "join Alice", "verge user Bob meta setprefix &c[Bob]");
        Player alice = server.getPlayerExact("Alice");
        // The default group's prefix comes back translated, starting with "§7".
        assertEquals("\u00A77[Member] \u00A77", chat.getPlayerPrefix(alice));
        assertEquals("\u00A7e*", chat.getPlayerSuffix(null, "Alice"));
        assertEquals("\u00A7c[Bob]", chat.getPlayerPrefix(null, "Bob"));
        // Bob has no suffix of his own, so he gets the default group's translated "&e*".
        assertEquals("\u00A7e*", chat.getPlayerSuffix(null, server.getOfflinePlayer("Bob")));
        assertEquals("\u00A77[Member] \u00A77", chat.getGroupPrefix(null, "DEFAULT"));
        // An unknown group gives an empty suffix.
        assertEquals("", chat.getGroupSuffix(null, "nope"));
        assertEquals("default", chat.getPrimaryGroup(alice));
        assertArrayEquals(new String[] {"default"}, chat.getPlayerGroups(null, "Bob"));
    }
}

/*
 * Checks how a player's permissions are resolved. Admin commands are gated by nodes that come from
 * the player's groups. Among groups the heavier weight wins, a group's own nodes beat its
 * parents', and the user's own nodes beat all of them. Exact nodes beat wildcards, and narrower
 * wildcards beat wider ones, with the same answers for an offline player through Vault.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.milkbowl.vault.permission.Permission;

import org.junit.jupiter.api.Test;

class PermissionTest extends ServerTestBase {

    /**
     * Replaces groups.yml whole and reloads, so each test starts from exactly the groups it lists.
     */
    private void writeGroups(String yaml) throws IOException {
        Files.writeString(new File(dataFolder, "groups.yml").toPath(), yaml);
        run("verge reload");
    }

    @Test
    void adminGateFollowsTheUsersGroups() {
        run("verge group staff create", "verge group staff permission set verge.admin", "join Alice");
        assertTrue(run("as Alice verge group list").contains("You do not have permission"));

        run("verge user Alice parent add staff");
        // Once Alice is in staff she passes the gate. A group created by command starts at weight
        // 0.
        assertTrue(run("as Alice verge group list").contains("- staff (Weight: 0, Parents: [])"));
    }

    @Test
    void heavierGroupsParentsAndUserFlagsDecideInThatOrder() throws IOException {
        // Worked case: shared.node is true in low (weight 5) but false in high (weight 10), so
        // high wins. parent.node is false in high itself and true only in its parent base, so
        // high's own value wins. base.only comes only through base. High and base name each other
        // as parents, and resolution still returns.
        writeGroups("""
                default:
                  weight: 1
                low:
                  weight: 5
                  permissions: {shared.node: true, parent.node: true}
                high:
                  weight: 10
                  parents: [base]
                  permissions: {shared.node: false, parent.node: false, flag.node: false}
                base:
                  parents: [high]
                  permissions: {parent.node: true, base.only: true}
                """);
        run("join Alice", "verge user Alice parent add low", "verge user Alice parent add high",
                "verge user Alice permission set flag.node");

        // false because the weight-10 group high overrides low.
        assertFalse(aliceHas("shared.node"));
        assertFalse(aliceHas("parent.node"));
        assertTrue(aliceHas("base.only"));
        // The user's own flag.node beats high's false.
        assertTrue(aliceHas("flag.node"));

        // Raising low to 20 makes it heavier than high, so low's true for shared.node now wins.
        run("verge group low meta setweight 20");
        assertTrue(aliceHas("shared.node"));
    }

    @Test
    void exactNodesBeatNarrowerWildcardsOnlineAndOffline() throws IOException {
        // Worked case: a.b.c matches its exact false entry. a.b.d falls to 'a.b.*' (true) ahead of
        // the wider 'a.*'. a.x falls to 'a.*' (false). z only matches '*' (true).
        writeGroups("""
                default:
                  weight: 1
                  permissions: {'*': true, 'a.*': false, 'a.b.*': true, a.b.c: false}
                """);
        run("join Alice");
        assertFalse(aliceHas("a.b.c"));
        assertTrue(aliceHas("a.b.d"));
        assertFalse(aliceHas("a.x"));
        assertTrue(aliceHas("z"));

        Permission vault = server.load(Permission.class);
        // "Nobody" has never joined, yet Vault resolves the same nodes through the default group.
        assertFalse(vault.playerHas(null, "Nobody", "a.b.c"));
        assertTrue(vault.playerHas(null, "Nobody", "a.b.d"));
        assertFalse(vault.playerHas(null, "Nobody", "a.x"));
        assertTrue(vault.playerHas(null, "Nobody", "z"));
    }
}

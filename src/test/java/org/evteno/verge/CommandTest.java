/*
 * Drives the /verge command from the console and from players. It checks the help and permission
 * replies, reload, group and user edits, tab completion and the error replies. It also checks what
 * each edit writes to groups.yml or to the user's file under users/, and what it changes for
 * players who are online. Each test starts from a fresh data folder, so group and user state does
 * not carry over between tests.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class CommandTest extends ServerTestBase {

    /**
     * Reads a file from the plugin's data folder as text, so tests can check what was saved.
     */
    private String file(String name) throws Exception {
        return Files.readString(new File(dataFolder, name).toPath());
    }

    @Test
    void helpForAnyoneAndNoPermissionReplyForOthers() {
        // A bare "verge" and an unknown subcommand both print the help menu.
        assertTrue(run("verge").contains("Verge Permissions - Help Menu"));
        assertTrue(run("verge anything").contains("/verge group <group> create - Create group"));
        run("join Bob");
        // Bob has no admin node but still gets the help menu. Only the reload on the next line is
        // refused, and the reply goes to Bob alone.
        assertTrue(run("as Bob verge").contains("Help Menu"));
        assertEquals("[to Bob] [Verge] You do not have permission to execute this command.\n", run("as Bob verge reload"));
    }

    @Test
    void reloadReadsConfigAndGroupsAgain() throws Exception {
        run("join Alice");
        // Both edits land on disk before the reload. The two assertions after it show that the
        // config and the groups file are each read again.
        editConfig("{prefix}{player}{suffix}&7: &f{message}", "<{player}> {message}");
        Files.writeString(new File(dataFolder, "groups.yml").toPath(), "vip:\n  weight: 5\n", StandardOpenOption.APPEND);

        assertTrue(run("verge reload").contains("Configuration and groups successfully reloaded!"));
        assertEquals("<Alice> hi\n", run("chat Alice hi"));
        assertTrue(run("verge group list").contains("- vip (Weight: 5, Parents: [])"));
    }

    @Test
    void groupEditsReachGroupsFileAndOnlineMembers() throws Exception {
        // The prefix is quoted so its trailing space stays part of the value. Alice is already a
        // member of vip when the permissions are set, so her live permissions have to change as
        // the group is edited.
        run("join Alice", "verge group vip create", "verge user Alice parent add vip", "verge group vip permission set fly.use",
                "verge group vip permission set chat.color false", "verge group vip parent add default",
                "verge group vip meta setprefix \"&6[VIP] \"", "verge group vip meta setsuffix &e*", "verge group vip meta setweight 10");
        // Alice gets fly.use through vip without rejoining.
        assertTrue(aliceHas("fly.use"));
        String info = run("verge group vip info");
        // The info text has colour codes removed by `run`, so the prefix shows as "[VIP] " and the
        // suffix as "*".
        for (String line : new String[] {"Weight: 10", "Prefix: \"[VIP] \"", "Suffix: \"*\"", "Parents: [default]", "fly.use: true", "chat.color: false"}) {
            assertTrue(info.contains(line), line);
        }
        assertTrue(file("groups.yml").contains("fly.use: true"));

        run("verge group vip permission unset fly.use", "verge group vip parent remove default");
        // Unsetting the node on the group takes it away from online Alice at once.
        assertFalse(aliceHas("fly.use"));
        assertTrue(run("verge group vip info").contains("Parents: []"));

        assertTrue(run("verge group vip delete").contains("Group vip successfully deleted."));
        // After the delete, no mention of vip is left in groups.yml.
        assertFalse(file("groups.yml").contains("vip"));
    }

    @Test
    void userEditsWorkOnlineAndOffline() throws Exception {
        // Bob has never joined, so each edit goes straight to his users file. "VIP" is given in
        // upper case but matches the group created as vip.
        run("verge group vip create", "verge user Bob setprimary VIP", "verge user Bob permission set build false",
                "verge user Bob meta setsuffix &7!");
        // The primary group is stored under the group's own lower-case name, not as it was typed.
        assertTrue(Files.readString(userFile("Bob").toPath()).contains("primary-group: vip"));
        assertTrue(Files.readString(userFile("Bob").toPath()).contains("build: false"));
        String info = run("verge user Bob info");
        assertTrue(info.contains("Primary Group: vip") && info.contains("Direct Suffix: \"!\""), info);

        run("join Alice", "verge user Alice permission set verge.admin", "verge user Alice parent add vip",
                "verge user Alice meta setprefix &c[A]");
        assertTrue(aliceHas("verge.admin"));
        assertTrue(Files.readString(userFile("Alice").toPath()).contains("- vip"));
        // The prefix is stored quoted in YAML as '&c[A]', still holding the raw "&" code.
        assertTrue(Files.readString(userFile("Alice").toPath()).contains("prefix: '&c[A]'"));

        run("verge user Alice permission unset verge.admin", "verge user Alice parent remove vip");
        assertFalse(aliceHas("verge.admin"));
        // Removing Alice's only parent leaves an empty list in her file rather than dropping the
        // key.
        assertTrue(Files.readString(userFile("Alice").toPath()).contains("parents: []"));
    }

    @Test
    void tabCompletesByPositionForAdminsOnly() {
        // Completion follows the argument position: subcommands first, then "list" and the group
        // names, then the group actions, then true/false for a permission value.
        assertEquals("[reload, group, user, editor, applyeditor, tutorial]\n", run("tab verge "));
        assertEquals("[group]\n", run("tab verge g"));
        assertEquals("[list, default]\n", run("tab verge group "));
        assertEquals("[create, delete, info, permission, parent, meta]\n", run("tab verge group default "));
        assertEquals("[true, false]\n", run("tab verge group default permission set x "));
        run("join Alice");
        // The user position offers online players only; Alice is listed because she joined.
        assertEquals("[Alice]\n", run("tab verge user "));
        // A player without the admin node gets no suggestions at all.
        assertEquals("[]\n", run("as Alice tab verge "));
    }

    @Test
    void badArgumentsGetTheirReplies() {
        // Each row pairs a console command with the message it must print. Every message is sent
        // with the "[Verge] " tag and a newline. Group names are matched without regard to case,
        // so "DEFAULT" counts as the group itself.
        String[][] replies = {
            {"verge group", "Usage: /verge group <group|list> [action]"},
            {"verge group nope info", "Group 'nope' not found. Create it with: /verge group nope create"},
            {"verge group default create", "Group 'default' already exists."},
            {"verge group default meta setweight heavy", "Weight must be a valid integer."},
            {"verge group default parent add DEFAULT", "Group cannot inherit from itself."},
            {"verge group default parent add nope", "Parent group 'nope' not found."},
            {"verge group default delete", "You cannot delete the default group."},
            {"verge group default permission toggle x", "Invalid group command arguments."},
            {"verge user Bob", "Usage: /verge user <player> <info|permission|parent|setprimary|meta>"},
            {"verge user Bob permission toggle x", "Invalid permission action. Use 'set' or 'unset'."},
            {"verge user Bob parent add nope", "Group 'nope' not found."},
            {"verge user Bob parent drop vip", "Invalid parent action. Use 'add' or 'remove'."},
            {"verge user Bob setprimary nope", "Group 'nope' not found."},
            {"verge user Bob meta setcolor x", "Invalid meta action. Use 'setprefix' or 'setsuffix'."},
            {"verge user Bob dance", "Invalid user command arguments."},
            {"verge editor", "This command can only be executed by players."},
            {"verge applyeditor", "Usage: /verge applyeditor <key>"},
        };
        for (String[] reply : replies) {
            assertEquals("[Verge] " + reply[1] + "\n", run(reply[0]), reply[0]);
        }
        // Bob is offline, and none of these failed user commands may create a users file for him.
        assertFalse(userFile("Bob").exists());
    }
}

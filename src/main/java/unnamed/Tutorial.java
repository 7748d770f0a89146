/*
 * Runs a ten-step walkthrough of the plugin's commands in chat and keeps each player's current
 * step in the progress map, keyed by UUID. start puts a player at step 0, advance moves an active
 * player forward by one, and end removes them. start and advance then print the step through
 * showStep. showStep and showHint only print text for the step number they are given and never
 * read or change progress. Every message goes through sendLine or sendDivider, which pass it
 * through ColorFormatter before sending.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.evteno.verge.Verge;

public class Tutorial {

    private final Verge plugin;

    // uuid -> current step index (0-based)
    public final Map<UUID, Integer> progress = new HashMap<>();

    /**
     * Progress starts empty, so no player is active until start is called for them.
     */
    public Tutorial(Verge plugin) {
        this.plugin = plugin;
    }

    /**
     * A player is active exactly while their UUID is a key in progress, from start until end.
     */
    public final boolean isActive(Player player) {
        return progress.containsKey(player.getUniqueId());
    }

    public final int getStep(Player player) {
        // Inactive players also report 0, so a result of 0 cannot tell step 0 from no tutorial.
        // Check isActive first when that matters.
        return progress.getOrDefault(player.getUniqueId(), 0);
    }

    public final void start(Player player) {
        // Calling start again for an active player resets them to step 0 rather than keeping their
        // place.
        progress.put(player.getUniqueId(), 0);
        // Step 0 is shown right away, so the player sees the welcome text without typing next.
        showStep(player, 0);
    }

    public final void end(Player player) {
        // Removing an absent UUID does nothing, so end also works for a player who never started
        // and still sends the closing line.
        progress.remove(player.getUniqueId());
        sendLine(player, "&aTutorial ended. You can always start again with &f/verge tutorial");
    }

    public final void advance(Player player) {
        UUID uuid = player.getUniqueId();
        // Players who have not started are ignored without any message, so advance cannot begin a
        // tutorial.
        if (!progress.containsKey(uuid))
            return;

        int current = progress.get(uuid);
        // No upper bound is applied. From step 9, advance stores 10 and showStep falls through to
        // its default message, and further calls keep counting up.
        progress.put(uuid, current + 1);
        // The new index is stored before it is shown, so getStep already returns it while the step
        // text is being sent.
        showStep(player, current + 1);
    }

    public final void showStep(Player player, int step) {
        // Steps 0 to 9 each print a framed block ending with the command to type next. The step is
        // not checked against progress, so any step can be shown again.
        switch (step) {
            case 0:
                sendDivider(player);
                sendLine(player, "&b&lWelcome to the Verge Tutorial!");
                sendLine(player, "");
                sendLine(player, "&7Verge is a &bpermissions management plugin &7that lets you");
                sendLine(player, "&7control what players can and cannot do on the server.");
                sendLine(player, "");
                sendLine(player, "&7In this tutorial, you will learn:");
                sendLine(player, "&8  &f- &aGroup management (create, delete, modify)");
                sendLine(player, "&8  &f- &aPermission nodes (set/unset)");
                sendLine(player, "&8  &f- &aPrefix, suffix, and weight settings");
                sendLine(player, "&8  &f- &aGroup inheritance (parents)");
                sendLine(player, "&8  &f- &aUser management");
                sendLine(player, "");
                // Step 0 is only the welcome page, so the first next moves to step 1, the first
                // lesson.
                sendLine(player, "&eType &f/verge tutorial next &eto begin!");
                sendDivider(player);
                break;

            case 1:
                sendDivider(player);
                sendLine(player, "&b&lStep 1: Groups Overview");
                sendLine(player, "");
                sendLine(player, "&7Groups are the foundation of Verge. Each group has:");
                sendLine(player, "&8  &f- &ePermissions &7- what members can do");
                sendLine(player, "&8  &f- &ePrefix &7- appears before name in chat");
                sendLine(player, "&8  &f- &eSuffix &7- appears after name in chat");
                sendLine(player, "&8  &f- &eWeight &7- determines hierarchy (higher = more priority)");
                sendLine(player, "&8  &f- &eParents &7- inherit permissions from other groups");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group list");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 2:
                sendDivider(player);
                sendLine(player, "&b&lStep 2: Creating a Group");
                sendLine(player, "");
                sendLine(player, "&7Let's create a group called &f'tutorial'&7!");
                sendLine(player, "");
                // Steps 2 to 6 all act on a group named "tutorial", which this step has the player
                // create.
                sendLine(player, "&eTry it: &f/verge group tutorial create");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 3:
                sendDivider(player);
                sendLine(player, "&b&lStep 3: Setting Permissions");
                sendLine(player, "");
                sendLine(player, "&7Now set &f'verge.use' &7to &atrue &7on the tutorial group:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial permission set verge.use true");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 4:
                sendDivider(player);
                sendLine(player, "&b&lStep 4: Setting Prefix & Suffix");
                sendLine(player, "");
                sendLine(player, "&7Set a prefix and suffix for your group:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial meta setprefix \"&b[Tutor]\"");
                sendLine(player, "&eTry it: &f/verge group tutorial meta setsuffix \"&7[\u2605]\"");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 5:
                sendDivider(player);
                sendLine(player, "&b&lStep 5: Group Weight");
                sendLine(player, "");
                sendLine(player, "&7Weight determines group priority. Higher = more priority.");
                sendLine(player, "&7Set weight to 100:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial meta setweight 100");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 6:
                sendDivider(player);
                sendLine(player, "&b&lStep 6: Group Inheritance (Parents)");
                sendLine(player, "");
                sendLine(player, "&7Groups can inherit permissions from other groups.");
                sendLine(player, "&7Check your group's info:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial info");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 7:
                sendDivider(player);
                sendLine(player, "&b&lStep 7: User Management");
                sendLine(player, "");
                sendLine(player, "&7You can also manage individual users with /verge user:");
                sendLine(player, "&8  &f- &e/verge user <player> info");
                sendLine(player, "&8  &f- &e/verge user <player> setprimary <group>");
                sendLine(player, "&8  &f- &e/verge user <player> parent add|remove <group>");
                sendLine(player, "&8  &f- &e/verge user <player> permission set|unset <node>");
                sendLine(player, "&8  &f- &e/verge user <player> meta setprefix|setsuffix <val>");
                sendLine(player, "");
                // The player's own name is inserted so the suggested command targets them.
                sendLine(player, "&eTry it: &f/verge user " + player.getName() + " info");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            case 8:
                sendDivider(player);
                sendLine(player, "&b&lStep 8: Web Editor");
                sendLine(player, "");
                sendLine(player, "&7Verge has a powerful &bweb editor &7to manage permissions:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge editor");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendDivider(player);
                break;

            // This last step does not end the tutorial itself. The player stays active until end
            // is called.
            case 9:
                sendDivider(player);
                sendLine(player, "&b&lTutorial Complete!");
                sendLine(player, "");
                sendLine(player, "&aYou've learned the basics of Verge permissions!");
                sendLine(player, "");
                sendLine(player, "&7Quick recap:");
                sendLine(player, "&8  &f- &a/verge group <name> create|delete|info");
                sendLine(player, "&8  &f- &a/verge group <name> permission set|unset <node>");
                sendLine(player, "&8  &f- &a/verge group <name> meta setprefix|setsuffix|setweight");
                sendLine(player, "&8  &f- &a/verge group <name> parent add|remove <parent>");
                sendLine(player, "&8  &f- &a/verge user <player> info|setprimary|permission|parent|meta");
                sendLine(player, "&8  &f- &a/verge editor &7- Visual web editor");
                sendLine(player, "");
                sendLine(player, "&eType &f/verge tutorial end &eto clean up and finish.");
                sendDivider(player);
                break;

            default:
                // Reached for negative steps and for any step above 9, such as the 10 that advance
                // stores after the last step.
                sendLine(player, "&cStep " + step + " not found. Type &f/verge tutorial end &cto exit.");
                break;
        }
    }

    public final void showHint(Player player, int step) {
        // Hints use the same step numbers as showStep, one line per step. Step 4's hint gives only
        // the prefix command of its two.
        switch (step) {
            case 0:
                sendLine(player, "&eHint: Type &f/verge tutorial next &eto begin!");
                break;
            case 1:
                sendLine(player, "&eHint: Try &f/verge group list &eor &f/verge tutorial next");
                break;
            case 2:
                sendLine(player, "&eHint: Try &f/verge group tutorial create");
                break;
            case 3:
                sendLine(player, "&eHint: Try &f/verge group tutorial permission set verge.use true");
                break;
            case 4:
                sendLine(player, "&eHint: Try &f/verge group tutorial meta setprefix \"&b[Tutor]\"");
                break;
            case 5:
                sendLine(player, "&eHint: Try &f/verge group tutorial meta setweight 100");
                break;
            case 6:
                sendLine(player, "&eHint: Try &f/verge group tutorial info");
                break;
            case 7:
                // As in step 7, the hint uses the player's name.
                sendLine(player, "&eHint: Try &f/verge user " + player.getName() + " info");
                break;
            case 8:
                sendLine(player, "&eHint: Try &f/verge editor");
                break;
            case 9:
                sendLine(player, "&eHint: Type &f/verge tutorial end &eto finish.");
                break;
            default:
                // Any step outside 0 to 9 gets an exit hint.
                sendLine(player, "&eHint: Type &f/verge tutorial end &eto exit.");
                break;
        }
    }

    private static void sendLine(Player player, String text) {
        // Every line carries a "[Tutorial]" tag. The "&r" code after it resets formatting, so each
        // text starts from its own color codes rather than the tag's.
        player.sendMessage(ColorFormatter.translate("&8[&bTutorial&8] &r" + text));
    }

    private static void sendDivider(Player player) {
        // The divider is sent without the tag and frames each step block.
        player.sendMessage(ColorFormatter.translate("&8&m--&8&m----------------------------------------&8&m--"));
    }
}

/*
 * Handles the /verge command and its tab completion: group and user permission edits, a config
 * reload, an interactive tutorial and a web-editor round trip. onCommand dispatches on the first
 * argument. Each edit goes through the plugin's data manager, is saved, and then either the
 * affected player is refreshed or all online players are reloaded. The editor path serializes
 * groups and loaded users to JSON, posts them to an HTTP service and then polls that service from
 * an asynchronous timer; changed state returns as JSON and is written back by applyJsonChanges on
 * the main thread. Per-player poll tasks and session keys sit in two concurrent maps that the
 * async tasks, the command handlers and cleanupPollTasks all share.
 */
package org.evteno.verge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import unnamed.ChatProfile;
import unnamed.ColorFormatter;
import unnamed.DataManager;
import unnamed.Group;
import unnamed.Tutorial;

public class VergeCommand implements CommandExecutor, TabCompleter {

    final Verge plugin;
    /**
     * Holds the repeating poll task for each player UUID. startPollingTask cancels and removes a
     * player's previous entry before storing the new one. The map is concurrent because entries
     * are added and removed from async scheduler threads as well as from the main thread.
     */
    final Map<UUID, BukkitTask> activePollTasks = new ConcurrentHashMap<>();
    /**
     * Holds the editor session key being polled for each player. It is kept so the session can be
     * deleted on the service when it is replaced, when the player goes offline, or in
     * cleanupPollTasks.
     */
    final Map<UUID, String> activeSessionKeys = new ConcurrentHashMap<>();

    public VergeCommand(Verge plugin) {
        this.plugin = plugin;
    }

    /**
     * Plugin messages sent through here get the same coloured "[Verge]" tag. The tag's & colour
     * codes are translated together with the message's own codes in a single call.
     */
    void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(ColorFormatter.translate("&8[&bVerge&8] " + message));
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage line; wrong input gets
     * sendHelp or an explicit error instead. The sub-command is lower-cased before matching, so
     * "/verge RELOAD" behaves like "/verge reload".
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase();
        
        // Tutorial command check
        if (sub.equals("tutorial")) {
            // The tutorial is dispatched before the verge.admin check below, so senders without
            // that permission can still reach it.
            handleTutorialCommand(sender, args);
            return true;
        }

        // Admin checks
        if (!sender.hasPermission("verge.admin")) {
            sendMessage(sender, "&cYou do not have permission to execute this command.");
            return true;
        }

        switch (sub) {
            case "reload":
                // config.yml is read before groups.yml, so loadGroups ensures the new default group.
                // Groups are reloaded before the refresh so that permissions are recomputed from
                // the new group data.
                plugin.reloadConfig();
                plugin.getDataManager().loadGroups();
                plugin.getPermissionManager().reloadOnlinePlayers();
                sendMessage(sender, "&aConfiguration and groups successfully reloaded!");
                break;
            case "group":
                handleGroupCommand(sender, args);
                break;
            case "user":
                handleUserCommand(sender, args);
                break;
            case "editor":
                handleEditorCommand(sender, args);
                break;
            case "applyeditor":
                handleApplyEditorCommand(sender, args);
                break;
            // An unknown sub-command from an admin shows the help menu rather than an error line.
            default:
                sendHelp(sender);
                break;
        }
        return true;
    }

    /**
     * The second argument is either the keyword list or a group name. The later branches each need
     * a specific argument count, and any input that matches none of them (including an unknown
     * permission, parent or meta action) falls through to the final "Invalid group command
     * arguments" message. Each branch that changes a group saves the groups and then reloads all
     * online players.
     */
    private void handleGroupCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /verge group <group|list> [action]");
            return;
        }

        String groupName = args[1];
        // The keyword is tested case-insensitively before any group lookup, so it takes precedence
        // over a group with the same name.
        if (groupName.equalsIgnoreCase("list")) {
            Collection<Group> groups = plugin.getDataManager().getGroups();
            sendMessage(sender, "&7--- &bVerge Groups List &7---");
            for (Group g : groups) {
                sender.sendMessage(ColorFormatter.translate("&8- &f" + g.getName() + " &7(Weight: " + g.getWeight() + ", Parents: " + g.parents + ")"));
            }
            return;
        }

        // The lookup may return null. Only the create branch and the null check below run before
        // the result is dereferenced.
        Group group = plugin.getDataManager().getGroup(groupName);
        
        // Creation is handled before the group null check
        if (args.length == 3 && args[2].equalsIgnoreCase("create")) {
            if (group != null) {
                sendMessage(sender, "&cGroup '" + groupName + "' already exists.");
                return;
            }
            plugin.getDataManager().getOrCreateGroup(groupName);
            sendMessage(sender, "&aGroup &b" + groupName + " &asuccessfully created.");
            return;
        }

        if (group == null) {
            sendMessage(sender, "&cGroup '" + groupName + "' not found. Create it with: /verge group " + groupName + " create");
            return;
        }

        if (args.length == 3 && args[2].equalsIgnoreCase("delete")) {
            // The protected name is config's default-group, falling back to "default", and it is
            // compared ignoring case. For example, with default-group set to Member, "/verge group
            // member delete" is refused.
            String defGroup = plugin.getConfig().getString("default-group", "default");
            if (groupName.equalsIgnoreCase(defGroup)) {
                sendMessage(sender, "&cYou cannot delete the default group.");
                return;
            }
            plugin.getDataManager().deleteGroup(groupName);
            sendMessage(sender, "&aGroup &b" + groupName + " &asuccessfully deleted.");
            // Online players are reloaded after the deletion so that their permissions are
            // recomputed without the removed group.
            plugin.getPermissionManager().reloadOnlinePlayers();
            return;
        }

        if (args.length == 3 && args[2].equalsIgnoreCase("info")) {
            sendMessage(sender, "&7--- &bGroup Info: &f" + group.getName() + " &7---");
            sender.sendMessage(ColorFormatter.translate("&8- &eWeight: &f" + group.getWeight()));
            sender.sendMessage(ColorFormatter.translate("&8- &ePrefix: &f\"" + group.prefix + "&f\""));
            sender.sendMessage(ColorFormatter.translate("&8- &eSuffix: &f\"" + group.suffix + "&f\""));
            sender.sendMessage(ColorFormatter.translate("&8- &eParents: &f" + group.parents));
            sender.sendMessage(ColorFormatter.translate("&8- &ePermissions:"));
            // Each stored node is listed with its Boolean value, green for true and red for false.
            group.permissions.forEach((perm, val) -> {
                sender.sendMessage(ColorFormatter.translate("  &8\u2022 &f" + perm + "&7: " + (val ? "&a" : "&c") + val));
            });
            return;
        }

        // Needs at least five arguments, and anything after the optional value is ignored. An
        // unknown action falls out of this block to the generic invalid-arguments message.
        if (args.length >= 5 && args[2].equalsIgnoreCase("permission")) {
            String action = args[3].toLowerCase();
            String permission = args[4];

            if (action.equals("set")) {
                // The value defaults to true when omitted. Boolean.parseBoolean gives true only
                // for "true" in any case, so "set fly no" stores false.
                boolean value = true;
                if (args.length >= 6) {
                    value = Boolean.parseBoolean(args[5]);
                }
                group.setPermission(permission, value);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().reloadOnlinePlayers();
                sendMessage(sender, "&aSet permission &e" + permission + " &ato &b" + value + " &afor group &f" + group.getName());
                return;
            } else if (action.equals("unset")) {
                group.removePermission(permission);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().reloadOnlinePlayers();
                sendMessage(sender, "&aUnset permission &e" + permission + " &afor group &f" + group.getName());
                return;
            }
        }

        if (args.length == 5 && args[2].equalsIgnoreCase("parent")) {
            String action = args[3].toLowerCase();
            String parentName = args[4];

            if (action.equals("add")) {
                // Self-inheritance is refused by comparing the typed name with the group's name,
                // ignoring case, before the parent is looked up.
                if (parentName.equalsIgnoreCase(group.getName())) {
                    sendMessage(sender, "&cGroup cannot inherit from itself.");
                    return;
                }
                Group parentGroup = plugin.getDataManager().getGroup(parentName);
                if (parentGroup == null) {
                    sendMessage(sender, "&cParent group '" + parentName + "' not found.");
                    return;
                }
                // The resolved group's own name is stored and checked rather than the typed text.
                // So "parent add DEFAULT" stores the group's spelling, and repeating it with other
                // casing hits the already-inherits message.
                if (!group.parents.contains(parentGroup.getName())) {
                    group.parents.add(parentGroup.getName());
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().reloadOnlinePlayers();
                    sendMessage(sender, "&aGroup &b" + group.getName() + " &anow inherits from &f" + parentGroup.getName());
                } else {
                    sendMessage(sender, "&cGroup &b" + group.getName() + " &aalready inherits from &f" + parentGroup.getName());
                }
                return;
            } else if (action.equals("remove")) {
                // Removal passes the typed name as given. Whether it matches depends on the
                // spelling stored in the parent list, which add takes from the group's name.
                if (group.parents.remove(parentName)) {
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().reloadOnlinePlayers();
                    sendMessage(sender, "&aRemoved parent &f" + parentName + " &afrom group &b" + group.getName());
                } else {
                    sendMessage(sender, "&cGroup &b" + group.getName() + " &adoes not inherit from &f" + parentName);
                }
                return;
            }
        }

        if (args.length >= 5 && args[2].equalsIgnoreCase("meta")) {
            String action = args[3].toLowerCase();
            // The value is every argument from index 4 onward, joined by joinArgs, so a prefix may
            // contain spaces. For example, the arguments "&c[Admin] and Staff" become &c[Admin]
            // Staff.
            String value = joinArgs(args, 4);

            if (action.equals("setprefix")) {
                group.prefix = value;
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().reloadOnlinePlayers();
                sendMessage(sender, "&aSet prefix for group &b" + group.getName() + " &ato: &f\"" + value + "&f\"");
                return;
            } else if (action.equals("setsuffix")) {
                group.suffix = value;
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().reloadOnlinePlayers();
                sendMessage(sender, "&aSet suffix for group &b" + group.getName() + " &ato: &f\"" + value + "&f\"");
                return;
            } else if (action.equals("setweight")) {
                try {
                    // The weight is parsed from the joined value. "10" works, but the two
                    // arguments "10 5" join to "10 5", which fails parsing and produces the error
                    // message.
                    int weight = Integer.parseInt(value);
                    group.weight = weight;
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().reloadOnlinePlayers();
                    sendMessage(sender, "&aSet weight for group &b" + group.getName() + " &ato: &e" + weight);
                    return;
                } catch (NumberFormatException e) {
                    sendMessage(sender, "&cWeight must be a valid integer.");
                    return;
                }
            }
        }

        sendMessage(sender, "&cInvalid group command arguments.");
    }

    /**
     * The target is resolved by name and may be offline. A profile not already held by the data
     * manager is loaded for this command. It is unloaded again before returning when the player is
     * offline, so the command leaves no extra profile loaded. Online targets get refreshPlayer
     * instead.
     */
    private void handleUserCommand(CommandSender sender, String[] args) {
        // Needs the player name plus an action. Each action branch below then checks its own
        // argument count.
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /verge user <player> <info|permission|parent|setprimary|meta>");
            return;
        }

        String playerName = args[1];
        // The target is looked up by the typed name, and from then on the profile is addressed by
        // the returned UUID.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(playerName);
        UUID uuid = targetPlayer.getUniqueId();

        ChatProfile user = plugin.getDataManager().getUser(uuid);
        // Records whether the profile was held before this command. Each exit path uses this flag
        // to decide whether to unload it.
        boolean alreadyLoaded = user != null;
        if (!alreadyLoaded) {
            user = plugin.getDataManager().loadUser(uuid, playerName);
        }

        String sub = args[2].toLowerCase();
        if (sub.equals("info")) {
            sendMessage(sender, "&7--- &bUser Info: &f" + user.name + " &7---");
            sender.sendMessage(ColorFormatter.translate("&8- &eUUID: &f" + user.uniqueId));
            sender.sendMessage(ColorFormatter.translate("&8- &ePrimary Group: &b" + user.primaryGroup));
            sender.sendMessage(ColorFormatter.translate("&8- &eParent Groups: &f" + user.parents));
            sender.sendMessage(ColorFormatter.translate("&8- &eDirect Prefix: &f\"" + user.prefix + "&f\""));
            sender.sendMessage(ColorFormatter.translate("&8- &eDirect Suffix: &f\"" + user.suffix + "&f\""));
            sender.sendMessage(ColorFormatter.translate("&8- &eDirect Permissions:"));
            user.permissions.forEach((perm, val) -> {
                sender.sendMessage(ColorFormatter.translate("  &8\u2022 &f" + perm + "&7: " + (val ? "&a" : "&c") + val));
            });

            // Info changes nothing, so there is no refresh. The profile is only unloaded when this
            // command loaded it for an offline player.
            if (!targetPlayer.isOnline() && !alreadyLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Like the group form, this needs at least five arguments and the value defaults to true.
        // An unknown action is reported inside the branch, so the cleanup step below still runs.
        if (args.length >= 5 && sub.equals("permission")) {
            String action = args[3].toLowerCase();
            String permission = args[4];
            if (action.equals("set")) {
                boolean value = true;
                if (args.length >= 6) {
                    value = Boolean.parseBoolean(args[5]);
                }
                user.setPermission(permission, value);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct permission &e" + permission + " &ato &b" + value + " &afor user &f" + user.name);
            } else if (action.equals("unset")) {
                // Unset removes the node from the profile's map directly; saveUser then persists
                // the smaller map.
                user.permissions.remove(permission);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aUnset direct permission &e" + permission + " &afor user &f" + user.name);
            } else {
                sendMessage(sender, "&cInvalid permission action. Use 'set' or 'unset'.");
            }

            // An online target is refreshed so that the edit takes effect now. An offline target
            // whose profile was loaded only for this command is unloaded after the save. Every
            // editing branch below ends the same way.
            if (targetPlayer.isOnline()) {
                plugin.getPermissionManager().refreshPlayer(uuid);
            } else if (!alreadyLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        if (args.length == 5 && sub.equals("parent")) {
            String action = args[3].toLowerCase();
            String parentName = args[4];

            if (action.equals("add")) {
                Group g = plugin.getDataManager().getGroup(parentName);
                if (g == null) {
                    sendMessage(sender, "&cGroup '" + parentName + "' not found.");
                } else if (!user.parents.contains(g.getName())) {
                    // The group's own name is stored, as in the group parent branch, so the
                    // duplicate check compares that spelling.
                    user.parents.add(g.getName());
                    plugin.getDataManager().saveUser(user);
                    sendMessage(sender, "&aAdded group &b" + g.getName() + " &ato parent list of user &f" + user.name);
                } else {
                    sendMessage(sender, "&cUser &f" + user.name + " &aalready inherits from group &b" + g.getName());
                }
            } else if (action.equals("remove")) {
                if (user.parents.remove(parentName)) {
                    plugin.getDataManager().saveUser(user);
                    sendMessage(sender, "&aRemoved group &b" + parentName + " &afrom parent list of user &f" + user.name);
                } else {
                    sendMessage(sender, "&cUser &f" + user.name + " &adoes not inherit from group &b" + parentName);
                }
            } else {
                sendMessage(sender, "&cInvalid parent action. Use 'add' or 'remove'.");
            }

            if (targetPlayer.isOnline()) {
                plugin.getPermissionManager().refreshPlayer(uuid);
            } else if (!alreadyLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Needs exactly four arguments. An unknown group is reported, but the refresh and unload
        // step still runs.
        if (args.length == 4 && sub.equals("setprimary")) {
            String groupName = args[3];
            Group g = plugin.getDataManager().getGroup(groupName);
            if (g == null) {
                sendMessage(sender, "&cGroup '" + groupName + "' not found.");
            } else {
                // The primary group is stored with the resolved group's spelling, not the typed
                // name.
                user.primaryGroup = g.getName();
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet primary group of user &f" + user.name + " &ato &b" + g.getName());
            }

            if (targetPlayer.isOnline()) {
                plugin.getPermissionManager().refreshPlayer(uuid);
            } else if (!alreadyLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        if (args.length >= 5 && sub.equals("meta")) {
            String action = args[3].toLowerCase();
            String value = joinArgs(args, 4);

            if (action.equals("setprefix")) {
                user.prefix = value;
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct prefix for user &f" + user.name + " &ato: &f\"" + value + "&f\"");
            } else if (action.equals("setsuffix")) {
                user.suffix = value;
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct suffix for user &f" + user.name + " &ato: &f\"" + value + "&f\"");
            } else {
                sendMessage(sender, "&cInvalid meta action. Use 'setprefix' or 'setsuffix'.");
            }

            if (targetPlayer.isOnline()) {
                plugin.getPermissionManager().refreshPlayer(uuid);
            } else if (!alreadyLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Reached when no branch matched. The profile is released under the same rule as in the
        // branches before the error is shown.
        if (!targetPlayer.isOnline() && !alreadyLoaded) {
            plugin.getDataManager().unloadUser(uuid);
        }
        sendMessage(sender, "&cInvalid user command arguments.");
    }

    /**
     * Joins the arguments from offset onward with single spaces, trims the result and strips one
     * surrounding pair of matching quotes. For example, 'Hello and World' become Hello World, and
     * a lone "" becomes an empty string, which clears a prefix. An offset at or past the end
     * yields an empty string.
     */
    private String joinArgs(String[] args, int offset) {
        StringBuilder sb = new StringBuilder();
        // The trailing space left by the last append is removed by the trim that follows.
        for (int i = offset; i < args.length; i++) {
            sb.append(args[i]).append(" ");
        }
        String res = sb.toString().trim();
        // Remove quotes if present
        if (res.length() >= 2) {
            // The length guard above keeps a single quote character from being stripped, because
            // such a string both starts and ends with that quote. A mixed pair such as "x' is left
            // unchanged.
            if ((res.startsWith("\"") && res.endsWith("\"")) || (res.startsWith("'") && res.endsWith("'"))) {
                res = res.substring(1, res.length() - 1);
            }
        }
        return res;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ColorFormatter.translate("&8&m----------------------------------------"));
        sender.sendMessage(ColorFormatter.translate("&b&lVerge Permissions &7- Help Menu"));
        sender.sendMessage(ColorFormatter.translate("&f/verge reload &7- Reload config & groups"));
        sender.sendMessage(ColorFormatter.translate("&f/verge editor &7- Open Web Editor (Live Updates)"));
        sender.sendMessage(ColorFormatter.translate("&f/verge applyeditor <key> &7- Apply changes manually"));
        sender.sendMessage(ColorFormatter.translate("&f/verge tutorial &7- Interactive permission tutorial"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group list &7- List all groups"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> create &7- Create group"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> delete &7- Delete group"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> info &7- Show group info"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> permission set <perm> [val] &7- Set permission"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> permission unset <perm> &7- Unset permission"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> parent add|remove <parent> &7- Manage parents"));
        sender.sendMessage(ColorFormatter.translate("&f/verge group <group> meta setprefix|setsuffix|setweight <val> &7- Manage meta"));
        sender.sendMessage(ColorFormatter.translate("&f/verge user <user> info &7- Show player info"));
        sender.sendMessage(ColorFormatter.translate("&f/verge user <user> permission set|unset <perm> [val] &7- Manage user permission"));
        sender.sendMessage(ColorFormatter.translate("&f/verge user <user> parent add|remove <group> &7- Manage user groups"));
        sender.sendMessage(ColorFormatter.translate("&f/verge user <user> setprimary <group> &7- Set primary group"));
        sender.sendMessage(ColorFormatter.translate("&f/verge user <user> meta setprefix|setsuffix <val> &7- Manage user meta"));
        sender.sendMessage(ColorFormatter.translate("&8&m----------------------------------------"));
    }

    /**
     * Bukkit passes the argument being typed as the last element, possibly empty, and each level
     * filters its options by that token. Senders without verge.admin get no suggestions at any
     * level.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("verge.admin")) {
            return Collections.emptyList();
        }

        // For example, "/verge g" arrives as ["g"] and yields ["group"].
        if (args.length == 1) {
            return filter(Arrays.asList("reload", "group", "user", "editor", "applyeditor", "tutorial"), args[0]);
        }

        if (args[0].equalsIgnoreCase("group")) {
            if (args.length == 2) {
                List<String> list = new ArrayList<>();
                list.add("list");
                for (Group g : plugin.getDataManager().getGroups()) {
                    list.add(g.getName());
                }
                return filter(list, args[1]);
            }
            // After the list keyword there is nothing more to complete, so that case is excluded
            // at each deeper level.
            if (args.length == 3 && !args[1].equalsIgnoreCase("list")) {
                return filter(Arrays.asList("create", "delete", "info", "permission", "parent", "meta"), args[2]);
            }
            if (args.length == 4 && !args[1].equalsIgnoreCase("list")) {
                String sub = args[2].toLowerCase();
                if (sub.equals("permission")) {
                    return filter(Arrays.asList("set", "unset"), args[3]);
                } else if (sub.equals("parent")) {
                    return filter(Arrays.asList("add", "remove"), args[3]);
                } else if (sub.equals("meta")) {
                    return filter(Arrays.asList("setprefix", "setsuffix", "setweight"), args[3]);
                }
            }
            if (args.length == 5 && !args[1].equalsIgnoreCase("list")) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("parent") && (action.equals("add") || action.equals("remove"))) {
                    List<String> parents = new ArrayList<>();
                    for (Group g : plugin.getDataManager().getGroups()) {
                        // The group being edited is left out of its own parent suggestions,
                        // matching the self-inheritance refusal in handleGroupCommand.
                        if (!g.getName().equalsIgnoreCase(args[1])) {
                            parents.add(g.getName());
                        }
                    }
                    return filter(parents, args[4]);
                } else if (sub.equals("permission") && action.equals("set")) {
                    // Only these two nodes are suggested; the command itself accepts any node
                    // text.
                    return filter(Arrays.asList("verge.admin", "verge.use"), args[4]);
                }
            }
            if (args.length == 6 && !args[1].equalsIgnoreCase("list")) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("true", "false"), args[5]);
                }
            }
        }

        if (args[0].equalsIgnoreCase("user")) {
            if (args.length == 2) {
                // Only online player names are suggested, although handleUserCommand also resolves
                // offline names.
                return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[1]);
            }
            if (args.length == 3) {
                return filter(Arrays.asList("info", "permission", "parent", "setprimary", "meta"), args[2]);
            }
            if (args.length == 4) {
                String sub = args[2].toLowerCase();
                if (sub.equals("permission")) {
                    return filter(Arrays.asList("set", "unset"), args[3]);
                } else if (sub.equals("parent")) {
                    return filter(Arrays.asList("add", "remove"), args[3]);
                } else if (sub.equals("setprimary")) {
                    return filter(plugin.getDataManager().getGroups().stream().map(Group::getName).collect(Collectors.toList()), args[3]);
                } else if (sub.equals("meta")) {
                    return filter(Arrays.asList("setprefix", "setsuffix"), args[3]);
                }
            }
            if (args.length == 5) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("parent") && (action.equals("add") || action.equals("remove"))) {
                    return filter(plugin.getDataManager().getGroups().stream().map(Group::getName).collect(Collectors.toList()), args[4]);
                } else if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("verge.admin", "verge.use"), args[4]);
                }
            }
            if (args.length == 6) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("true", "false"), args[5]);
                }
            }
        }

        if (args[0].equalsIgnoreCase("tutorial")) {
            if (args.length == 2) {
                return filter(Arrays.asList("start", "next", "step", "end"), args[1]);
            }
            if (args.length == 3 && args[1].equalsIgnoreCase("step")) {
                // Suggests step numbers 0 to 9. The command parses any integer the player types.
                return filter(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), args[2]);
            }
        }

        // An empty list means no suggestions, unlike null, which Bukkit answers with player names.
        return Collections.emptyList();
    }

    private List<String> filter(List<String> options, String token) {
        // Matching is a case-insensitive prefix test that keeps the options' original case and
        // order; an empty token matches everything. For example, [setprefix, setsuffix, setweight]
        // with token "SETS" gives [setsuffix].
        String lower = token.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase().startsWith(lower)) {
                result.add(o);
            }
        }
        return result;
    }

    public void cleanupPollTasks() {
        // Exceptions from cancel are swallowed so that one failing task does not stop the rest
        // from being cancelled.
        for (BukkitTask task : activePollTasks.values()) {
            try {
                task.cancel();
            } catch (Exception ignored) {}
        }
        activePollTasks.clear();
        // Each stored session is queued for deletion on the service. The maps are cleared
        // afterwards, so a later editor command starts with no leftover keys.
        for (String key : activeSessionKeys.values()) {
            deleteSessionAsync(key);
        }
        activeSessionKeys.clear();
    }

    // --- WEB EDITOR METHODS ---

    private static final String EDITOR_URL = "https://editor.example";

    /**
     * The editor service's address: config.yml's editor-url, read at each use, else EDITOR_URL.
     */
    private String editorUrl() {
        // The default applies when editor-url is absent from config.yml.
        return plugin.getConfig().getString("editor-url", EDITOR_URL);
    }

    private void handleEditorCommand(CommandSender sender, String[] args) {
        // Only players can open the editor, because the session and its poll task are keyed by the
        // player's UUID and the link is sent to that player.
        if (!(sender instanceof Player)) {
            sendMessage(sender, "&cThis command can only be executed by players.");
            return;
        }
        Player player = (Player) sender;
        sendMessage(player, "&aGenerating editor link... Please wait.");

        // The HTTP work runs on an async scheduler thread, so the main thread does not wait on
        // requests with five-second timeouts.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The snapshot of groups and loaded users is built on this async thread, just
                // before the upload.
                String sessionData = serializeSessionData();
                String responseJson = makePostRequest(editorUrl() + "/api/save", sessionData);
                // The service must answer with a JSON object that holds a string "key". A missing
                // key, a non-2xx status or a network error all end in the catch below.
                JsonObject response = new JsonParser().parse(responseJson).getAsJsonObject();
                String sessionKey = response.get("key").getAsString();

                // The link uses the same base address as the save call, with the session key
                // passed as the id parameter.
                String editorLink = editorUrl() + "/?id=" + sessionKey;

                sendMessage(player, "&aWeb Editor successfully generated!");
                sendMessage(player, "&eClick this link to edit permissions: &b" + editorLink);

                // Start polling for live changes
                startPollingTask(player, sessionKey);

            } catch (Exception e) {
                // The full stack trace goes to the server log; the player sees only the exception
                // message.
                plugin.getLogger().log(Level.SEVERE, "Failed to generate editor session", e);
                sendMessage(player, "&cFailed to generate editor session: " + e.getMessage());
            }
        });
    }

    /**
     * This is called from async threads. Being synchronized, the swap of the old task and key for
     * new ones runs one call at a time on this instance.
     */
    private synchronized void startPollingTask(Player player, String sessionKey) {
        final UUID uuid = player.getUniqueId();
        
        // Cancel existing
        BukkitTask existing = activePollTasks.remove(uuid);
        // The player's previous poll task, if any, is stopped so that only one timer polls for the
        // player.
        if (existing != null) {
            try { existing.cancel(); } catch (Exception ignored) {}
        }

        // Delete the previous session of this player, if any
        String oldKey = activeSessionKeys.put(uuid, sessionKey);
        // put returns the key it replaced. Deleting that key on the service drops the session the
        // player no longer polls.
        if (oldKey != null) {
            deleteSessionAsync(oldKey);
        }

        BukkitTask task = new BukkitRunnable() {
            // Each task keeps its own version counter, starting at 1, so a new session always
            // starts polling from version 1.
            private int currentVersion = 1;

            @Override
            public void run() {
                Player p = Bukkit.getPlayer(uuid);
                // When the player has gone offline, the task removes its own map entries, deletes
                // the session on the service and cancels itself.
                if (p == null || !p.isOnline()) {
                    activePollTasks.remove(uuid);
                    String key = activeSessionKeys.remove(uuid);
                    if (key != null) {
                        deleteSessionAsync(key);
                    }
                    this.cancel();
                    return;
                }

                try {
                    // Each poll sends the last version seen. The service answers with "changed"
                    // and, when that is true, with "version" and the full state in "data".
                    String pollUrl = editorUrl() + "/api/poll/" + sessionKey + "?version=" + currentVersion;
                    String responseJson = makeGetRequest(pollUrl);
                    if (responseJson == null) return;

                    JsonObject response = new JsonParser().parse(responseJson).getAsJsonObject();
                    // The new version is recorded before the apply is scheduled, so the same
                    // change is not fetched again even if applying it fails. For example, a task
                    // at version 1 that receives changed with version 2 asks for ?version=2 on its
                    // next run.
                    if (response.has("changed") && response.get("changed").getAsBoolean()) {
                        // Update current version
                        currentVersion = response.get("version").getAsInt();
                        JsonObject state = response.get("data").getAsJsonObject();

                        // Sync apply
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // The apply runs on the main thread because it edits the data manager
                            // and reloads players. The player is checked again because they may
                            // have left between the poll and this tick.
                            Player onlinePlayer = Bukkit.getPlayer(uuid);
                            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                try {
                                    applyJsonChanges(state);
                                    sendMessage(onlinePlayer, "&aWeb Editor changes applied live!");
                                } catch (Exception e) {
                                    sendMessage(onlinePlayer, "&cFailed to apply live changes: " + e.getMessage());
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                    // Ignore polling errors quietly
                }
            }
        }.runTaskTimerAsynchronously(plugin, 30L, 30L);

        // The task is stored only after it has been scheduled. It first runs 30 ticks after
        // scheduling and then every 30 ticks, which is 1.5 seconds at 20 ticks per second, and any
        // polling error is skipped until the next run.
        activePollTasks.put(uuid, task);
    }

    /**
     * The console can use this command as well as players. It fetches a session's whole state by
     * key, applies it once without polling, and leaves the per-player maps untouched.
     */
    private void handleApplyEditorCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /verge applyeditor <key>");
            return;
        }
        String sessionKey = args[1];
        sendMessage(sender, "&aFetching changes from editor for key &e" + sessionKey + "&a...");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The load response is itself the state object, in the same shape that
                // serializeSessionData produces.
                String responseJson = makeGetRequest(editorUrl() + "/api/load/" + sessionKey);
                JsonObject state = new JsonParser().parse(responseJson).getAsJsonObject();

                // The state is applied on the main thread. The session is deleted only after
                // applyJsonChanges returns without an exception.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        applyJsonChanges(state);
                        sendMessage(sender, "&aWeb Editor changes successfully applied!");
                        // Delete session from server
                        deleteSessionAsync(sessionKey);
                    } catch (Exception e) {
                        sendMessage(sender, "&cFailed to apply changes: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                // A fetch error, a non-2xx status or a body that is not a JSON object is reported
                // from the async thread.
                sendMessage(sender, "&cFailed to fetch editor data: " + e.getMessage());
            }
        });
    }

    /**
     * With no argument, the command resumes an active tutorial at its stored step or starts a new
     * one. "stop" is accepted as an alias of "end".
     */
    private void handleTutorialCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sendMessage(sender, "&cOnly players can use the tutorial.");
            return;
        }
        Player player = (Player) sender;
        Tutorial tutorial = plugin.getTutorialManager();
        if (args.length < 2) {
            // Resume or start
            if (tutorial.isActive(player)) {
                // Show current step again
                tutorial.showStep(player, tutorial.getStep(player));
            } else {
                tutorial.start(player);
            }
            return;
        }
        String action = args[1].toLowerCase();
        switch (action) {
            case "start":
                tutorial.start(player);
                break;
            case "next":
                tutorial.advance(player);
                break;
            case "end":
            case "stop":
                tutorial.end(player);
                break;
            case "step":
                if (args.length >= 3) {
                    try {
                        int s = Integer.parseInt(args[2]);
                        // The chosen step is written into the tutorial's progress map before it is
                        // shown, so a later "next" continues from that step.
                        tutorial.progress.put(player.getUniqueId(), s);
                        tutorial.showStep(player, s);
                    } catch (NumberFormatException e) {
                        sendMessage(player, "&cInvalid step number.");
                    }
                } else {
                    sendMessage(player, "&cUsage: /verge tutorial [start|next|step <n>|end]");
                }
                break;
            default:
                sendMessage(player, "&cUsage: /verge tutorial [start|next|step <n>|end]");
                break;
        }
    }

    /**
     * Deletion is fire-and-forget: a POST with an empty JSON object is scheduled on an async
     * thread, and any failure is ignored.
     */
    void deleteSessionAsync(String key) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                makePostRequest(editorUrl() + "/api/delete/" + key, "{}");
            } catch (Exception ignored) {}
        });
    }

    /**
     * Builds {"groups": {lowercase name: {name, weight, prefix, suffix, parents, permissions}},
     * "users": {uuid: {name, primary-group, prefix, suffix, parents, permissions}}}. Users come
     * from dm.users, so the editor only sees profiles that are currently loaded.
     */
    private String serializeSessionData() {
        JsonObject root = new JsonObject();

        // Groups
        JsonObject groupsObj = new JsonObject();
        for (Group group : plugin.getDataManager().getGroups()) {
            JsonObject gObj = new JsonObject();
            gObj.addProperty("name", group.getName());
            gObj.addProperty("weight", group.getWeight());
            gObj.addProperty("prefix", group.prefix);
            gObj.addProperty("suffix", group.suffix);

            JsonArray parentsArr = new JsonArray();
            for (String p : group.parents) {
                parentsArr.add(new JsonPrimitive(p));
            }
            gObj.add("parents", parentsArr);

            JsonObject permObj = new JsonObject();
            group.permissions.forEach(permObj::addProperty);
            gObj.add("permissions", permObj);

            // Groups are keyed by their lower-cased name; applyJsonChanges lower-cases incoming
            // keys the same way when it looks groups up.
            groupsObj.add(group.getName().toLowerCase(), gObj);
        }
        root.add("groups", groupsObj);

        // Users
        JsonObject usersObj = new JsonObject();
        DataManager dm = plugin.getDataManager();

        for (ChatProfile user : dm.users.values()) {
            JsonObject uObj = new JsonObject();
            uObj.addProperty("name", user.name);
            uObj.addProperty("primary-group", user.primaryGroup);
            uObj.addProperty("prefix", user.prefix);
            uObj.addProperty("suffix", user.suffix);

            JsonArray parentsArr = new JsonArray();
            for (String c : user.parents) {
                parentsArr.add(new JsonPrimitive(c));
            }
            uObj.add("parents", parentsArr);

            JsonObject permObj = new JsonObject();
            user.permissions.forEach(permObj::addProperty);
            uObj.add("permissions", permObj);

            // Users are keyed by UUID string, which applyJsonChanges parses back with
            // UUID.fromString.
            usersObj.add(user.uniqueId.toString(), uObj);
        }
        root.add("users", usersObj);

        return root.toString();
    }

    /**
     * Treats the payload as a full replacement. Every listed group or user has its fields
     * overwritten, and fields missing from the payload are reset to defaults rather than kept.
     * Groups that are not listed are deleted, except the default group, while users that are not
     * listed are left alone. A malformed value throws out to the caller, which reports the
     * message; entries processed before it keep their new values. Both callers run this on the
     * main thread.
     */
    void applyJsonChanges(JsonObject state) {
        // Parse groups
        if (state.has("groups")) {
            JsonObject groupsObj = state.getAsJsonObject("groups");
            Set<String> incomingGroups = new HashSet<>();

            for (Map.Entry<String, JsonElement> entry : groupsObj.entrySet()) {
                // The key is lower-cased for both the lookup and the incoming set, so the same
                // group under different key casing is not deleted below.
                String groupName = entry.getKey().toLowerCase();
                incomingGroups.add(groupName);
                JsonObject gObj = entry.getValue().getAsJsonObject();

                Group group = plugin.getDataManager().getGroup(groupName);
                if (group == null) {
                    // A group is only created when the lookup fails, and it takes its name from
                    // the "name" field, not from the key.
                    group = plugin.getDataManager().getOrCreateGroup(gObj.get("name").getAsString());
                }

                // Missing fields reset to weight 0 and an empty prefix and suffix.
                group.weight = gObj.has("weight") ? gObj.get("weight").getAsInt() : 0;
                group.prefix = gObj.has("prefix") ? gObj.get("prefix").getAsString() : "";
                group.suffix = gObj.has("suffix") ? gObj.get("suffix").getAsString() : "";

                ArrayList<String> parents = new ArrayList<>();
                if (gObj.has("parents")) {
                    JsonArray pArr = gObj.getAsJsonArray("parents");
                    for (JsonElement el : pArr) {
                        parents.add(el.getAsString());
                    }
                }
                // The parent list and permission map are replaced with fresh collections, so
                // entries absent from the payload disappear.
                group.parents = parents;

                HashMap<String, Boolean> perms = new HashMap<>();
                if (gObj.has("permissions")) {
                    JsonObject pObj = gObj.getAsJsonObject("permissions");
                    for (Map.Entry<String, JsonElement> pe : pObj.entrySet()) {
                        perms.put(pe.getKey(), pe.getValue().getAsBoolean());
                    }
                }
                group.permissions = perms;
            }

            // Delete groups not present in incoming, except the default group
            List<Group> currentGroups = new ArrayList<>(plugin.getDataManager().getGroups());
            // The loop runs over a copy of the groups, so deleting from the data manager does not
            // change the collection being iterated. For example, with default, admin and mod
            // stored and a payload listing default and admin, only mod is deleted.
            for (Group group : currentGroups) {
                String key = group.getName().toLowerCase();
                // The protected default group is read from config's default-group, falling back to
                // "default", and compared ignoring case.
                if (!incomingGroups.contains(key) && !key.equalsIgnoreCase(plugin.getConfig().getString("default-group", "default"))) {
                    plugin.getDataManager().deleteGroup(group.getName());
                }
            }
            // Groups are saved once, after every update and deletion.
            plugin.getDataManager().saveGroups();
        }

        // Parse users
        if (state.has("users")) {
            JsonObject usersObj = state.getAsJsonObject("users");
            for (Map.Entry<String, JsonElement> entry : usersObj.entrySet()) {
                // A key that is not a valid UUID throws IllegalArgumentException and stops the
                // remaining users from being applied.
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject uObj = entry.getValue().getAsJsonObject();

                ChatProfile user = plugin.getDataManager().getUser(uuid);
                boolean alreadyLoaded = user != null;
                if (!alreadyLoaded) {
                    // A profile that is not loaded is loaded with the payload's name, or "User"
                    // when no name is given.
                    user = plugin.getDataManager().loadUser(uuid, uObj.has("name") ? uObj.get("name").getAsString() : "User");
                }

                try {
                    // A missing primary-group becomes the literal "default", not config's
                    // default-group.
                    user.primaryGroup = uObj.has("primary-group") ? uObj.get("primary-group").getAsString() : "default";
                    user.prefix = uObj.has("prefix") ? uObj.get("prefix").getAsString() : "";
                    user.suffix = uObj.has("suffix") ? uObj.get("suffix").getAsString() : "";

                    ArrayList<String> parents = new ArrayList<>();
                    if (uObj.has("parents")) {
                        JsonArray pArr = uObj.getAsJsonArray("parents");
                        for (JsonElement el : pArr) {
                            parents.add(el.getAsString());
                        }
                    }
                    user.parents = parents;

                    HashMap<String, Boolean> perms = new HashMap<>();
                    if (uObj.has("permissions")) {
                        JsonObject pObj = uObj.getAsJsonObject("permissions");
                        for (Map.Entry<String, JsonElement> pe : pObj.entrySet()) {
                            perms.put(pe.getKey(), pe.getValue().getAsBoolean());
                        }
                    }
                    user.permissions = perms;

                    // Each user is saved as soon as their fields are set.
                    plugin.getDataManager().saveUser(user);

                    // Profiles that were already loaded stay loaded and get refreshed. Profiles
                    // loaded just for this apply are saved and then unloaded, also when a value
                    // fails to apply.
                    if (alreadyLoaded) {
                        // Only profiles that were already loaded are refreshed; the rest are
                        // released in finally.
                        plugin.getPermissionManager().refreshPlayer(uuid);
                    }
                } finally {
                    // Running in finally, this unload also happens when a value above throws, so a
                    // failed entry leaves no extra profile loaded.
                    if (!alreadyLoaded) {
                        plugin.getDataManager().unloadUser(uuid);
                    }
                }
            }
        }

        // All online players are reloaded once at the end, after both groups and users have been
        // written.
        plugin.getPermissionManager().reloadOnlinePlayers();
    }

    // --- HTTP HELPERS ---

    private String makePostRequest(String urlString, String payload) throws IOException {
        // Sends the payload as UTF-8 JSON with 5000 ms connect and read timeouts. Connection and
        // I/O failures surface as the declared IOException.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        // Writing the body and closing the stream come before getResponseCode, which waits for the
        // server's reply.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = payload.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each response line is trimmed and appended with no separator, so the result
                    // is the body on one line.
                    response.append(line.trim());
                }
                return response.toString();
            }
        } else {
            // Any status outside 200 to 299 closes the connection and throws a RuntimeException
            // that carries the code.
            conn.disconnect();
            throw new RuntimeException("HTTP error code: " + code);
        }
    }

    /**
     * Works like makePostRequest with no request body. It declares no checked exception, so a
     * Runnable lambda can call it; an IOException is still thrown unchanged, and callers catch it
     * as Exception.
     */
    String makeGetRequest(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line.trim());
                    }
                    return response.toString();
                }
            } else {
                conn.disconnect();
                throw new RuntimeException("HTTP error code: " + code);
            }
        } catch (IOException e) {
            // sneakyThrow never returns. Writing "throw" in front of it satisfies Java's flow
            // rules, so this path needs no return value.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException. The cast is unchecked and erased, so
        // the original exception object is thrown as-is, and no checked exception has to be
        // declared.
        throw (T) thrown;
    }
}

/*
 * Resolves the chat prefix, suffix, primary group and group list for online and offline players
 * from stored profiles and group definitions. Each public method has two overloads. The Player one
 * reads the profile with getUser. The OfflinePlayer one passes online players to the Player
 * overload and otherwise uses findUser with the UUID and name. Prefix and suffix share one rule:
 * the profile's own non-blank value wins, then the non-blank value of its highest-weight group.
 * That result is run through ColorFormatter. A null player or a missing plugin instance yields an
 * empty string or list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.evteno.verge.Verge;

/**
 * Resolves a player's display prefix, suffix, primary group and group list.
 * Prefix and suffix come from the player first, then from the highest-weight
 * group that has one.
 */
public final class PlayerDisplay {

    // --- Prefix ---

    public static String getPrefix(Player player) {
        if (player == null)
            return "";
        Verge plugin = Verge.getInstance();
        // With no plugin instance there is no data to read, so an empty prefix is returned.
        if (plugin == null)
            return "";

        ChatProfile cp = plugin.getDataManager().getUser(player.getUniqueId());
        // An online player with no loaded profile gets an empty prefix. Unlike the offline path,
        // the default group is not consulted.
        if (cp == null)
            return "";

        return resolvePrefix(plugin, cp);
    }

    /**
     * Resolve prefix for any player (online or offline).
     */
    public static String getPrefix(OfflinePlayer player) {
        if (player == null)
            return "";
        // Online players take the Player path, so their loaded profile is used and the
        // default-group fallback below never applies to them.
        if (player.isOnline())
            return getPrefix(player.getPlayer());

        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return "";

        // Offline players are looked up by UUID and name without being loaded. With no stored
        // profile, the configured "default-group" (or "default" if unset) supplies the prefix,
        // used as is without the blank check.
        ChatProfile cp = plugin.getDataManager().findUser(player.getUniqueId(), player.getName());
        if (cp == null) {
            String defaultGroup = plugin.getConfig().getString("default-group", "default");
            Group g = plugin.getDataManager().getGroup(defaultGroup);
            return (g != null) ? ColorFormatter.translate(g.prefix) : "";
        }

        return resolvePrefix(plugin, cp);
    }

    private static String resolvePrefix(Verge plugin, ChatProfile cp) {
        // A prefix made only of whitespace counts as unset, so the group prefixes decide instead.
        if (cp.prefix != null && !cp.prefix.trim().isEmpty()) {
            return ColorFormatter.translate(cp.prefix);
        }

        List<Group> groups = new ArrayList<>();
        // Names with no matching group definition are skipped, so a stale group name on the
        // profile has no effect.
        for (String groupName : cp.orderedGroups()) {
            Group g = plugin.getDataManager().getGroup(groupName);
            if (g != null) {
                groups.add(g);
            }
        }
        // Highest weight first. List.sort is stable, so groups of equal weight keep the order
        // orderedGroups gave them.
        groups.sort((g1, g2) -> Integer.compare(g2.getWeight(), g1.getWeight()));

        // Example: the profile prefix is blank, group "member" has weight 10 and "&7[M]", and
        // group "staff" has weight 50 and "". They sort as staff, member. Staff's blank prefix is
        // skipped, so "&7[M]" is translated and returned.
        for (Group g : groups) {
            if (g.prefix != null && !g.prefix.trim().isEmpty()) {
                return ColorFormatter.translate(g.prefix);
            }
        }
        // Empty when neither the profile nor any resolvable group has a non-blank prefix.
        return "";
    }

    // --- Suffix ---

    public static String getSuffix(Player player) {
        if (player == null)
            return "";
        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return "";

        ChatProfile cp = plugin.getDataManager().getUser(player.getUniqueId());
        if (cp == null)
            return "";

        return resolveSuffix(plugin, cp);
    }

    /**
     * Resolve suffix for any player (online or offline).
     */
    public static String getSuffix(OfflinePlayer player) {
        if (player == null)
            return "";
        if (player.isOnline())
            return getSuffix(player.getPlayer());

        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return "";

        ChatProfile cp = plugin.getDataManager().findUser(player.getUniqueId(), player.getName());
        if (cp == null) {
            String defaultGroup = plugin.getConfig().getString("default-group", "default");
            Group g = plugin.getDataManager().getGroup(defaultGroup);
            return (g != null) ? ColorFormatter.translate(g.suffix) : "";
        }

        return resolveSuffix(plugin, cp);
    }

    /**
     * Mirrors resolvePrefix. A non-blank profile suffix wins, then the highest-weight group with a
     * non-blank suffix, otherwise an empty string.
     */
    private static String resolveSuffix(Verge plugin, ChatProfile cp) {
        if (cp.suffix != null && !cp.suffix.trim().isEmpty()) {
            return ColorFormatter.translate(cp.suffix);
        }

        List<Group> groups = new ArrayList<>();
        for (String groupName : cp.orderedGroups()) {
            Group g = plugin.getDataManager().getGroup(groupName);
            if (g != null) {
                groups.add(g);
            }
        }
        // Sorts by descending weight and keeps ties in their original order, as in resolvePrefix.
        groups.sort((g1, g2) -> Integer.compare(g2.getWeight(), g1.getWeight()));

        for (Group g : groups) {
            if (g.suffix != null && !g.suffix.trim().isEmpty()) {
                return ColorFormatter.translate(g.suffix);
            }
        }
        return "";
    }

    // --- Primary Group ---

    public static String getPrimaryGroup(Player player) {
        if (player == null)
            return "";
        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return "";

        ChatProfile cp = plugin.getDataManager().getUser(player.getUniqueId());
        // Returns the profile's stored primaryGroup as is. Without a profile the online path gives
        // an empty string, not the default group.
        return (cp != null) ? cp.primaryGroup : "";
    }

    /**
     * Resolve primary group for any player (online or offline).
     */
    public static String getPrimaryGroup(OfflinePlayer player) {
        if (player == null)
            return "";
        if (player.isOnline())
            return getPrimaryGroup(player.getPlayer());

        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return "";

        ChatProfile cp = plugin.getDataManager().findUser(player.getUniqueId(), player.getName());
        if (cp != null)
            return cp.primaryGroup;
        // With no stored profile, an offline player reports the configured default group name, or
        // "default" if the key is absent.
        return plugin.getConfig().getString("default-group", "default");
    }

    // --- Groups List ---

    public static List<String> getGroups(Player player) {
        if (player == null)
            return Collections.emptyList();
        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return Collections.emptyList();

        ChatProfile cp = plugin.getDataManager().getUser(player.getUniqueId());
        // The names keep the order orderedGroups gives, which is also the order resolvePrefix and
        // resolveSuffix start from before sorting by weight.
        return (cp != null) ? cp.orderedGroups() : Collections.emptyList();
    }

    /**
     * Resolve group list for any player (online or offline).
     */
    public static List<String> getGroups(OfflinePlayer player) {
        if (player == null)
            return Collections.emptyList();
        if (player.isOnline())
            return getGroups(player.getPlayer());

        Verge plugin = Verge.getInstance();
        if (plugin == null)
            return Collections.emptyList();

        ChatProfile cp = plugin.getDataManager().findUser(player.getUniqueId(), player.getName());
        if (cp != null)
            return cp.orderedGroups();
        // An offline player with no profile is reported as belonging only to the default group, in
        // an immutable single-element list.
        return Collections.singletonList(plugin.getConfig().getString("default-group", "default"));
    }
}

/*
 * Exposes the plugin's group and profile data through Vault's Chat and Permission service
 * interfaces. VaultChat reads player prefixes, suffixes and groups through PlayerDisplay, and
 * group prefixes and suffixes from the DataManager; all its setters do nothing and all its info
 * getters return the caller's default. VaultPermission answers player checks through the
 * PermissionManager and reads and edits group membership in stored profiles via findUser and
 * saveUser. It writes group node edits to groups.yml before reloading online players. Every method
 * in both classes ignores the world argument.
 */
package unnamed;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.evteno.verge.Verge;

/**
 * Holds only the Verge reference; the nested providers take their own and do not reach back
 * through this class.
 */
public final class VaultIntegration
{
    public final Verge verge;

    public VaultIntegration(final Verge verge)
    {
        this.verge = verge;
    }

    /**
     * Read-only chat provider: values come from PlayerDisplay for players and from Group objects
     * for groups.
     */
    public static final class VaultChat extends Chat
    {
        private final Verge verge;

        public VaultChat(final Verge verge, final VaultPermission permission)
        {
            // Vault's Chat base takes the permission provider it is paired with.
            super(permission);
            this.verge = verge;
        }

        /**
         * Vault reports this as the chat provider's name.
         */
        @Override public final String getName()
        {
            return "Verge";
        }

        /**
         * Reports enabled unconditionally, whatever the plugin's state.
         */
        @Override public final boolean isEnabled()
        {
            return true;
        }

        /**
         * A name is resolved with the deprecated Bukkit.getOfflinePlayer(String) so it shares the
         * OfflinePlayer path below.
         */
        @SuppressWarnings("deprecation")
        @Override public final String getPlayerPrefix(final String world, final String player)
        {
            return PlayerDisplay.getPrefix(Bukkit.getOfflinePlayer(player));
        }

        /**
         * Player and OfflinePlayer overloads hand the object straight to PlayerDisplay with no
         * lookup.
         */
        @Override public final String getPlayerPrefix(final Player player)
        {
            return PlayerDisplay.getPrefix(player);
        }

        @Override public final String getPlayerPrefix(final String world, final OfflinePlayer player)
        {
            return PlayerDisplay.getPrefix(player);
        }

        @SuppressWarnings("deprecation")
        @Override public final String getPlayerSuffix(final String world, final String player)
        {
            return PlayerDisplay.getSuffix(Bukkit.getOfflinePlayer(player));
        }

        @Override public final String getPlayerSuffix(final Player player)
        {
            return PlayerDisplay.getSuffix(player);
        }

        @Override public final String getPlayerSuffix(final String world, final OfflinePlayer player)
        {
            return PlayerDisplay.getSuffix(player);
        }

        /**
         * Accepted silently: the prefix is not stored, so a later getPlayerPrefix still returns
         * the PlayerDisplay value.
         */
        @Override public final void setPlayerPrefix(final String world, final String player, final String prefix)
        {
            // Not supported in Verge Chat
        }

        @Override public final void setPlayerPrefix(final String world, final OfflinePlayer player, final String prefix)
        {
            // Not supported in Verge Chat
        }

        @Override public final void setPlayerPrefix(final Player player, final String prefix)
        {
            // Not supported in Verge Chat
        }

        @Override public final void setPlayerSuffix(final String world, final String player, final String suffix)
        {
            // Not supported in Verge Chat
        }

        @Override public final void setPlayerSuffix(final String world, final OfflinePlayer player, final String suffix)
        {
            // Not supported in Verge Chat
        }

        @Override public final void setPlayerSuffix(final Player player, final String suffix)
        {
            // Not supported in Verge Chat
        }

        /**
         * Lookup goes through DataManager.getGroup, so it is case-insensitive: "VIP" and "vip"
         * find the same group. An unknown or null name gives an empty string instead of null.
         */
        @Override public final String getGroupPrefix(final String world, final String group)
        {
            final Group vergeGroup = this.verge.getDataManager().getGroup(group);
            if (vergeGroup == null) return "";
            // The stored prefix, such as "&7[Member] &7", goes through ColorFormatter.translate,
            // so callers get the translated form rather than the raw YAML text.
            return ColorFormatter.translate(vergeGroup.prefix);
        }

        @Override public final String getGroupSuffix(final String world, final String group)
        {
            final Group vergeGroup = this.verge.getDataManager().getGroup(group);
            if (vergeGroup == null) return "";
            return ColorFormatter.translate(vergeGroup.suffix);
        }

        /**
         * Group prefixes cannot be changed through this provider.
         */
        @Override public final void setGroupPrefix(final String world, final String group, final String prefix)
        {
            // Not supported in Verge Chat
        }

        @Override public final void setGroupSuffix(final String world, final String group, final String suffix)
        {
            // Not supported in Verge Chat
        }

        @SuppressWarnings("deprecation")
        @Override public final String getPrimaryGroup(final String world, final String player)
        {
            // Same name-to-OfflinePlayer resolution as the prefix getters.
            return PlayerDisplay.getPrimaryGroup(Bukkit.getOfflinePlayer(player));
        }

        @Override public final String getPrimaryGroup(final Player player)
        {
            return PlayerDisplay.getPrimaryGroup(player);
        }

        @Override public final String getPrimaryGroup(final String world, final OfflinePlayer player)
        {
            return PlayerDisplay.getPrimaryGroup(player);
        }

        /**
         * Resolves the name and defers to the OfflinePlayer overload.
         */
        @Override public final String[] getPlayerGroups(final String world, final String player)
        {
            return this.getPlayerGroups(world, Bukkit.getOfflinePlayer(player));
        }

        /**
         * Online players read groups through PlayerDisplay.getGroups(Player), while the
         * OfflinePlayer overload uses PlayerDisplay.getGroups(OfflinePlayer).
         */
        @Override public final String[] getPlayerGroups(final Player player)
        {
            return PlayerDisplay.getGroups(player).toArray(new String[0]);
        }

        @Override public final String[] getPlayerGroups(final String world, final OfflinePlayer offlinePlayer)
        {
            return PlayerDisplay.getGroups(offlinePlayer).toArray(new String[0]);
        }

        /**
         * Info nodes are not stored: getPlayerInfoInteger(w, p, "homes", 3) returns 3 for every
         * player, and each info getter below does the same with its own default.
         */
        @Override public final int getPlayerInfoInteger(final String world, final String player, final String node, final int defaultValue)
        {
            return defaultValue;
        }

        /**
         * Discards the value; the matching getter keeps returning the caller's default.
         */
        @Override public final void setPlayerInfoInteger(final String world, final String player, final String node, final int value)
        {
            // Not supported in Verge Chat
        }

        @Override public final int getGroupInfoInteger(final String world, final String group, final String node, final int defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setGroupInfoInteger(final String world, final String group, final String node, final int value)
        {
            // Not supported in Verge Chat
        }

        @Override public final double getPlayerInfoDouble(final String world, final String player, final String node, final double defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setPlayerInfoDouble(final String world, final String player, final String node, final double value)
        {
            // Not supported in Verge Chat
        }

        @Override public final double getGroupInfoDouble(final String world, final String group, final String node, final double defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setGroupInfoDouble(final String world, final String group, final String node, final double value)
        {
            // Not supported in Verge Chat
        }

        @Override public final boolean getPlayerInfoBoolean(final String world, final String player, final String node, final boolean defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setPlayerInfoBoolean(final String world, final String player, final String node, final boolean value)
        {
            // Not supported in Verge Chat
        }

        @Override public final boolean getGroupInfoBoolean(final String world, final String group, final String node, final boolean defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setGroupInfoBoolean(final String world, final String group, final String node, final boolean value)
        {
            // Not supported in Verge Chat
        }

        @Override public final String getPlayerInfoString(final String world, final String player, final String node, final String defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setPlayerInfoString(final String world, final String player, final String node, final String value)
        {
            // Not supported in Verge Chat
        }

        @Override public final String getGroupInfoString(final String world, final String group, final String node, final String defaultValue)
        {
            return defaultValue;
        }

        @Override public final void setGroupInfoString(final String world, final String group, final String node, final String value)
        {
            // Not supported in Verge Chat
        }
    }

    /**
     * Vault permission provider. Player checks resolve through PermissionManager, and membership
     * comes from the user's stored group list. Group node edits persist to groups.yml.
     * Per-player node edits are not supported and report false.
     */
    public static final class VaultPermission extends Permission
    {
        private final Verge verge;

        public VaultPermission(final Verge verge)
        {
            this.verge = verge;
        }

        @Override public final String getName()
        {
            return "Verge";
        }

        @Override public final boolean isEnabled()
        {
            return true;
        }

        /**
         * True tells Vault that player checks agree with Bukkit's own permission checks, which
         * matches playerHas asking an online Player directly.
         */
        @Override public final boolean hasSuperPermsCompat()
        {
            return true;
        }

        /**
         * True, so Vault callers may use the group methods below.
         */
        @Override public final boolean hasGroupSupport()
        {
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override public final boolean playerHas(final String world, final String player, final String permission)
        {
            // An exact online name match is checked through Bukkit's Player.hasPermission; only
            // names with no such player fall through to the offline lookup.
            final Player bukkitPlayer = Bukkit.getPlayerExact(player);
            if (bukkitPlayer != null) return bukkitPlayer.hasPermission(permission);

            final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);

            // PermissionManager.hasPermission tries the cached map, then the user file, then the
            // default group's nodes, and matches exact node, wildcards and '*' in that order. For
            // example, a never-joined name gets true for "chat.use" when the default group grants
            // "chat.*".
            return this.verge.getPermissionManager().hasPermission(offlinePlayer.getUniqueId(), offlinePlayer.getName(), permission);
        }

        @Override public final boolean playerHas(final String world, final OfflinePlayer player, final String permission)
        {
            if (player == null) return false;
            // No exact-name step here; hasPermission itself asks Bukkit whether the UUID is online
            // and defers to that player if so.
            return this.verge.getPermissionManager().hasPermission(player.getUniqueId(), player.getName(), permission);
        }

        @Override public final boolean playerAdd(final String world, final String player, final String permission)
        {
            return false;
        }

        @Override public final boolean playerAdd(final String world, final OfflinePlayer player, final String permission)
        {
            return false;
        }

        @Override public final boolean playerRemove(final String world, final String player, final String permission)
        {
            return false;
        }

        @Override public final boolean playerRemove(final String world, final OfflinePlayer player, final String permission)
        {
            return false;
        }

        @Override public final boolean groupHas(final String world, final String group, final String permission)
        {
            // Reads only the group's own node map: parents, wildcards and the user layer are not
            // consulted.
            final Group vergeGroup = this.verge.getDataManager().getGroup(group);
            if (vergeGroup == null) return false;

            // A missing node and an explicit false both give false. With parent default granting
            // "chat.use", groupHas(w, "mod", "chat.use") is false unless mod lists the node
            // itself.
            final Boolean value = vergeGroup.permissions.get(permission);
            return value != null && value;
        }

        @Override public final boolean groupAdd(final String world, final String group, final String permission)
        {
            final Group vergeGroup = this.verge.getDataManager().getGroup(group);
            // An unknown group gives false and is not created.
            if (vergeGroup == null) return false;

            // The node is set to true and the whole groups.yml rewritten. Then every online
            // player's user file is reread and their permissions recomputed, so the change reaches
            // their cached maps.
            vergeGroup.setPermission(permission, true);
            this.verge.getDataManager().saveGroups();
            this.verge.getPermissionManager().reloadOnlinePlayers();
            return true;
        }

        @Override public final boolean groupRemove(final String world, final String group, final String permission)
        {
            final Group vergeGroup = this.verge.getDataManager().getGroup(group);
            if (vergeGroup == null) return false;

            // Removes the entry rather than setting it false, so the node falls back to parents or
            // wildcards; true is returned even when the group did not list it.
            vergeGroup.removePermission(permission);
            this.verge.getDataManager().saveGroups();
            this.verge.getPermissionManager().reloadOnlinePlayers();
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override public final boolean playerInGroup(final String world, final String player, final String group)
        {
            // Resolves the name and defers to the OfflinePlayer overload, like the other
            // name-string membership methods.
            return this.playerInGroup(world, Bukkit.getOfflinePlayer(player), group);
        }

        /**
         * Membership is a plain contains over the profile's ordered group list. A player with no
         * stored profile is reported in no group.
         */
        @Override public final boolean playerInGroup(final String world, final OfflinePlayer player, final String group)
        {
            if (player == null) return false;

            // For online players this is the cached profile; for others, a fresh read of the user
            // file. The group name must match exactly, case included.
            final ChatProfile profile = this.verge.getDataManager().findUser(player.getUniqueId(), player.getName());
            if (profile != null) return profile.orderedGroups().contains(group);
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override public final boolean playerAddGroup(final String world, final String player, final String group)
        {
            return this.playerAddGroup(world, Bukkit.getOfflinePlayer(player), group);
        }

        @Override public final boolean playerAddGroup(final String world, final OfflinePlayer player, final String group)
        {
            if (player == null) return false;

            // findUser returns the cached profile for an online player, so the edit below lands on
            // the same object that refreshPlayer reads. For anyone else it is a throwaway copy
            // that only saveUser keeps.
            ChatProfile profile = this.verge.getDataManager().findUser(player.getUniqueId(), player.getName());
            if (profile == null)
            {
                // With no user file, a fresh profile is built with the default primary group; it
                // is not cached, so it is kept only if saveUser below runs.
                profile = new ChatProfile(player.getUniqueId(), player.getName());
                profile.primaryGroup = this.verge.getConfig().getString("default-group", "default");
            }

            // Adding is idempotent: a group already in parents causes no save or refresh, yet the
            // call still reports true.
            if (!profile.parents.contains(group))
            {
                profile.parents.add(group);
                this.verge.getDataManager().saveUser(profile);
                // Only online players have a cached permission map to recompute.
                if (player.isOnline()) this.verge.getPermissionManager().refreshPlayer(player.getUniqueId());
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override public final boolean playerRemoveGroup(final String world, final String player, final String group)
        {
            return this.playerRemoveGroup(world, Bukkit.getOfflinePlayer(player), group);
        }

        @Override public final boolean playerRemoveGroup(final String world, final OfflinePlayer player, final String group)
        {
            if (player == null) return false;

            final ChatProfile profile = this.verge.getDataManager().findUser(player.getUniqueId(), player.getName());
            // A player with no stored profile gives false.
            if (profile == null) return false;

            // Only the parents list is edited. For example, removing the primary group leaves it
            // in place, saves nothing and still returns true.
            if (profile.parents.remove(group))
            {
                this.verge.getDataManager().saveUser(profile);
                if (player.isOnline()) this.verge.getPermissionManager().refreshPlayer(player.getUniqueId());
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override public final String[] getPlayerGroups(final String world, final String player)
        {
            return this.getPlayerGroups(world, Bukkit.getOfflinePlayer(player));
        }

        @Override public final String[] getPlayerGroups(final String world, final OfflinePlayer player)
        {
            // A null player gives an empty array; a player without stored data gives a one-element
            // array holding the configured default group.
            if (player == null) return new String[0];

            final ChatProfile profile = this.verge.getDataManager().findUser(player.getUniqueId(), player.getName());
            if (profile == null) return new String[]{this.verge.getConfig().getString("default-group", "default")};

            return profile.orderedGroups().toArray(new String[0]);
        }

        @SuppressWarnings("deprecation")
        @Override public final String getPrimaryGroup(final String world, final String player)
        {
            return this.getPrimaryGroup(world, Bukkit.getOfflinePlayer(player));
        }

        /**
         * A null player gives "". Otherwise this is the profile's primary group, or the
         * configured default group when there is no stored data.
         */
        @Override public final String getPrimaryGroup(final String world, final OfflinePlayer player)
        {
            if (player == null) return "";

            final ChatProfile profile = this.verge.getDataManager().findUser(player.getUniqueId(), player.getName());
            if (profile != null) return profile.primaryGroup;
            return this.verge.getConfig().getString("default-group", "default");
        }

        @Override public final String[] getGroups()
        {
            // Names keep their stored spelling and come in the group map's iteration order, not
            // sorted.
            return this.verge.getDataManager().getGroups().stream().map(Group::getName).toArray(String[]::new);
        }
    }
}

// Stand-in for Vault's Permission service: the members that a permissions plugin provides to Vault's consumers.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

public abstract class Permission {

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean hasSuperPermsCompat();

    public abstract boolean hasGroupSupport();

    @Deprecated
    public abstract boolean playerHas(String world, String player, String permission);

    /**
     * Vault gives the OfflinePlayer overloads bodies that pass the player's name to the String
     * forms; in this stub each one is abstract.
     */
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    @Deprecated
    public abstract boolean playerAdd(String world, String player, String permission);

    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);

    @Deprecated
    public abstract boolean playerRemove(String world, String player, String permission);

    public abstract boolean playerRemove(String world, OfflinePlayer player, String permission);

    public abstract boolean groupHas(String world, String group, String permission);

    public abstract boolean groupAdd(String world, String group, String permission);

    public abstract boolean groupRemove(String world, String group, String permission);

    @Deprecated
    public abstract boolean playerInGroup(String world, String player, String group);

    public abstract boolean playerInGroup(String world, OfflinePlayer player, String group);

    @Deprecated
    public abstract boolean playerAddGroup(String world, String player, String group);

    public abstract boolean playerAddGroup(String world, OfflinePlayer player, String group);

    @Deprecated
    public abstract boolean playerRemoveGroup(String world, String player, String group);

    public abstract boolean playerRemoveGroup(String world, OfflinePlayer player, String group);

    @Deprecated
    public abstract String[] getPlayerGroups(String world, String player);

    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);

    @Deprecated
    public abstract String getPrimaryGroup(String world, String player);

    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    public abstract String[] getGroups();
}

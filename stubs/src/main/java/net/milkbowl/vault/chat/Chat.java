// Stand-in for Vault's Chat service: the members that a chat plugin provides to Vault's consumers. It is built on
// the permission service, which it is handed.
package net.milkbowl.vault.chat;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class Chat {

    /**
     * Vault's Chat passes getPrimaryGroup and getPlayerGroups on to this permission service; in
     * this stub those methods are abstract and the field is never read.
     */
    private final Permission perms;

    public Chat(Permission perms) {
        this.perms = perms;
    }

    public abstract String getName();

    public abstract boolean isEnabled();

    @Deprecated
    public abstract String getPlayerPrefix(String world, String player);

    /**
     * Vault gives this overload a body that calls the String form with the player's name, and
     * gives the Player form one that uses the player's world; here each overload is abstract and
     * needs its own body.
     */
    public abstract String getPlayerPrefix(String world, OfflinePlayer player);

    public abstract String getPlayerPrefix(Player player);

    @Deprecated
    public abstract void setPlayerPrefix(String world, String player, String prefix);

    public abstract void setPlayerPrefix(String world, OfflinePlayer player, String prefix);

    public abstract void setPlayerPrefix(Player player, String prefix);

    @Deprecated
    public abstract String getPlayerSuffix(String world, String player);

    public abstract String getPlayerSuffix(String world, OfflinePlayer player);

    public abstract String getPlayerSuffix(Player player);

    @Deprecated
    public abstract void setPlayerSuffix(String world, String player, String suffix);

    public abstract void setPlayerSuffix(String world, OfflinePlayer player, String suffix);

    public abstract void setPlayerSuffix(Player player, String suffix);

    public abstract String getGroupPrefix(String world, String group);

    public abstract void setGroupPrefix(String world, String group, String prefix);

    public abstract String getGroupSuffix(String world, String group);

    public abstract void setGroupSuffix(String world, String group, String suffix);

    @Deprecated
    public abstract String getPrimaryGroup(String world, String player);

    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    public abstract String getPrimaryGroup(Player player);

    @Deprecated
    public abstract String[] getPlayerGroups(String world, String player);

    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);

    public abstract String[] getPlayerGroups(Player player);

    public abstract int getPlayerInfoInteger(String world, String player, String node, int defaultValue);

    public abstract void setPlayerInfoInteger(String world, String player, String node, int value);

    public abstract int getGroupInfoInteger(String world, String group, String node, int defaultValue);

    public abstract void setGroupInfoInteger(String world, String group, String node, int value);

    public abstract double getPlayerInfoDouble(String world, String player, String node, double defaultValue);

    public abstract void setPlayerInfoDouble(String world, String player, String node, double value);

    public abstract double getGroupInfoDouble(String world, String group, String node, double defaultValue);

    public abstract void setGroupInfoDouble(String world, String group, String node, double value);

    public abstract boolean getPlayerInfoBoolean(String world, String player, String node, boolean defaultValue);

    public abstract void setPlayerInfoBoolean(String world, String player, String node, boolean value);

    public abstract boolean getGroupInfoBoolean(String world, String group, String node, boolean defaultValue);

    public abstract void setGroupInfoBoolean(String world, String group, String node, boolean value);

    public abstract String getPlayerInfoString(String world, String player, String node, String defaultValue);

    public abstract void setPlayerInfoString(String world, String player, String node, String value);

    public abstract String getGroupInfoString(String world, String group, String node, String defaultValue);

    public abstract void setGroupInfoString(String world, String group, String node, String value);
}

// Stand-in for the Bukkit API's Player: an online player, who is both a command sender and an offline player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
}

/*
 * Handles player lifecycle and chat events. On join it loads and refreshes a player's profile and
 * permissions. On quit it undoes that and drops tutorial progress. In chat it either diverts
 * messages from players in an active tutorial or rewrites the chat format with prefix, suffix and
 * placeholders. The priorities order the two chat handlers: onTutorialChat runs at LOWEST and
 * cancels the event, so onPlayerChat, which runs later at HIGH with ignoreCancelled, never formats
 * that message.
 */
package org.evteno.verge;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import unnamed.ChatProfile;
import unnamed.ColorFormatter;
import unnamed.PlayerDisplay;

public class VergeListener implements Listener {

    private final Verge plugin;

    public VergeListener(Verge plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST makes this run before other join handlers, so they see the loaded profile and
     * refreshed permissions.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ChatProfile profile = plugin.getDataManager().loadUser(player.getUniqueId(), player.getName());
        // If the player has changed name since the profile was stored, the new name is saved
        // immediately.
        if (!player.getName().equals(profile.name)) {
            profile.name = player.getName();
            plugin.getDataManager().saveUser(profile);
        }
        plugin.getPermissionManager().refreshPlayer(player.getUniqueId());
    }

    /**
     * MONITOR runs last, so other quit handlers can still use the player's injection and loaded
     * profile.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getPermissionManager().removeInjection(player);
        plugin.getDataManager().unloadUser(player.getUniqueId());
        if (plugin.getTutorialManager() != null) {
            plugin.getTutorialManager().progress.remove(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Defaults to true, so formatting stays on unless the config disables it.
        if (!plugin.getConfig().getBoolean("formatter-enabled", true)) {
            return;
        }
        Player player = event.getPlayer();
        String format = plugin.getConfig().getString("chat-format", "{prefix}{player}{suffix}&7: &f{message}");

        // PlaceholderAPI uses %name% tokens, so placeholders must be resolved before the percent
        // signs are doubled below.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            format = PlaceholderAPI.setPlaceholders(player, format);
        }
        // The resolved format is used as a String.format pattern, so every % in it is doubled.
        format = format.replace("%", "%%");

        String prefix = PlayerDisplay.getPrefix(player);
        String suffix = PlayerDisplay.getSuffix(player);

        // With the default format, a prefix of &c[50%] is escaped to &c[50%%] and the format
        // becomes &c[50%%]%1$s&7: &f%2$s; formatting then turns %% back into a single %.
        String escapedPrefix = prefix.replace("%", "%%");
        String escapedSuffix = suffix.replace("%", "%%");

        format = format.replace("{prefix}", escapedPrefix);
        // The player name and message stay as %1$s and %2$s format arguments rather than being
        // inserted as text, so percent signs typed in a message are never read as format codes.
        format = format.replace("{player}", "%1$s");
        format = format.replace("{suffix}", escapedSuffix);
        format = format.replace("{message}", "%2$s");

        String finalFormat = ColorFormatter.translate(format);
        event.setFormat(finalFormat);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTutorialChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (plugin.getTutorialManager() == null || !plugin.getTutorialManager().isActive(player)) {
            return;
        }
        // Cancelling keeps the message out of public chat; only the sender sees the echo below,
        // followed by the hint for their current tutorial step.
        event.setCancelled(true);
        String message = event.getMessage();
        player.sendMessage(ColorFormatter.translate("&8[&bTutorial Chat&8] &f" + player.getName() + "&7: &r" + message));
        plugin.getTutorialManager().showHint(player, plugin.getTutorialManager().getStep(player));
    }

}

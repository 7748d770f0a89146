/*
 * Exposes player display data and permission checks to PlaceholderAPI under the identifier
 * "verge", so placeholders take the form %verge_<params>%. VergeExpansion matches params
 * case-insensitively and hands each request to PlayerDisplay or to the plugin's permission
 * manager.
 */
package unnamed;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.evteno.verge.Verge;

public final class PlaceholderHook {

  public final Verge plugin;
  public VergeExpansion expansion;

  public PlaceholderHook(Verge plugin) {
    this.plugin = plugin;
  }

  public static final class VergeExpansion extends PlaceholderExpansion {

    private final Verge plugin;

    public VergeExpansion(Verge plugin) {
      this.plugin = plugin;
    }

    @Override
    public String getAuthor() {
      return "Northwind Studio";
    }

    @Override
    public String getIdentifier() {
      return "verge";
    }

    @Override
    public String getVersion() {
      return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
      // Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
      return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
      // A null player gets an empty string instead of null, so the placeholder still counts as
      // handled.
      if (player == null)
        return "";

      if (params.equalsIgnoreCase("prefix")) {
        return PlayerDisplay.getPrefix(player);
      }
      if (params.equalsIgnoreCase("suffix")) {
        return PlayerDisplay.getSuffix(player);
      }
      if (params.equalsIgnoreCase("primary_group")) {
        return PlayerDisplay.getPrimaryGroup(player);
      }
      if (params.equalsIgnoreCase("groups")) {
        return String.join(", ", PlayerDisplay.getGroups(player));
      }
      // Only the prefix is compared in lower case. The node is cut from the original params, so
      // "HAS_PERMISSION_Verge.Use" checks "Verge.Use" and yields "true" or "false".
      if (params.toLowerCase().startsWith("has_permission_")) {
        // %verge_has_permission_perm.node%
        int prefixLen = "has_permission_".length();
        String perm = params.substring(prefixLen);
        return String.valueOf(plugin.getPermissionManager().hasPermission(player.getUniqueId(), player.getName(), perm));
      }

      return null; // Placeholder not found
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
      // A Player is an OfflinePlayer, so this older callback reuses onRequest unchanged.
      return onRequest(player, params);
    }
  }
}

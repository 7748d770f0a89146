package unnamed;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.evteno.verge.Verge;

/**
 * Player-specific PermissibleBase that enforces wildcard-aware permission
 * lookups.
 *
 * Lookup order:
 * 1. Exact or wildcard match from the player's assigned permissions
 * 2. Bukkit's own permissions set on this permissible
 * 3. The fallback permissible, if any
 * 4. Bukkit's default handling
 */
public final class VergePermissible extends PermissibleBase {

    private final Player player;
    private final Verge verge;
    public final PermissibleBase fallback;

    public VergePermissible(Player player, PermissibleBase fallback, Verge verge) {
        super(player);
        this.player = player;
        this.fallback = fallback;
        this.verge = verge;
    }

    @Override
    public final boolean hasPermission(String permission) {
        // A null node is treated as denied rather than passed on to Bukkit.
        if (permission == null)
            return false;

        // 1. Check exact + wildcard match from assigned permissions
        Boolean result = this.lookupOverride(permission);
        // An assigned false, whether exact or wildcard, ends the lookup and overrides anything
        // Bukkit or the fallback would grant.
        if (result != null)
            return result;

        // 2. Delegate to Bukkit's built-in permission tree
        if (super.isPermissionSet(permission)) {
            return super.hasPermission(permission);
        }

        // 3. Delegate to fallback
        if (fallback != null) {
            return fallback.hasPermission(permission);
        }

        // Reached only when nothing set the node, so Bukkit's default for the permission decides.
        return super.hasPermission(permission);
    }

    @Override
    public final boolean hasPermission(Permission permission) {
        if (permission == null)
            return false;
        return this.hasPermission(permission.getName());
    }

    @Override
    public final boolean isPermissionSet(String permission) {
        if (permission == null)
            return false;

        // Check our lookup first
        Boolean result = this.lookupOverride(permission);
        // Any assigned entry counts as set, including one whose value is false.
        if (result != null)
            return true;

        // Check Bukkit's own attachment
        if (super.isPermissionSet(permission))
            return true;

        // Delegate to fallback
        if (fallback != null) {
            return fallback.isPermissionSet(permission);
        }

        return super.isPermissionSet(permission);
    }

    @Override
    public final boolean isPermissionSet(Permission permission) {
        if (permission == null)
            return false;
        return this.isPermissionSet(permission.getName());
    }

    /**
     * Look up a permission in assigned permissions, checking exact match first,
     * then walking up parent wildcards.
     * Returns null if no match found.
     */
    private Boolean lookupOverride(String permission) {
        Map<String, Boolean> perms = verge.getPermissionManager().getPermissions(player.getUniqueId());
        if (perms == null)
            return null;

        // Exact match
        if (perms.containsKey(permission)) {
            // The exact key wins over any wildcard, so "a.b" set false overrides "a.*" set true.
            return perms.get(permission);
        }

        // Wildcard matching: "a.b.c" -> "a.b.*" -> "a.*" -> "*"
        String current = permission;
        // Each pass drops the last segment, so "a.b.c" tries "a.b.*" and then "a.*". A node with
        // no dot skips the loop, and only "*" is tried.
        while (true) {
            int lastDot = current.lastIndexOf('.');
            if (lastDot == -1)
                break;

            current = current.substring(0, lastDot);
            String wildcard = current + ".*";
            if (perms.containsKey(wildcard)) {
                return perms.get(wildcard);
            }
        }

        // Root wildcard
        if (perms.containsKey("*")) {
            return perms.get("*");
        }

        return null;
    }
}

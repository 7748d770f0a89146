package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.evteno.verge.Verge;

/**
 * Manages per-user permission resolution for Verge.
 *
 * Resolution order (lowest → highest precedence):
 *   1. Group defaults          (resolved in group-inheritance order)
 *   2. User permissions        (always overrule groups)
 */
public class PermissionManager
{
    private final Verge verge;
    private final DataManager dataManager;

    /**
     * Per-player computed permission maps. This is what hasPermission() reads.
     * Only for players who are currently online.
     */
    private final Map<UUID, Map<String, Boolean>> permissionCache = new ConcurrentHashMap<>();

    public PermissionManager(final Verge verge, final DataManager dataManager)
    {
        this.verge = verge;
        this.dataManager = dataManager;
    }

    // ── Core resolution ───────────────────────────────────────────────────────

    public final Map<String, Boolean> getPermissions(final UUID uuid)
    {
        // Players never refreshed, or already removed, get an empty immutable map. The cached map
        // itself is returned, not a copy.
        return this.permissionCache.getOrDefault(uuid, Collections.emptyMap());
    }

    /**
     * Recomputes the permission map for a single player and stores it in the cache.
     * Also injects VergePermissible if the player is online.
     */
    public final void refreshPlayer(final UUID uuid)
    {
        final ChatProfile user = this.dataManager.getUser(uuid);
        // Only profiles already in DataManager.users are refreshed. Others are skipped and keep
        // any earlier cache entry.
        if (user == null) return;

        this.permissionCache.put(uuid, this.computePermissions(user));

        // Inject the permissible for online players (skipped if already injected)
        final Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) this.injectPermissible(player);
    }

    /**
     * Computes permissions for a ChatProfile from its group list.
     * Groups are applied in ascending weight order, so higher weight groups win.
     */
    private Map<String, Boolean> computePermissions(final ChatProfile user)
    {
        final Map<String, Boolean> computed = new HashMap<>();

        // Resolve groups sorted by weight ascending (lowest weight applied first,
        // so higher weight group overrules it)
        final List<Group> userGroups = new ArrayList<>();
        for (final String groupName : user.orderedGroups())
        {
            final Group g = this.dataManager.getGroup(groupName);
            if (g != null) userGroups.add(g);
        }
        // List.sort is stable, so groups of equal weight keep their orderedGroups order.
        // Example: group A (weight 10, x=true) and B (weight 5, x=false) resolve to x=true, and
        // a user permission x=false still wins.
        userGroups.sort(Comparator.comparingInt(Group::getWeight));

        // Shared across all groups, so a group reached twice, as a user's group and as a parent, is
        // applied only at its first visit.
        final Set<String> visited = new HashSet<>();
        for (final Group group : userGroups) applyGroup(group, computed, visited);

        // User permissions always win over groups
        computed.putAll(user.permissions);
        return computed;
    }

    /** Recursively applies a group's permissions into {@code target}, following inheritance. */
    private void applyGroup(final Group group, final Map<String, Boolean> target, final Set<String> visited)
    {
        // The lower-cased visited set breaks inheritance cycles, so A → B → A applies each group
        // once.
        if (group == null || visited.contains(group.getName().toLowerCase())) return;
        visited.add(group.getName().toLowerCase());

        // Apply parents first (so child overrides are applied last)
        final List<Group> parents = new ArrayList<>();
        for (final String parentName : group.parents)
        {
            final Group p = this.dataManager.getGroup(parentName);
            if (p != null) parents.add(p);
        }
        parents.sort(Comparator.comparingInt(Group::getWeight));

        // Parents go first, lowest weight first, so the child's own nodes overwrite inherited
        // ones. Parent names that match no group are skipped.
        for (final Group parent : parents) this.applyGroup(parent, target, visited);

        // Apply this group's own permissions (explicit beats parent)
        target.putAll(group.permissions);
    }

    // ── PermissibleBase injection ─────────────────────────────────────────────

    /**
     * Replaces the player's PermissibleBase with a {@link VergePermissible}
     * that wraps the original one.
     */
    private void injectPermissible(final Player player)
    {
        try
        {
            // The permissible is held in a field named "perm" on the class whose simple name is
            // CraftHumanEntity. Any failure is logged, and the player keeps the original
            // permissible.
            Class<?> playerClass = player.getClass();
            while (playerClass != null && !playerClass.getSimpleName().equals("CraftHumanEntity")) playerClass = playerClass.getSuperclass();

            if (playerClass == null)
            {
                this.verge.getLogger().warning("Could not find CraftHumanEntity in hierarchy for " + player.getName());
                return;
            }

            final Field field = playerClass.getDeclaredField("perm");
            field.setAccessible(true);

            final PermissibleBase existing = (PermissibleBase) field.get(player);
            // Already wrapped. Wrapping again would nest one VergePermissible inside another, and
            // removal would then restore the wrapper instead of the original.
            if (existing instanceof VergePermissible) return;

            // The original is passed in so removeInjection can put it back.
            field.set(player, new VergePermissible(player, existing, this.verge));
            if (this.verge.isDebugEnabled()) this.verge.getLogger().info("Successfully injected permissible for player " + player.getName());
        } catch (final Exception e)
        {
            this.verge.getLogger().log(Level.SEVERE, "Failed to inject VergePermissible for player: " + player.getName(), e);
        }
    }

    /**
     * Removes the VergePermissible injection and restores the original PermissibleBase.
     * Call this when a player quits.
     */
    public final void removeInjection(final Player player)
    {
        // The cache entry is cleared after this block even when restoring throws.
        try
        {
            Class<?> playerClass = player.getClass();
            while (playerClass != null && !playerClass.getSimpleName().equals("CraftHumanEntity")) playerClass = playerClass.getSuperclass();

            if (playerClass == null) return;

            final Field field = playerClass.getDeclaredField("perm");
            field.setAccessible(true);

            final PermissibleBase current = (PermissibleBase) field.get(player);
            if (current instanceof VergePermissible)
            {
                field.set(player, ((VergePermissible) current).fallback);
                if (this.verge.isDebugEnabled()) this.verge.getLogger().info("Successfully restored original permissible for player " + player.getName());
            }
        } catch (final Exception e)
        {
            this.verge.getLogger().log(Level.SEVERE, "Failed to remove VergePermissible for player: " + player.getName(), e);
        }

        // Clear cache entry
        this.permissionCache.remove(player.getUniqueId());
    }

    // ── Bulk operations ───────────────────────────────────────────────────────

    /** Reloads permissions for every online player. */
    public final void reloadOnlinePlayers()
    {
        // loadUser replaces each cached profile with the disk copy, so unsaved in-memory profile
        // changes are discarded before the refresh.
        for (final Player player : Bukkit.getOnlinePlayers())
        {
            // Reload their user data from disk (picks up YAML edits)
            this.dataManager.loadUser(player.getUniqueId(), player.getName());
            this.refreshPlayer(player.getUniqueId());
        }
    }

    // ── Check (used by both Verge API and Vault) ──────────────────────────────

    public final boolean hasPermission(final UUID uuid, final String playerName, final String node)
    {
        if (node == null) return false;

        final Player online = Bukkit.getPlayer(uuid);
        // Online players are answered by Bukkit, through the injected permissible when one is
        // present. The lookups and wildcard walk below serve offline players only.
        if (online != null && online.isOnline()) return online.hasPermission(node);

        Map<String, Boolean> perms = this.permissionCache.get(uuid);

        // Offline data is recomputed from disk on every call and never cached.
        if (perms == null)
        {
            final ChatProfile user = this.dataManager.findUser(uuid, playerName);
            if (user != null) perms = this.computePermissions(user);
        }

        if (perms == null)
        {
            // Fallback to default group for never-joined player
            final Group defaultGroup = this.dataManager.getGroup(this.verge.getConfig().getString("default-group", "default"));
            if (defaultGroup != null)
            {
                perms = new HashMap<>();
                this.applyGroup(defaultGroup, perms, new HashSet<>());
            }
        }

        // With no profile and no default group, the node is denied.
        if (perms == null) return false;

        // Exact match
        if (perms.containsKey(node)) return perms.get(node);

        // Wildcard: walk up the node segments ("a.b.c" → "a.b.*" → "a.*" → "*")
        String search = node;
        // Example: after the exact key, "a.b.c" checks "a.b.*", "a.*", then "*". The first key
        // present decides, even when its value is false. A node with no dots goes straight to "*".
        int dot;
        while ((dot = search.lastIndexOf('.')) != -1)
        {
            search = search.substring(0, dot);
            final String wildcard = search + ".*";
            if (perms.containsKey(wildcard)) return perms.get(wildcard);
        }

        if (perms.containsKey("*")) return perms.get("*");
        return false;
    }
}

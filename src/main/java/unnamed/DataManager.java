/*
 * Keeps permission groups and per-player profiles in memory and mirrors them to YAML under the
 * plugin data folder: all groups in groups.yml, each player in users/<uuid>.yml. loadGroups
 * rebuilds the group map from disk and seeds the configured default group; getOrCreateGroup and
 * deleteGroup persist their changes through saveGroups, which rewrites the whole file from memory.
 * Profiles enter the users cache through loadUser and leave through unloadUser, while findUser
 * serves that cache first and otherwise reads the file without caching it. Every YAML object here
 * uses '/' as its path separator.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.evteno.verge.Verge;

@SuppressWarnings("unused")
public class DataManager
{
    public final Verge verge;
    public final File groupsFile;
    public final File usersFolder;

    /**
     * Keyed by lowercased group name, so a file key "VIP" is stored under "vip" and found by
     * getGroup("Vip").
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    public final Map<UUID, ChatProfile> users = new ConcurrentHashMap<>();

    public DataManager(final Verge verge)
    {
        this.verge = verge;
        this.groupsFile = new File(verge.getDataFolder(), "groups.yml");
        this.usersFolder = new File(verge.getDataFolder(), "users");
    }

    // ── Groups ────────────────────────────────────────────────────────────────

    public final void loadGroups()
    {
        // Cleared first so groups deleted from the file do not survive a reload; if the load below
        // fails, the map stays empty and no default group is seeded.
        this.groups.clear();

        final YamlConfiguration yaml = new YamlConfiguration();
        // With the default '.' separator, a node such as "chat.color.red" under permissions would
        // nest three levels deep; '/' keeps it a single key.
        yaml.options().pathSeparator('/');

        try { yaml.load(this.groupsFile); } catch (final Exception e)
        {
            this.verge.getLogger().log(Level.SEVERE, "Could not load groups.yml", e);
            return;
        }

        for (final String key : yaml.getKeys(false))
        {
            final Group group = new Group(key);
            group.weight = yaml.getInt(key + "/weight", 0);
            group.prefix = yaml.getString(key + "/prefix", "");
            group.suffix = yaml.getString(key + "/suffix", "");
            group.parents = yaml.getStringList(key + "/parents");

            final ConfigurationSection permSec = yaml.getConfigurationSection(key + "/permissions");
            // Each direct child of permissions is one node, and a value that is not a boolean
            // reads as false.
            if (permSec != null) for (final String perm : permSec.getKeys(false)) group.setPermission(perm, permSec.getBoolean(perm));

            this.groups.put(key.toLowerCase(), group);
        }

        // Ensure default group exists
        final String defaultGroupName = this.verge.getConfig().getString("default-group", "default");
        // The check is case-insensitive, so a configured "Default" matches a file key "default".
        // Only when the group is missing is one added, with weight 1 and a member prefix, and the
        // file rewritten to include it.
        if (!this.groups.containsKey(defaultGroupName.toLowerCase()))
        {
            final Group defaultGroup = new Group(defaultGroupName);
            defaultGroup.weight = 1;
            defaultGroup.prefix = "&7[Member] &7";
            this.groups.put(defaultGroupName.toLowerCase(), defaultGroup);
            this.saveGroups();
        }
    }

    public final void saveGroups()
    {
        // Built from scratch, so the file ends up matching the map exactly and groups removed from
        // memory vanish from disk; each group is written under its own spelling rather than the
        // lowercase key.
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator('/');

        for (final Group group : this.groups.values())
        {
            final String key = group.getName();
            yaml.set(key + "/weight", group.getWeight());
            yaml.set(key + "/prefix", group.prefix);
            yaml.set(key + "/suffix", group.suffix);
            yaml.set(key + "/parents", group.parents);
            for (final Map.Entry<String, Boolean> entry : group.permissions.entrySet()) yaml.set(key + "/permissions/" + entry.getKey(), entry.getValue());
        }

        try { yaml.save(this.groupsFile); } catch (final IOException e)
        {
            this.verge.getLogger().log(Level.SEVERE, "Could not save groups.yml", e);
        }
    }

    // ── Users ─────────────────────────────────────────────────────────────────

    public final ChatProfile loadUser(final UUID uuid, final String name)
    {
        // Always builds a fresh profile and caches it at the end, replacing any profile already
        // cached for this UUID.
        final File file = new File(this.usersFolder, uuid + ".yml");
        final ChatProfile user = new ChatProfile(uuid, name);

        if (file.exists())
        {
            final YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().pathSeparator('/');

            try
            {
                yaml.load(file);
                user.name = yaml.getString("name", name);
                // A stored file without primary-group falls back to the configured default group.
                user.primaryGroup = yaml.getString("primary-group", this.verge.getConfig().getString("default-group", "default"));
                user.parents = yaml.getStringList("parents");
                user.prefix = yaml.getString("prefix", "");
                user.suffix = yaml.getString("suffix", "");

                final ConfigurationSection permSec = yaml.getConfigurationSection("permissions");
                if (permSec != null) for (final String perm : permSec.getKeys(false)) user.setPermission(perm, permSec.getBoolean(perm));
            } catch (final Exception e)
            {
                // On a read error, the profile keeps the fields set before the failure and
                // constructor values for the rest, and is still cached and returned.
                this.verge.getLogger().log(Level.SEVERE, "Could not load user data for " + uuid, e);
            }
        } else
        {
            // Brand new user — give them the default group
            user.primaryGroup = this.verge.getConfig().getString("default-group", "default");
        }

        this.users.put(uuid, user);
        return user;
    }

    public final void saveUser(final ChatProfile user)
    {
        final File file = new File(this.usersFolder, user.uniqueId + ".yml");

        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator('/');

        yaml.set("name", user.name);
        yaml.set("primary-group", user.primaryGroup);
        yaml.set("parents", user.parents);
        yaml.set("prefix", user.prefix);
        yaml.set("suffix", user.suffix);

        for (final Map.Entry<String, Boolean> entry : user.permissions.entrySet()) yaml.set("permissions/" + entry.getKey(), entry.getValue());

        try { yaml.save(file); } catch (final IOException e)
        {
            this.verge.getLogger().log(Level.SEVERE, "Could not save user data for " + user.uniqueId, e);
        }
    }

    public final void unloadUser(final UUID uuid)
    {
        // Nothing is written, so changes made since the last saveUser are lost from memory.
        this.users.remove(uuid);
    }

    public final Group getGroup(final String name)
    {
        if (name == null) return null;
        return this.groups.get(name.toLowerCase());
    }

    /** Creates a group if it doesn't exist, saves to disk, returns it. */
    public final Group getOrCreateGroup(final String name)
    {
        if (name == null) return null;

        if (this.groups.containsKey(name.toLowerCase())) return this.groups.get(name.toLowerCase());

        // A new group keeps the caller's spelling and Group's defaults: weight 0, empty prefix,
        // suffix, parents and permissions.
        final Group group = new Group(name);
        this.groups.put(name.toLowerCase(), group);
        this.saveGroups();
        return group;
    }

    /** Deletes a group and saves. Returns true if it existed and was deleted. */
    public final boolean deleteGroup(final String name)
    {
        if (name == null) return false;
        // Removal is case-insensitive, and the file is rewritten only when something was removed;
        // user profiles naming the group keep the name.
        if (this.groups.remove(name.toLowerCase()) != null)
        {
            this.saveGroups();
            return true;
        }
        return false;
    }

    public final Collection<Group> getGroups()
    {
        // A live view of the map's values, so later loads, creations and deletions show through
        // it.
        return this.groups.values();
    }

    public final ChatProfile getUser(final UUID uuid)
    {
        return this.users.get(uuid);
    }

    /** Loads a user who may not be online. Returns null if no data file exists or it cannot be loaded. */
    public final ChatProfile findUser(final UUID uuid, final String name)
    {
        final ChatProfile online = this.users.get(uuid);
        // An online player's cached object is returned as is, so edits to it change the live
        // profile.
        if (online != null) return online;

        // Try loading from disk (offline/previously-joined player)
        final File file = new File(this.usersFolder, uuid + ".yml");
        if (!file.exists()) return null;

        final ChatProfile user = new ChatProfile(uuid, name);
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator('/');

        try
        {
            yaml.load(file);
            user.name = yaml.getString("name", name);
            user.primaryGroup = yaml.getString("primary-group", this.verge.getConfig().getString("default-group", "default"));
            user.parents = yaml.getStringList("parents");
            user.prefix = yaml.getString("prefix", "");
            user.suffix = yaml.getString("suffix", "");

            final ConfigurationSection permSec = yaml.getConfigurationSection("permissions");
            if (permSec != null) for (final String perm : permSec.getKeys(false)) user.setPermission(perm, permSec.getBoolean(perm));
        } catch (final Exception e)
        {
            this.verge.getLogger().log(Level.SEVERE, "Could not load offline user data for " + uuid, e);
            return null;
        }

        // Not cached: each call for an uncached player rereads the file and returns a new object,
        // so edits to it persist only through saveUser.
        return user;
    }
}

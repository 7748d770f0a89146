/*
 * Holds one permission group's settings: a name fixed at construction, plus a public weight,
 * prefix, suffix, list of parent group names and node-to-allow map. These start at zero or empty,
 * and setPermission and removePermission simply put or drop a node in that map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public final class Group
{
    private final String name;
    public int weight;
    public String prefix;
    public String suffix;
    public List<String> parents;
    public Map<String, Boolean> permissions;

    public Group(final String name)
    {
        this.name = name;
        this.weight = 0;
        this.prefix = "";
        this.suffix = "";
        this.parents = new ArrayList<>();
        this.permissions = new HashMap<>();
    }

    public final String getName()
    {
        return this.name;
    }

    public final int getWeight()
    {
        return this.weight;
    }

    public final void setPermission(final String node, final boolean allow)
    {
        this.permissions.put(node, allow);
    }

    public final void removePermission(final String node)
    {
        this.permissions.remove(node);
    }
}

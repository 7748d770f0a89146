// Stand-in for the server's human entity: its permissible sits in the field perm, which permission plugins replace
// by reflection, and its permission checks answer through that field.
package org.bukkit.craftbukkit;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissibleBase;

public abstract class CraftHumanEntity implements Permissible {

    protected PermissibleBase perm = new PermissibleBase(this);

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return perm.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }
}

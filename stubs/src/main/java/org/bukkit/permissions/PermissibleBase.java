// Stand-in for the Bukkit API's PermissibleBase. Nothing in the stand-in server attaches permissions, so no node is
// set, and an unset node is granted to operators alone, as Bukkit's default for a permission does.
package org.bukkit.permissions;

public class PermissibleBase implements Permissible {

    private final ServerOperator opable;

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    public boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    @Override
    public boolean hasPermission(String inName) {
        return isOp();
    }

    public boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }
}

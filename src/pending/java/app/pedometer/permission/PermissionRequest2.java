/*
 * Declares a permission request that takes a permission list, can be started or cleared, and
 * exposes its result scope.
 */
package app.pedometer.permission;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PermissionRequest2 {

    public abstract void clear();

    public abstract PermissionRequestScope getResult();

    public abstract void request();

    public abstract void setPermissions(@NotNull List<? extends Object> permissions);
}

/*
 * Declares a permission-request flow that holds a context, a request code, and the pending,
 * granted, denied and required permissions. It reacts to a PermissionRequest2 through outcome
 * callbacks and an AlertDialog.
 */
package app.pedometer.permission;

import android.app.AlertDialog;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function2;

public interface PermissionFlow {

    public abstract Context getContext();

    public abstract int getRequestCode();

    /**
     * The pending and granted permissions are typed as LinkedHashSet, so they keep insertion
     * order. The denied and required permissions are promised only as a Set.
     */
    public abstract LinkedHashSet getPendingPermissions();

    public abstract Set getDeniedPermissions();

    public abstract LinkedHashSet getGrantedPermissions();

    public abstract Set getRequiredPermissions();

    /**
     * Both callbacks are raw kotlin Function2 values, so callers must cast the two arguments and
     * the result themselves.
     */
    public abstract Function2 getOnResult();

    public abstract Function2 getOnDismiss();

    public abstract void requestPermissions(Set permissions, PermissionRequest2 request);

    public abstract boolean isPermissionGranted(String permission);

    public abstract void dismissDialog();

    public abstract void onFinish(PermissionRequest2 request);

    public abstract void onGranted(PermissionRequest2 request);

    public abstract void onDenied(PermissionRequest2 request);

    public abstract void onCancel(PermissionRequest2 request);

    public abstract void onRetry(PermissionRequest2 request);

    public abstract void onSettings(PermissionRequest2 request);

    public abstract void onRationale(PermissionRequest2 request);

    public abstract void showDialog(PermissionRequest2 request, boolean bool, List list, AlertDialog dialog);

    public abstract void onPermanentlyDenied(PermissionRequest2 request);
}

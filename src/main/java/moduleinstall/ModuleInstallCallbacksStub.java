/*
 * Turns an incoming transaction into a call on the matching ModuleInstallCallbacks method. Each
 * branch takes its arguments from the parcel in a fixed order, Status first, calls zac.zab on the
 * parcel, and then invokes the callback. Subclasses supply the callback bodies, and this class
 * only decodes and dispatches.
 */
package moduleinstall;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class ModuleInstallCallbacksStub extends zab implements ModuleInstallCallbacks {
    @Override
    protected final boolean zaa(int code, Parcel parcel, Parcel reply, int flags) {
        // Code 1 reads a Status and then a ModuleAvailabilityResponse. Code 2, the final else,
        // goes to onModuleInstall, code 3 to onModuleInstallIntent, and code 4 to onStatus, which
        // takes only a Status.
        if (code == 1) {
            Status status = (Status) zac.zaa(parcel, Status.CREATOR);
            ModuleAvailabilityResponse moduleAvailabilityResponse = (ModuleAvailabilityResponse) zac.zaa(parcel, ModuleAvailabilityResponse.CREATOR);
            zac.zab(parcel);
            onModuleAvailability(status, moduleAvailabilityResponse);
        } else if (code != 2) {
            switch (code) {
                case 3:
                    Status status2 = (Status) zac.zaa(parcel, Status.CREATOR);
                    ModuleInstallIntentResponse moduleInstallIntentResponse = (ModuleInstallIntentResponse) zac.zaa(parcel, ModuleInstallIntentResponse.CREATOR);
                    zac.zab(parcel);
                    onModuleInstallIntent(status2, moduleInstallIntentResponse);
                    break;
                case 4:
                    Status status3 = (Status) zac.zaa(parcel, Status.CREATOR);
                    zac.zab(parcel);
                    onStatus(status3);
                    break;
                default:
                    // Any other code returns false without reading the parcel, so the caller can
                    // tell an unhandled transaction from a handled one. Every handled code reaches
                    // the return true at the end.
                    return false;
            }
        } else {
            Status status4 = (Status) zac.zaa(parcel, Status.CREATOR);
            ModuleInstallResponse moduleInstallResponse = (ModuleInstallResponse) zac.zaa(parcel, ModuleInstallResponse.CREATOR);
            zac.zab(parcel);
            onModuleInstall(status4, moduleInstallResponse);
        }
        return true;
    }

    public ModuleInstallCallbacksStub() {
        // The interface descriptor string is handed to the superclass constructor.
        super("com.google.android.gms.common.moduleinstall.internal.IModuleInstallCallbacks");
    }
}

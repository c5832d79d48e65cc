package moduleinstall;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import m2.b_2;
import m2.c_2;

/**
 * Dispatches incoming codes to ModuleInstallCallbacks: 1 is availability, 2 is install, 3 is
 * install intent and 4 is status.
 */
public abstract class ModuleInstallCallbacksStub extends b_2 implements ModuleInstallCallbacks {
    @Override
    protected final boolean S2(int code, Parcel parcel, Parcel reply, int flags) {
        // Each branch reads the Status first, then the response, and only then runs the callback.
        if (code == 1) {
            Status status = (Status) c_2.a(parcel, Status.CREATOR);
            ModuleAvailabilityResponse moduleAvailabilityResponse = (ModuleAvailabilityResponse) c_2.a(parcel, ModuleAvailabilityResponse.CREATOR);
            c_2.b(parcel);
            onModuleAvailability(status, moduleAvailabilityResponse);
        } else if (code != 2) {
            switch (code) {
                case 3:
                    Status status2 = (Status) c_2.a(parcel, Status.CREATOR);
                    ModuleInstallIntentResponse moduleInstallIntentResponse = (ModuleInstallIntentResponse) c_2.a(parcel, ModuleInstallIntentResponse.CREATOR);
                    c_2.b(parcel);
                    onModuleInstallIntent(status2, moduleInstallIntentResponse);
                    break;
                case 4:
                    Status status3 = (Status) c_2.a(parcel, Status.CREATOR);
                    c_2.b(parcel);
                    onStatus(status3);
                    break;
                // Unknown codes return false without reading the parcel; every handled code
                // returns true after its callback runs.
                default:
                    return false;
            }
        } else {
            Status status4 = (Status) c_2.a(parcel, Status.CREATOR);
            ModuleInstallResponse moduleInstallResponse = (ModuleInstallResponse) c_2.a(parcel, ModuleInstallResponse.CREATOR);
            c_2.b(parcel);
            onModuleInstall(status4, moduleInstallResponse);
        }
        return true;
    }

    public ModuleInstallCallbacksStub() {
        // This descriptor names the callback interface and must match the one the other side uses.
        super("com.google.android.gms.common.moduleinstall.internal.IModuleInstallCallbacks");
    }
}

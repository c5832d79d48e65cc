/*
 * Declares the four results a module-install service can report back, each with a Status, and
 * three of them also with a response object. ModuleInstallCallbacksStub maps incoming transaction
 * codes 1 to 4 onto these methods.
 */
package moduleinstall;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

public interface ModuleInstallCallbacks extends IInterface {
    void onModuleAvailability(Status status, ModuleAvailabilityResponse moduleAvailabilityResponse);

    void onModuleInstall(Status status, ModuleInstallResponse moduleInstallResponse);

    void onModuleInstallIntent(Status status, ModuleInstallIntentResponse moduleInstallIntentResponse);

    void onStatus(Status status);
}

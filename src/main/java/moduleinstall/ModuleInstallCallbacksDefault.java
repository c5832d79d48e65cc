/*
 * Leaves onModuleInstall as the one abstract method, so a concrete subclass such as
 * ModuleInstallResultCallback needs to supply only that method. A subclass may still override any
 * of the other three.
 */
package moduleinstall;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;

// Rejects every callback that a subclass does not override.
public abstract class ModuleInstallCallbacksDefault extends ModuleInstallCallbacksStub {
    @Override
    public void onModuleAvailability(Status status, ModuleAvailabilityResponse response) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void onModuleInstallIntent(Status status, ModuleInstallIntentResponse response) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void onStatus(Status status) {
        throw new UnsupportedOperationException();
    }
}

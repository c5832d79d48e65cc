/*
 * Receives the service's install result and hands the Status, the response and the stored j_2 to
 * k_2.b. Any other callback falls through to ModuleInstallCallbacksDefault and throws
 * UnsupportedOperationException.
 */
package moduleinstall;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import Z1.k_2;
import tasks.j_2;

final class ModuleInstallResultCallback extends ModuleInstallCallbacksDefault {
    final j_2 callback;

    ModuleInstallResultCallback(ModuleInstallClient moduleInstallClient, j_2 taskCompletionSource) {
        super();
        this.callback = taskCompletionSource;
    }

    @Override
    public final void onModuleInstall(Status status, ModuleInstallResponse moduleInstallResponse) {
        k_2.b(status, moduleInstallResponse, this.callback);
    }
}

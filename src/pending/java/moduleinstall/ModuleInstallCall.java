/*
 * Holds one install request. When accept is invoked, it sends that request to the service together
 * with a new ModuleInstallResultCallback bound to the given completion source, so the service's
 * reply reaches that source.
 */
package moduleinstall;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import Z1.i_2;
import tasks.j_2;

public final class ModuleInstallCall implements i_2 {
    public final ModuleInstallClient client;
    public final ApiFeatureRequest request;

    public ModuleInstallCall(ModuleInstallClient moduleInstallClient, ApiFeatureRequest apiFeatureRequest) {
        this.client = moduleInstallClient;
        this.request = apiFeatureRequest;
    }

    @Override
    public final void accept(Object apiClient, Object completionSource) {
        ModuleInstallClient moduleInstallClient = this.client;
        ApiFeatureRequest apiFeatureRequest = this.request;
        // Both arguments arrive as Object, and the casts throw ClassCastException unless apiClient
        // is a ModuleInstallServiceClient, completionSource is a j_2, and whatever p() returns is
        // a ModuleInstallServiceProxy. The store argument is always passed as null.
        com.google.android.gms.common.internal.b_2 serviceClient = (ModuleInstallServiceClient) apiClient;
        j_2 taskCompletionSource = (j_2) completionSource;
        ModuleInstallResultCallback moduleInstallResultCallback = new ModuleInstallResultCallback(moduleInstallClient, taskCompletionSource);
        ((ModuleInstallServiceProxy) serviceClient.p()).installModules(moduleInstallResultCallback, apiFeatureRequest, null);
    }
}

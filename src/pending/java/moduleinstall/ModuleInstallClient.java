/*
 * Exposes the module-install API. c turns an install request into an ApiFeatureRequest and then
 * either answers at once or schedules a ModuleInstallCall through the inherited f. API bundles the
 * name, a ModuleInstallClientFactory and a key, and every client passes it to its superclass.
 */
package moduleinstall;

import android.content.Context;

import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class ModuleInstallClient extends Y1.d_2 implements e2.c_2 {
    private static final Y1.a_2.a_3 CLIENT_BUILDER = new ModuleInstallClientFactory();
    private static final Y1.a_2.g_2 CLIENT_KEY = new Y1.a_2.g_2();
    /**
     * Static fields initialise in textual order, so CLIENT_BUILDER and CLIENT_KEY are already set
     * when API is built. Moving API above them would hand it nulls.
     */
    private static final Y1.a_2 API = new Y1.a_2("ModuleInstall.API", CLIENT_BUILDER, CLIENT_KEY);

    public ModuleInstallClient(Context context) { super(context, API, Y1.a_2.d_2.a, Y1.d_2.a_2.c); }
    @Override // e2.c_2
    public final w2.i_2 c(e2.d_2 installRequest) {
        ApiFeatureRequest featureRequest = ApiFeatureRequest.a0(installRequest);
        installRequest.b();
        installRequest.c();
        boolean flag = installRequest.e();
        // Nothing requested: finish at once without calling the service.
        if (featureRequest.m0().isEmpty()) {
            return w2.l_2.c(new ModuleInstallResponse(0));
        }
        com.google.android.gms.common.api.internal.d_2.a_2 builder = com.google.android.gms.common.api.internal.d_2.a();
        builder.d(m2.j_2.a);
        builder.c(flag);
        builder.e(27304);
        builder.b(new ModuleInstallCall(this, featureRequest));
        return f(builder.a());
    }
}

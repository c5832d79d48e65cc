/*
 * Builds the connection client for API. b ignores the options object and passes the context,
 * looper, settings and both listeners to a new ModuleInstallServiceClient.
 */
package moduleinstall;

import android.content.Context;
import android.os.Looper;

final class ModuleInstallClientFactory extends Y1.a_2.a_3 {
    ModuleInstallClientFactory() {
    }

    @Override // Y1.a_2.a_3
    public final Y1.a_2.f_2 b(Context context, Looper looper, b2.c_2 settings, Object options, Z1.c_2 connectionCallbacks, Z1.h_2 connectionFailedListener) {
        return new ModuleInstallServiceClient(context, looper, settings, connectionCallbacks, connectionFailedListener);
    }
}

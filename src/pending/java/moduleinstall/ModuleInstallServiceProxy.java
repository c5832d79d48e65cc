/*
 * Sends install requests over the binder given to the constructor. installModules writes the
 * callbacks, the request and the store into the parcel obtained from s(), in that order, and then
 * passes the parcel to w with code 2.
 */
package moduleinstall;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import m2.a_2;
import m2.c_2;

public final class ModuleInstallServiceProxy extends a_2 implements IInterface {
    ModuleInstallServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService");
    }

    public final void installModules(ModuleInstallCallbacks moduleInstallCallbacks, ApiFeatureRequest apiFeatureRequest, OuiStore store) {
        Parcel data = s();
        c_2.d(data, moduleInstallCallbacks);
        c_2.c(data, apiFeatureRequest);
        c_2.d(data, store);
        w(2, data);
    }
}

package app.signin;

import android.content.Context;
import android.os.Looper;

import api.ApiDescriptor;
import api.ServiceClient;
import common.ClientConfig;

final class ThrowingClientBuilder extends ApiDescriptor.ClientFactory {
    // Always fails after checking the options.
    @Override
    public final ApiDescriptor.Client createClient(Context context, Looper looper, ClientConfig clientSettings, Object options, ServiceClient.ConnectionListener connectedCallbacks, ServiceClient.FailureListener connectionFailedListener) {
        android.support.v4.media.a_2.a(options);
        int unusedValue = com.google.android.gms.signin.internal.a_2.V;
        // Throwing null raises a NullPointerException, so no client is ever returned.
        throw null;
    }
}

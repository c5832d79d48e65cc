package app.signin;

import android.content.Context;
import android.os.Looper;

import api.ApiDescriptor;
import api.ServiceClient;
import common.ClientConfig;

/**
 * Builds the sign-in client. The options must be an EmptySignInOptions, or the cast throws
 * ClassCastException.
 */
final class SignInClientBuilder extends ApiDescriptor.ClientFactory {
    @Override
    public final ApiDescriptor.Client createClient(Context context, Looper looper, ClientConfig clientSettings, Object options, ServiceClient.ConnectionListener connectedCallbacks, ServiceClient.FailureListener connectionFailedListener) {
        // The cast checks that the options have the expected type.
        EmptySignInOptions emptyOptions = (EmptySignInOptions) options;
        // The client settings go in both directly and through a_2.W.
        return new com.google.android.gms.signin.internal.a_2(context, looper, true, clientSettings,
                com.google.android.gms.signin.internal.a_2.W(clientSettings), connectedCallbacks, connectionFailedListener);
    }
}

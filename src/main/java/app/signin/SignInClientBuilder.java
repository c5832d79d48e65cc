package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Builds the sign-in client. The options must be an EmptySignInOptions, or the cast throws
 * ClassCastException.
 */
final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectedCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The cast checks that the options have the expected type.
        EmptySignInOptions emptyOptions = (EmptySignInOptions) options;
        // The client settings go in both directly and through createBundleFromClientSettings.
        return new com.google.android.gms.signin.internal.SignInClientImpl(context, looper, true, clientSettings,
                com.google.android.gms.signin.internal.SignInClientImpl.createBundleFromClientSettings(clientSettings), connectedCallbacks, connectionFailedListener);
    }
}

/*
 * Supplies an Api.AbstractClientBuilder whose buildClient ends in an exception instead of
 * returning a client.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class ThrowingClientBuilder extends Api.AbstractClientBuilder {
    // Always fails after checking the options.
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectedCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Null options fail here with NullPointerException; non-null options reach throw null,
        // which the language also turns into a NullPointerException.
        java.util.Objects.requireNonNull(options);
        throw null;
    }
}

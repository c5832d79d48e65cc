/*
 * A Play services client that can request sign-in and disconnect.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.internal.zae;

public interface SignInClient extends Api.Client {
    void requestSignIn(zae signInCallbacks);

    void disconnect();
}

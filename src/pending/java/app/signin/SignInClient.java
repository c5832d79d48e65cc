package app.signin;

import api.ApiDescriptor;
import callback.SignInCallback;

/**
 * A client that starts sign-in with a callback and can disconnect.
 */
public interface SignInClient extends ApiDescriptor.Client {
    void requestSignIn(SignInCallback signInCallbacks);

    void disconnect();
}

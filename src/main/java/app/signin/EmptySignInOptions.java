/*
 * An Api.ApiOptions value whose fields are all fixed at false or null, used through the shared
 * EMPTY instance.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EmptySignInOptions implements Api.ApiOptions {
    /**
     * The shared instance; since the constructor discards its arguments, any other instance built
     * in this package holds the same values.
     */
    public static final EmptySignInOptions EMPTY = new EmptySignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean playOnce;
    private final boolean signedIn;
    private final String accountName;
    private final boolean hasProfile;
    private final String displayName;
    private final String photoUrl;
    private final boolean hasEmail;
    private final Long startTime;
    private final Long endTime;

    // The arguments are ignored; every field keeps its default value.
    EmptySignInOptions(boolean playOnce, boolean signedIn, String accountName, boolean hasProfile, String displayName, String photoUrl, boolean hasEmail, Long startTime, Long endTime, DefaultConstructorMarker marker) {
        this.playOnce = false;
        this.signedIn = false;
        this.accountName = null;
        this.hasProfile = false;
        this.hasEmail = false;
        this.displayName = null;
        this.photoUrl = null;
        this.startTime = null;
        this.endTime = null;
    }

    /**
     * Only identity and type are checked here; field values are never compared, so equality rests
     * on Objects.equal(null, null).
     */
    @Override
    public final boolean equals(Object other) {
        // Identity shortcut before the type check.
        if (other == this) {
            return true;
        }
        // Rejects null and every other type, since instanceof is false for both.
        if (!(other instanceof EmptySignInOptions)) {
            return false;
        }
        // Each Objects.equal(null, null) is true, so any two EmptySignInOptions compare equal.
        return Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The hash comes from a fixed nine-element array, so every instance hashes alike, which
        // keeps hashCode consistent with equals treating all instances as equal.
        return Objects.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}

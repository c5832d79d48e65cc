/*
 * Stand-in for the native library securityJni (com.taltato.security.sdk.SecurityConfig), which hides the
 * app's API keys and server base URLs. Nothing is decoded: each key is what a system property gives,
 * `securityJni.key<N>` for the default store and `securityJni.<dir>.key<N>` for a named one (e.g.
 * `securityJni.news_service.key2`), so the app talks to the local server stand-ins with a key they check.
 * A key with no setting is empty (no server configured).
 */
package host

import android.content.Context
import com.taltato.security.sdk.SecurityConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SecurityConfig::class)
class ShadowSecurityConfig {
    private var dir = ""

    @Implementation
    fun __constructor__(dir: String) {
        this.dir = dir
    }

    @Implementation fun fetchKey1(context: Context): String = key(dir, 1)
    @Implementation fun fetchKey2(context: Context): String = key(dir, 2)
    @Implementation fun fetchKey3(context: Context): String = key(dir, 3)
    @Implementation fun fetchKey4(context: Context): String = key(dir, 4)
    @Implementation fun fetchKey5(context: Context): String = key(dir, 5)
    @Implementation fun fetchCustomData(context: Context): String = key(dir, 0)

    companion object {
        /** The class loads no native library here. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {}

        fun property(dir: String, index: Int): String =
            if (dir.isEmpty()) "securityJni.key$index" else "securityJni.$dir.key$index"

        fun key(dir: String, index: Int): String = System.getProperty(property(dir, index)).orEmpty()
    }
}

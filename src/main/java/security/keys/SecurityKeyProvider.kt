/*
 * Keeps one SecurityKeyProvider per directory string, each wrapping a SecurityConfig built from
 * that directory. The three getters forward to that config's fetch methods.
 */
package security.keys

import android.content.Context
import com.taltato.security.sdk.SecurityConfig
import java.util.concurrent.ConcurrentHashMap

class SecurityKeyProvider private constructor(private val config: SecurityConfig) {

    fun getFirstKey(context: Context): String = config.fetchKey1(context)

    fun getSecondKey(context: Context): String = config.fetchKey2(context)

    fun getThirdKey(context: Context): String = config.fetchKey3(context)

    companion object {
        private val instances = ConcurrentHashMap<String, SecurityKeyProvider>()

        fun getOrCreate(dir: String = ""): SecurityKeyProvider {
            // On a ConcurrentHashMap, getOrPut may run this factory more than once under
            // contention, but every caller gets the single stored instance.
            return instances.getOrPut(dir) {
                SecurityKeyProvider(SecurityConfig(dir))
            }
        }
    }

}

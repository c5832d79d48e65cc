package unnamed

import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getIoScope
import com.taltato.commBase.utils.getMainScope
import kotlinx.coroutines.CoroutineScope

/**
 * App-wide coroutine scopes. Each is a shared SupervisorJob scope from ScopeKt, so a failed child
 * leaves the others running; the named scopes run on the default dispatcher.
 */
object AppDispatchers {
    val main: CoroutineScope get() = getMainScope()
    val io: CoroutineScope get() = getIoScope()
    val default: CoroutineScope get() = getDefaultScope()
    @get:JvmName("scopeValue")
    val scope: CoroutineScope get() = getDefaultScope()

    fun main() = main
    fun io() = io
    fun default() = default
    fun mainScope() = main
    fun ioScope() = io
    fun scope() = default
    fun getScope() = default
    fun appScope() = default
    fun applicationScope() = default
    fun getApplicationScope() = default
    fun widgetScope() = main
    fun listenerScope() = default
    fun commandScope() = default
    fun trackScope() = default
    fun sessionScope() = main
    fun podcastScope() = default
    fun hostViewScope() = default
    fun backgroundScope() = default
}

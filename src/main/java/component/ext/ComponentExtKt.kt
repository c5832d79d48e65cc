/*
 * Returns the root Koin scope for an Android component, taken from its own Koin when it is a
 * KoinComponent and otherwise from GlobalKoinStarter.
 */
package component.ext

import android.content.ComponentCallbacks
import koin.start.GlobalKoinStarter
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.scope.Scope

@OptIn(KoinInternalApi::class)
fun ComponentCallbacks.resolveContainer(): Scope {
    return if (this is KoinComponent) {
        getKoin().scopeRegistry.rootScope
    } else {
        GlobalKoinStarter.get().scopeRegistry.rootScope
    }
}

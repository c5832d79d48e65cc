package component.ext

import android.content.ComponentCallbacks
import container.ContainerHolder
import scope.Scope
import koin.start.GlobalKoinStarter

fun ComponentCallbacks.resolveContainer(): Scope {
    return if (this is ContainerHolder) {
        getContainer().getScopeHolder().getScope()
    } else {
        GlobalKoinStarter.instance.get().getScopeHolder().getScope()
    }
}

/*
 * Collects ViewModel initializers keyed by Java class; build copies them into an array for
 * InitializerViewModelFactory, so later additions never reach an already built factory, and a
 * class added twice keeps both entries, where the later one wins.
 */
package R

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.java
import kotlin.reflect.KClass

public class InitializerBuilder {

    private val initializers : ArrayList<ViewModelInitializer<*>> = arrayListOf()

    public fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (initializer: CreationExtras) -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    public fun build() : ViewModelProvider.Factory {
        return InitializerViewModelFactory(*(initializers.toTypedArray()))
    }
}

/*
 * Creates a ViewModel by scanning the initializers for one whose Java class equals modelClass
 * exactly and calling it with the creation extras. Subclasses or superclasses of a registered
 * class do not match. If nothing matches, or the last match returns something that is not a
 * ViewModel, it throws IllegalArgumentException naming the class.
 */
package R

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

@Suppress("UNCHECKED_CAST")
public class InitializerViewModelFactory(private vararg val initializers: ViewModelInitializer<*>) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var value : T? = null
        // Every matching initializer runs; the last match decides the result.
        initializers.forEach {
            if (it.clazz == modelClass) {
                val current = it.initializer(extras)
                value = if (current is ViewModel) current as T else null
            }
        }
        value?.let {
            return it
        } ?: throw java.lang.IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}

/*
 * Wraps a SavedStateRegistryController for one owner and enforces lifecycle order: attach only
 * while the owner is INITIALIZED, restore before it reaches STARTED, attaching first if that has
 * not happened, and save at any time. Instances are made only through the companion create
 * factory.
 */
package savedstate.controller

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateController private constructor(private val owner: SavedStateRegistryOwner) {
    /**
     * Lets performRestore attach lazily when performAttach was not called.
     */
    private var attached = false
    private val controller = SavedStateRegistryController.create(owner)
    val savedStateRegistry: SavedStateRegistry = controller.savedStateRegistry

    fun performAttach() {
        val lifecycle = owner.lifecycle
        // Lifecycle states are enum constants, so the identity comparison matches exactly
        // INITIALIZED.
        if (lifecycle.currentState !== Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        } else {
            controller.performAttach()
            attached = true
        }
    }

    fun performRestore(savedState: Bundle?) {
        if (!attached) {
            // This implicit attach throws if the owner has already moved past INITIALIZED.
            performAttach()
        }

        val lifecycle = owner.lifecycle
        // True for STARTED and RESUMED, so restoring while CREATED is still allowed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException("performRestore cannot be called when owner is " + lifecycle.currentState)
        } else {
            controller.performRestore(savedState)
        }
    }

    fun saveState(outBundle: Bundle) {
        // Delegates without any attach or lifecycle check.
        controller.performSave(outBundle)
    }

    companion object SavedStateControllerFactory {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }
}

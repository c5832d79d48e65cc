package app.common

import android.content.res.Resources

/**
 * Looks up identifiers of resources in the Android system package.
 */
abstract class ResourceIds {
    companion object {

        /**
         * Returns 0 when the system package has no resource with that type and name.
         */
        private fun findResourceId(type: String, name: String): Int {
            return Resources.getSystem().getIdentifier(
                name,
                type,
                "android"
            )
        }

        fun getDrawableId(name: String): Int {
            return findResourceId("drawable", name)
        }
    }
}

/*
 * Holds the two community layout configs and maps layout ids 3 and 4 to their folder paths; any
 * other id maps to an empty path.
 */
package app.cache2

import photoconfig.DirConfig

abstract class CommunityLayouts {

    companion object {

        val layouts = listOf(
            DirConfig(3, "community/normal/", 0.0597f, 134, 134),
            DirConfig(4, "community/mono/", 0.0597f, 134, 134),
        )

        private val layoutIds = setOf(3, 4)

        /**
         * The argument is ignored, so every caller gets both ids.
         */
        fun getLayoutIds(layoutId: Int): Set<Int> = layoutIds

        fun getFolderPath(id: Int): String {
            return when (id) {
                3 -> "community/normal/"
                4 -> "community/mono/"
                else -> ""
            }
        }
    }
}

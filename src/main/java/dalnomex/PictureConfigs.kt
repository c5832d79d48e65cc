/*
 * Holds fixed lookup tables that map a widget authority, a style number and a type number to
 * picture directory configs, directory paths and id sets. Everything sits in the companion object,
 * so callers use it without creating an instance. typeForAuthority or styleToType gives a type
 * number, which idSetForType and pathForType then take.
 */
package dalnomex

import photoconfig.DirConfig

abstract class PictureConfigs {
    companion object {

        //完整大小的图片
        private val fullSizePictures: List<DirConfig> =
            listOf(
                DirConfig(1, "picture/normal/", 0.0f, 374, 374),
                DirConfig(2, "picture/mono/", 0.0f, 374, 374),
                DirConfig(3, "picture/normal/4x2/", 0.0f, 374, 172),
                DirConfig(4, "picture/mono/4x2/", 0.0f, 374, 172),
            )

        //第一个是normal 第二个是mono
        private val fourByTwoPictures: List<DirConfig> =
            listOf(
                DirConfig(3, "picture/normal/4x2/", 0.0f, 374, 172),
                DirConfig(4, "picture/mono/4x2/", 0.0f, 374, 172),
            )

        /**
         * circleIdSet, rectangleIdSet and defaultIdSet all hold the ids 1 to 4, so idSetForType
         * returns equal contents for every type.
         */
        private val circleIdSet = setOf(
            1,
            2,
            3,
            4
        )

        private val rectangleIdSet = setOf(
            1,
            2,
            3,
            4
        )

        private val defaultIdSet = setOf(
            1,
            2,
            3,
            4
        )

        /**
         * Returns entries 3 and 4 of the full-size list again, in normal-then-mono order.
         */
        fun getFourByTwoPictures(): List<DirConfig> {
            return fourByTwoPictures
        }

        fun getFullSizePictures(): List<DirConfig> {
            return fullSizePictures
        }

        /**
         * Get the size configuration of the picture based on Authority
         */
        fun typeForAuthority(authority: String): Int {
            // Only an exact match of the circle authority gives 1; any other string gives 2.
            return if (authority == "com.taltato.hearthstone.authority.PHOTO.circle") 1 else 2
        }

        fun styleToType(style: Int): Int {
            // Any style other than 1 or 2 becomes 0, which pathForType turns into an empty path
            // and idSetForType into circleIdSet.
            return when (style) {
                1 -> 1
                2 -> 2
                else -> 0
            }
        }

        fun idSetForType(type: Int): Set<Int> {
            return when (type) {
                1 -> rectangleIdSet
                2 -> defaultIdSet
                else -> circleIdSet
            }
        }

        fun pathForType(type: Int): String {
            // Types 1 to 4 give the same directory strings as the DirConfig entries whose first
            // argument has that number.
            return when (type) {
                1 -> "picture/normal/"
                2 -> "picture/mono/"
                3 -> "picture/normal/4x2/"
                4 -> "picture/mono/4x2/"
                else -> ""
            }
        }
    }
}

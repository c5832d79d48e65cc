/*
 * Declares the sealed set of themes, of which Bauhaus is the only one. Bauhaus builds its table of
 * four weighted color schemes lazily on first use and offers lookup by key and a weighted random
 * pick. ColorSchemeResolver calls these two methods.
 */
package colortheme

import com.taltato.hearthstone.R
import widget.settings.NtWidgetLog
import kotlin.random.Random

sealed class Theme {

    object Bauhaus : Theme() {
        /**
         * The distinct JVM name keeps the generated property getter from clashing with the private
         * getColorSchemes method, since both would otherwise compile to the same signature.
         */
        @get:JvmName("colorSchemesValue")
        private val colorSchemes: List<ColorScheme> by lazy {
            createColorSchemes()
        }

        /**
         * Create a configuration table
         */
        private fun createColorSchemes(): List<ColorScheme> {
            // The weights add up to 100, so each weight is the scheme's percent chance in
            // pickWeightedScheme.
            return listOf(
                ColorScheme(
                    key = "com.taltato.common.theme.bauhaus.BG_SILVER_GRAY",
                    weight = 50,
                    backgroundColorRes = R.color.theme_bauhaus_background_color_1,
                    foregroundColorRes = R.color.theme_bauhaus_foreground_color_1
                ),
                ColorScheme(
                    key = "com.taltato.common.theme.bauhaus.BG_CHARCOAL_GRAY",
                    weight = 30,
                    backgroundColorRes = R.color.theme_bauhaus_background_color_2,
                    foregroundColorRes = R.color.theme_bauhaus_foreground_color_2
                ),
                ColorScheme(
                    key = "com.taltato.common.theme.bauhaus.BG_OCEAN_BLUE",
                    weight = 15,
                    backgroundColorRes = R.color.theme_bauhaus_background_color_3,
                    foregroundColorRes = R.color.theme_bauhaus_foreground_color_3
                ),
                ColorScheme(
                    key = "com.taltato.common.theme.bauhaus.BG_VIVID_YELLOW",
                    weight = 5,
                    backgroundColorRes = R.color.theme_bauhaus_background_color_4,
                    foregroundColorRes = R.color.theme_bauhaus_foreground_color_4
                )
            )
        }

        private fun getColorSchemes(): List<ColorScheme> {
            return colorSchemes
        }

        fun findColorScheme(key: String): ColorScheme? {
            // The match is exact and case-sensitive; an unknown key is logged as an error and the
            // caller gets null.
            val colorScheme = getColorSchemes().firstOrNull { key == it.key }
            if (colorScheme == null) {
                NtWidgetLog.error("Bauhaus", "Cannot find colors, invalid key: $key")
            }
            return colorScheme
        }

        /**
         * Randomly select the weight color
         */
        fun pickWeightedScheme(): ColorScheme {
            val totalWeight = getColorSchemes().sumOf { it.weight }
            // With a total of 100 this draws a value from 0 to 99.
            val random = Random.nextInt(totalWeight)

            var cumulativeWeight = 0
            for (scheme in getColorSchemes()) {
                cumulativeWeight += scheme.weight
                // Running totals are 50, 80, 95 and 100; for example a draw of 90 first falls
                // below 95, picking the weight-15 scheme, and a draw of 97 picks the weight-5 one.
                if (random < cumulativeWeight) {
                    NtWidgetLog.debug("Bauhaus",
                        "Random result weight: ${scheme.weight} key: ${scheme.key}")
                    return scheme
                }
            }
            // 默认返回第一个
            return getColorSchemes().first()
        }
    }
}

package L6

import android.graphics.Typeface
import android.icu.util.ULocale

/**
 * Which title font a language can use, by its script: NDot covers Latin (Japanese has its own
 * extended NDot face), NType covers Latin, Greek and Cyrillic.
 */
object LanguageUtil {
    private val nTypeScripts = setOf("Latn", "Grek", "Cyrl")

    // No language is known to ask for the serif title face.
    private val serifLanguages = emptySet<String>()

    private fun scriptOf(language: String): String =
        ULocale.addLikelySubtags(ULocale(language)).script

    fun isNDotLanguage(language: String): Boolean =
        language == "ja" || scriptOf(language) == "Latn"

    fun isNTypeLanguage(language: String): Boolean = scriptOf(language) in nTypeScripts

    fun isSerifLanguage(language: String): Boolean = language in serifLanguages

    // The device has the NDot font when the family resolves to something other than the default.
    fun isNDotDevice(): Boolean = Typeface.create("NDot57", Typeface.NORMAL) != Typeface.DEFAULT
}

/*
 * Chooses title fonts and sizes by the default locale's language, for plain TextView titles and
 * for collapsing toolbar titles. Both styling methods get their typeface from
 * resolveLanguageTypeface, which defers to resolveTypeface's LanguageUtil checks when custom fonts
 * are enabled. Both also choose between the 40 and 36 sizes by the large-title flag.
 */
package com.taltato.hearthstone.common

import L6.LanguageUtil

import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R

import java.util.Locale

object TitleTypefaceHelper {
    private fun isCustomFontEnabled(): Boolean {
        return true
    }

    fun isTitleTypefaceEnabled(): Boolean = isCustomFontEnabled()

    private fun isLargeTitleEnabled(): Boolean {
        return isCustomFontEnabled()
    }

    fun toDisplayText(text: String): String {
        return if (isCustomFontEnabled()) {
            text
        } else {
            // Locale.ROOT keeps the upper-casing independent of the device locale, so letters such
            // as i map the same way in every language.
            text.uppercase(Locale.ROOT)
        }
    }

    fun usesNDotFont(language: String = Locale.getDefault().language): Boolean {
        return LanguageUtil.isNDotLanguage(language)
    }

    fun applyTitleStyle(title: TextView) {
        title.typeface = resolveLanguageTypeface(Locale.getDefault().language)
        // getDimension already returns pixels scaled for the screen, so the size is set in px
        // units to avoid scaling it twice.
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            if (isLargeTitleEnabled()) {
                title.context.resources.getDimension(R.dimen.title_text_size_40)
            } else {
                title.context.resources.getDimension(R.dimen.title_text_size_36)
            },
        )
    }

    fun applyCollapsingTitleStyle(title: CollapsingToolbarLayout) {
        // Material 1.6 has no setExpandedTitleTextSize: the size comes from a text appearance,
        // set first because an appearance also resets the expanded typeface.
        title.setExpandedTitleTextAppearance(
            if (isLargeTitleEnabled()) {
                R.style.TitleTextAppearance_Size40
            } else {
                R.style.TitleTextAppearance_Size36
            },
        )
        title.setCollapsedTitleTypeface(resolveLanguageTypeface(Locale.getDefault().language))
        title.setExpandedTitleTypeface(resolveLanguageTypeface(Locale.getDefault().language))
        // The line count is only lowered to 2 when it is above that, never raised.
        if (isLargeTitleEnabled() && title.maxLines > 2) {
            title.maxLines = 2
        }
    }

    private fun resolveLanguageTypeface(language: String): Typeface {
        if (!isCustomFontEnabled()) {
            return if (usesNDotFont(language)) {
                if (language == "ja") {
                    Typeface.create("NDot77JPExtended", Typeface.NORMAL)
                } else {
                    Typeface.create("NDot57", Typeface.NORMAL)
                }
            } else {
                Typeface.DEFAULT
            }
        }
        return resolveTypeface(language)
    }

    private fun resolveTypeface(language: String): Typeface {
        // The order of checks matters: a serif language wins even on an NDot device. NDot faces
        // need both the device and the language to qualify, and Japanese gets the extended JP
        // face. NType comes next, and everything else falls back to the default face.
        return if (LanguageUtil.isSerifLanguage(language)) {
            Typeface.create("serif", Typeface.NORMAL)
        } else if (LanguageUtil.isNDotDevice() && LanguageUtil.isNDotLanguage(language)) {
            if ("ja" == language) {
                Typeface.create("NDot77JPExtended", Typeface.NORMAL)
            } else {
                Typeface.create("NDot57", Typeface.NORMAL)
            }
        } else if (LanguageUtil.isNTypeLanguage(language)) {
            Typeface.create("NType82-Regular", Typeface.NORMAL)
        } else {
            Typeface.DEFAULT
        }
    }
}

/*
 * Reads one string resource in every locale of the device's locale list by loading it through a
 * per-locale configuration context, then drops empty results; any exception gives null instead of
 * a partial list.
 */
package com.taltato.hearthstone.common

import android.content.Context
import android.content.res.Configuration

import java.util.ArrayList
import java.util.Locale

object ContactLabelReader {

	fun getLocalizedStrings(context: Context, stringResId: Int): List<String>? {
		/**Return the non-empty strings of the resource in each configured locale*/
		val localeList = context.resources.configuration.locales
		val LanguageList = ArrayList<String>()
		for (i in 0 until localeList.size()) {
			LanguageList.add(localeList[i].toLanguageTag())
		}
		val currentConfig = context.resources.configuration
		try {
			val newConfig = Configuration(currentConfig)
			val localizedStringList = ArrayList<String>(LanguageList.size)
			for (LanguageTag in LanguageList) {
				// setLocale replaces the copy's whole locale list on each pass; for en-US and
				// fr-FR with an empty French string the result holds only the English string, and
				// equal strings from two locales are both kept.
				newConfig.setLocale(Locale.forLanguageTag(LanguageTag))
				val newContext = context.createConfigurationContext(newConfig)
				localizedStringList.add(newContext.resources.getString(stringResId))
			}
			val nonEmptyStringList = ArrayList<String>()
			for (s in localizedStringList) {
				if (s.isNotEmpty()) {
					nonEmptyStringList.add(s)
				}
			}
			return nonEmptyStringList
		} catch (e: Exception) {
			AppLogger.d("MultilingualUtils", "obtainTargetLanguageString, error:" + e.message)
			return null
		}
	}
}

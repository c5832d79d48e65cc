/*
 * Holds process-wide state in one object: the latest bundle of each of three kinds, plus
 * index-keyed string and boolean values. setBundle files an incoming bundle by the first checker
 * it matches (music metadata, then playing state, then playing position). resolveBundle applies
 * the same order to turn a stored bundle into a typed handler, which the getters inspect.
 */
package ui.util

import android.os.Bundle
import android.util.SparseArray
import app.playback.state.PlayingPosition
import app.playback.state.PlayingState
import media.notification.BundleHandler
import media.notification.MusicMetaData

object BundleState {

    private var primaryBundle: Bundle? = null
    private var secondaryBundle: Bundle? = null
    private var tertiaryBundle: Bundle? = null

    fun setBundle(bundleData: Bundle) {
        // A bundle matching none of the checks is ignored; a newer bundle of the same kind
        // replaces the older one.
        when {
            MusicMetaData.hasMusicMetaData(bundleData) ->
                primaryBundle = bundleData

            PlayingState.hasPlayingState(bundleData) ->
                secondaryBundle = bundleData

            PlayingPosition.hasPlayingPosition(bundleData) ->
                tertiaryBundle = bundleData
        }
    }

    fun getPrimaryLabel(): String? {
        // The stored bundle is parsed again on every call; null when no metadata bundle has been
        // stored.
        return primaryBundle?.let { bundle ->
            when (val state = resolveBundle(bundle)) {
                is MusicMetaData ->
                    return state.packageName

                else -> null
            }
        }
    }

    fun getBundles(): Triple<Bundle?, Bundle?, Bundle?> {
        return Triple(primaryBundle, secondaryBundle, tertiaryBundle)
    }

    /**
     * Unique ids keyed by index; get returns null for an index that was never put.
     */
    private var stringValues = SparseArray<String>(1)

    fun getStringValue(index: Int): String? {
        return stringValues.get(index)
    }

    private var booleanValues = mutableMapOf<Int, Boolean>()

    /**
     * Returns the state from the stored playing-state bundle, or null when none has been stored.
     */
    fun getSecondaryValue(): Int? {
        return secondaryBundle?.let { bundle ->
            when (val state = resolveBundle(bundle)) {
                is PlayingState -> state.state
                else -> null
            }
        }
    }

    fun getBooleanValue(index: Int): Boolean? {
        return booleanValues[index]
    }

    fun putStringValue(index: Int, data: MusicMetaData) {
        // Overwrites any earlier id at the same index.
        stringValues.put(index, data.getUniqueId())
    }

    /**
     * Order matters: a bundle carrying several kinds resolves to the first match, consistent with
     * how setBundle files it.
     */
    fun resolveBundle(
        bundleData: Bundle
    ): BundleHandler? {
        return when {
            MusicMetaData.hasMusicMetaData(bundleData) ->
                MusicMetaData.fromBundle(bundleData)

            PlayingState.hasPlayingState(bundleData) ->
                PlayingState.fromBundle(bundleData)

            PlayingPosition.hasPlayingPosition(bundleData) ->
                PlayingPosition.fromBundle(bundleData)

            else -> null
        }
    }

    fun putBooleanValue(index: Int, value: Boolean) {
        booleanValues[index] = value
    }
}

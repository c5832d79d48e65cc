/*
 * Stops playback first, then releases the controller from getNewsMediaControllerFor.
 */
package com.taltato.hearthstone.news.provider

internal fun NewsReporterProvider.stopAndReleaseController() {
    getNewsMediaControllerFor().stopPlayback()
    getNewsMediaControllerFor().release()
}

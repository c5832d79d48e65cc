/*
 * Stops playback on the news media controller without releasing it.
 */
package com.taltato.hearthstone.news.provider

internal fun NewsReporterProvider.stopControllerPlayback() {
    getNewsMediaControllerFor().stopPlayback()
}

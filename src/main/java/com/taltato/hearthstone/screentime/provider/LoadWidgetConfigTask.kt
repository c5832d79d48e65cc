/*
 * Returns the current setting for one widget by taking the first value emitted by the repository's
 * settings flow.
 */
package com.taltato.hearthstone.screentime.provider

import android.content.Context
import app.quarevan.QuareVanRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class LoadWidgetConfigTask(
    private val context: Context,
    private val widgetId: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        // first() suspends until the flow emits, and throws if the flow completes empty.
        return QuareVanRepo.observeSetting(context, widgetId).first()
    }
}

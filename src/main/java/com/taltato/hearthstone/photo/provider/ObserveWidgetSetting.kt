/*
 * Suspends until the widget's settings flow emits, then returns that first value as a one-shot
 * read.
 */
package com.taltato.hearthstone.photo.provider

import android.content.Context
import kotlinx.coroutines.flow.first
import app.quarevan.QuareVanRepo

internal suspend inline fun observeWidgetSetting(context: Context, widgetId: Int) =
    QuareVanRepo.observeSetting(context, widgetId).first()

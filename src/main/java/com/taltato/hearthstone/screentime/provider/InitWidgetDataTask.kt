/*
 * Fetches the screen-time config bean for the provider's context and returns it untyped, so
 * callers must cast the result.
 */
package com.taltato.hearthstone.screentime.provider

import kotlinx.coroutines.CoroutineScope
import launcher.usage.ScreenTimeManager

internal class InitWidgetDataTask(
    private val provider: BaseScreenTimeProvider,
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return ScreenTimeManager.getScreenTimeConfigBean(provider.requireContext())
    }
}

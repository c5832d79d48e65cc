/*
 * Applies a share state change to one widget in a fixed order. For state 2 it first seeds the
 * cache with the widget's normal config, then records the new status, then runs work for that
 * state. States 1 and 2 may sync a strategy, 0 clears settings and releases the cache, and 4
 * cancels the schedule. Any other value only updates the stored status.
 */
package com.taltato.hearthstone.screentime.provider

import android.os.Bundle
import app.pool.ResourceCache
import app.quarevan.QuareVanRepo
import app.share.photo.SharePhotoRepository
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.CoroutineScope

class ShareStateChangeTask(
    private val state: Int,
    private val provider: BaseScreenTimeProvider,
    private val widgetId: Int,
    private val shareId: String?,
    private val bundle: Bundle?,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        if (state == 2) {
            val configBean = ResourceCache
                .obtain(provider.requireContext(), widgetId)
                .obtainShareScreenTimeConfigBean(widgetId)

            // Seeding runs only when no share config is cached and a share id was passed.
            if (configBean == null && shareId != null) {
                val cache = ResourceCache.obtain(provider.requireContext(), widgetId)
                // with(provider) brings the provider's loadConfig extension on Context into scope.
                val normalConfig = with(provider) {
                    provider.requireContext().loadConfig(widgetId)
                }
                cache.saveBrareFenInfo(
                    shareId = shareId,
                    configBean = normalConfig,
                )
            }
        }

        // Runs after seeding, so in state 2 any saved config is already cached when the status
        // changes.
        SharePhotoRepository.updateStatus(provider.requireContext(), widgetId, status = state)

        when (state) {
            1, 2 -> {
                // The id to sync comes from the bundle, not the shareId field. Nothing is synced
                // for state 1 or when the key is missing.
                val newId = bundle?.getString("key_share_id")
                if (newId != null && state == 2) {
                    ResourceCache.obtain(provider.requireContext(), widgetId)
                        .syncShareStrategy(newId)
                }
            }

            0 -> {
                CardLabLogger.debugTag(
                    "ScreenTimeProvider",
                    "share onBrareFenStateChange widgetId: $widgetId, shareId: $shareId, state:$state, isReceiveWidget:${
                        ResourceCache.obtain(
                            provider.requireContext(),
                            widgetId
                        ).isReceiverWidget(widgetId)
                    }"
                )
                QuareVanRepo.clearSetting(provider.requireContext(), widgetId)

                // Receiver widgets are removed from the config store before release. Other widgets
                // are released and then redrawn with null data.
                if (ResourceCache.obtain(provider.requireContext(), widgetId).isReceiverWidget(widgetId)) {
                    getConfigStore(provider)?.removeWidget(widgetId)
                    ResourceCache.obtain(provider.requireContext(), widgetId)
                        .onRelease()
                } else {
                    ResourceCache.obtain(provider.requireContext(), widgetId)
                        .onRelease()
                    updateWidget(provider, widgetId, null, null, null)
                }
            }

            4 -> {
                ResourceCache.obtain(provider.requireContext(), widgetId).cancelWidgetSchedule()
            }
        }
    }
}

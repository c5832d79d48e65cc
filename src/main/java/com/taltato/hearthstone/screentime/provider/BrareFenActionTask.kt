/*
 * Reads an add-or-remove flag and an optional share id from the bundle, logs them, and records the
 * flag for the widget in SharePhotoRepository. It binds the share only when adding. The flag is
 * stored before any binding, so a removal still updates the repository.
 */
package com.taltato.hearthstone.screentime.provider

import android.os.Bundle
import app.share.photo.SharePhotoRepository
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.CoroutineScope

class BrareFenActionTask(
    private val bundle: Bundle,
    private val widgetId: Int,
    private val provider: BaseScreenTimeProvider,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A missing key reads as false and is handled as a removal.
        val isAddWidgetAction = bundle.getBoolean("action_add_widget")
        val shareId = bundle.getString("key_share_id")
        CardLabLogger.debugTag(
            "ScreenTimeProvider",
            "onActionAddOrRemoveBrareFen widgetId: $widgetId, visible: $isAddWidgetAction"
        )

        SharePhotoRepository.updateFlag(
            context = provider.requireContext(),
            widgetId = widgetId,
            visible = isAddWidgetAction
        )

        if (isAddWidgetAction) {
            // Adding without a share id only records the flag and binds nothing.
            if (shareId != null) {
                bindBrareFen(provider, provider.requireContext(), widgetId, shareId)
            }
        }
    }
}
